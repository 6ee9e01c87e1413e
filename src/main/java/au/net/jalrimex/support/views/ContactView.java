/*
 * Read-only display of a contact. setupView inflates the layout, caches its text views and wires
 * up the edit button. setContact fills in the fields and keeps the contact, which the button later
 * passes to the owning fragment.
 */
package au.net.jalrimex.support.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import au.net.jalrimex.support.R;
import au.net.jalrimex.support.client.IiJson;
import au.net.jalrimex.support.fragments.ContactDetailsFragment;

import java.util.Locale;

public class ContactView extends FrameLayout {
  ContactDetailsFragment mContactFragment;
  IiJson.Contact mContact;
  
  TextView mNameView;
  TextView mEmailView;
  TextView mAddressView;
  TextView mSuburbView;
  TextView mStateView;
  TextView mPostcodeView;
  TextView mMobilePhoneView;
  TextView mHomePhoneView;
  TextView mWorkPhoneView;
  Button mEditButton;
  
  /**
   * Only this constructor supplies the fragment that the edit button reports to.
   */
  public ContactView(Context context, ContactDetailsFragment contactFragment) {
    super(context);
    setupView(context);
    mContactFragment = contactFragment;
  }

  public ContactView(Context context, AttributeSet attrs) {
    super(context, attrs);
    setupView(context);
  }

  public ContactView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    setupView(context);
  }

  void setupView(Context context) {
    View.inflate(context, R.layout.view_contact, this);
    
    mNameView = (TextView)findViewById(R.id.contact_name);
    mEmailView = (TextView)findViewById(R.id.contact_email);
    mAddressView = (TextView)findViewById(R.id.contact_address);
    mSuburbView = (TextView)findViewById(R.id.contact_suburb);
    mStateView = (TextView)findViewById(R.id.contact_state);
    mPostcodeView = (TextView)findViewById(R.id.contact_postcode);
    mMobilePhoneView = (TextView)findViewById(R.id.contact_mobile_phone);
    mHomePhoneView = (TextView)findViewById(R.id.contact_home_phone);
    mWorkPhoneView = (TextView)findViewById(R.id.contact_work_phone);
    
    mEditButton = (Button)findViewById(R.id.edit_contact_button);
    // The listener reads mContact at click time, so it acts on the contact from the most recent
    // setContact.
    mEditButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Clicks before setContact, or on a view inflated from XML with no fragment, do nothing.
        // The editor receives the same Contact object, not a copy made here.
        if(mContact != null && mContactFragment != null)
          mContactFragment.editContact(mContact);
      }
    });
  }
  
  /**
   * Returns the stored object itself, or null before setContact has been called.
   */
  IiJson.Contact getContact () {
    return mContact;
  }
  
  public void setContact(IiJson.Contact contact) {
    // A null contact throws NullPointerException here, before mContact is touched, so the previous
    // contact is kept.
    mNameView.setText(contact.NAME);
    mEmailView.setText(contact.EMAIL);
    mAddressView.setText(contact.ADDRESS);
    mSuburbView.setText(contact.SUBURB);
    mStateView.setText(contact.STATE);
    // POSTCODE is an int, so the leading zero is put back, e.g. "0800" for 800.
    mPostcodeView.setText(String.format(Locale.US, "%04d", contact.POSTCODE));
    mMobilePhoneView.setText(contact.MOBILE);
    mHomePhoneView.setText(contact.HOME_PHONE);
    mWorkPhoneView.setText(contact.WORK_PHONE);
      
    mContact = contact;
  }

}
