/*
 * Editable form for a contact. setContact copies the contact's fields into the edit boxes and
 * keeps the object. validate checks the email, phone and postcode fields and marks the bad ones.
 * getContact(true) writes the edited text back into that same object. Call validate first, because
 * the write-back parses the postcode as an integer.
 */
package au.net.jalrimex.support.views;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Patterns;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import au.net.jalrimex.support.R;
import au.net.jalrimex.support.client.IiJson;
import au.net.jalrimex.support.fragments.ContactDetailsFragment;

import java.util.Locale;

public class ContactEditView extends FrameLayout {
  ContactDetailsFragment mContactFragment;
  IiJson.Contact mContact;
  
  TextView mNameView;
  EditText mEmailView;
  EditText mAddressView;
  EditText mSuburbView;
  EditText mStateView;
  EditText mPostcodeView;
  EditText mMobilePhoneView;
  EditText mHomePhoneView;
  EditText mWorkPhoneView;
  
  /**
   * Only this constructor sets the fragment; the constructors used for XML inflation leave it
   * null.
   */
  public ContactEditView(Context context, ContactDetailsFragment contactFragment) {
    super(context);
    setupView(context);
    mContactFragment = contactFragment;
  }

  public ContactEditView(Context context, AttributeSet attrs) {
    super(context, attrs);
    setupView(context);
  }

  public ContactEditView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    setupView(context);
  }

  void setupView(Context context) {
    View.inflate(context, R.layout.view_contact_edit, this);
    
    mNameView = (TextView)findViewById(R.id.contact_name);
    mEmailView = (EditText)findViewById(R.id.contact_email_edit);
    mAddressView = (EditText)findViewById(R.id.contact_address_edit);
    mSuburbView = (EditText)findViewById(R.id.contact_suburb_edit);
    mStateView = (EditText)findViewById(R.id.contact_state_edit);
    mPostcodeView = (EditText)findViewById(R.id.contact_postcode_edit);
    mMobilePhoneView = (EditText)findViewById(R.id.contact_mobile_phone_edit);
    mHomePhoneView = (EditText)findViewById(R.id.contact_home_phone_edit);
    mWorkPhoneView = (EditText)findViewById(R.id.contact_work_phone_edit);
  }
  
  /**
   * Empty text also fails, and any text that does not match gets the required-field message.
   */
  boolean validateEmail(EditText field) {
    boolean isValid = true;
    
    if(!Patterns.EMAIL_ADDRESS.matcher(field.getText()).matches()) {
      field.setError(getContext().getString(R.string.error_field_required));
      isValid = false;
    }
    
    return isValid;
  }

  boolean validatePhone(EditText field) {
    boolean isValid = true;
    
    CharSequence input = field.getText();
    // An empty phone field passes; only non-empty text that does not look like a phone number is
    // marked.
    if(!Patterns.PHONE.matcher(input).matches() && !TextUtils.isEmpty(input)) {
      field.setError(getContext().getString(R.string.error_field_required));
      isValid = false;
    }
    return isValid;
  }
  
  boolean validatePostcode(EditText field) {
    boolean isValid = true;
    String input = field.getText().toString();
    // The text must be exactly four digits: "0800" passes, while "800" and "08000" fail.
    isValid &= input.matches("\\d{4}");
    
    if(!isValid)
      field.setError(getContext().getString(R.string.error_invalid_postcode));
    
    return isValid;
  }

  public boolean validate() {
    // Uses &= rather than && so that every validator runs and each bad field gets its own error,
    // not just the first one.
    boolean isValid = true;
    isValid &= validateEmail(mEmailView);
    
    isValid &= validatePhone(mMobilePhoneView);
    isValid &= validatePhone(mHomePhoneView);
    isValid &= validatePhone(mWorkPhoneView);

    isValid &= validatePostcode(mPostcodeView);
    return isValid;
  }
  
  void updateContact(IiJson.Contact contact) {
    contact.EMAIL = mEmailView.getText().toString();
    contact.ADDRESS = mAddressView.getText().toString();
    contact.SUBURB = mSuburbView.getText().toString();
    contact.STATE = mStateView.getText().toString();
    // Throws NumberFormatException unless the text is digits, which a passing validate ensures;
    // "0800" is stored as 800.
    contact.POSTCODE = Integer.parseInt(mPostcodeView.getText().toString());
    contact.MOBILE = mMobilePhoneView.getText().toString();
    contact.HOME_PHONE = mHomePhoneView.getText().toString();
    contact.WORK_PHONE = mWorkPhoneView.getText().toString();
  }
  
  public void setContact(IiJson.Contact contact) {
    mNameView.setText(contact.NAME);
    mEmailView.setText(contact.EMAIL);
    mAddressView.setText(contact.ADDRESS);
    mSuburbView.setText(contact.SUBURB);
    mStateView.setText(contact.STATE);
    // POSTCODE is an int, so a stored 800 is shown with its leading zero as "0800".
    mPostcodeView.setText(String.format(Locale.US, "%04d", contact.POSTCODE));
    mMobilePhoneView.setText(contact.MOBILE);
    mHomePhoneView.setText(contact.HOME_PHONE);
    mWorkPhoneView.setText(contact.WORK_PHONE);
    
    // Marks all three phone boxes when none of them has a number. This only shows errors and
    // blocks nothing, and validate does not repeat this check.
    if(TextUtils.isEmpty(mMobilePhoneView.getText())
      && TextUtils.isEmpty(mHomePhoneView.getText())
      && TextUtils.isEmpty(mWorkPhoneView.getText())) {
      mMobilePhoneView.setError("At least one phone number is required");
      mHomePhoneView.setError("At least one phone number is required");
      mWorkPhoneView.setError("At least one phone number is required");
    }
      
    mContact = contact;
  }
  
  /**
   * Returns null before setContact. With updateFromView false it returns the object as last set,
   * without reading the fields.
   */
  public IiJson.Contact getContact(boolean updateFromView) {
    if(mContact != null && updateFromView)
      updateContact(mContact);
    
    return mContact;
  }

}
