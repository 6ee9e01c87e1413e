/*
 * Edits one contact and saves it to the server. The contact comes from newInstance, or after
 * recreation from the account model by the OID in the arguments, and is loaded into a
 * ContactEditView in onActivityCreated. Save validates the form, reads the contact back, and sends
 * it through IiClient with the account token. A reply with a nonzero success flag updates the
 * model and pops this screen. A failed request or a zero flag shows an error dialog.
 */
package au.net.jalrimex.support.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.fragment.app.Fragment;

import au.net.jalrimex.support.AccountModel;
import au.net.jalrimex.support.R;
import au.net.jalrimex.support.SupportActivity;
import au.net.jalrimex.support.SupportApp;
import au.net.jalrimex.support.client.IiClient;
import au.net.jalrimex.support.client.IiJson;
import au.net.jalrimex.support.views.ContactEditView;

import com.loopj.android.http.TextHttpResponseHandler;

import org.apache.http.Header;

public class EditContactFragment extends Fragment {

    static final String TAG = "jalrimex-support:EditContactFragment";


    ContactEditView mEditView;
    Button mSaveButton;
    IiJson.Contact mContact;

    /**
     * Set in onActivityCreated. The save callback uses it to store the updated contact.
     */
    AccountModel mAccountModel = null;

    public EditContactFragment() {

    }

    /**
     * The contact is held in a field, and its OID in the arguments.
     */
    public static EditContactFragment newInstance(IiJson.Contact contact) {
        EditContactFragment fragment = new EditContactFragment();
        fragment.setContact(contact);
        // A fragment that the system recreates finds the contact again in the model by its OID.
        Bundle args = new Bundle();
        args.putLong("contact", contact.OID);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_edit_contact_details, container, false);

        mEditView = (ContactEditView) v.findViewById(R.id.contact_edit_view);
        mSaveButton = (Button) v.findViewById(R.id.save_button);

        // Captured at view creation and used later in the reply callbacks.
        final SupportActivity activity = (SupportActivity) getActivity();

        mSaveButton.setOnClickListener(new View.OnClickListener() {

            // The button stays disabled while a request is outstanding, which blocks a second
            // save.
            void disableButton() {
                mSaveButton.setText("Updating");
                mSaveButton.setEnabled(false);
            }

            void enableButton() {
                mSaveButton.setText("Save");
                mSaveButton.setEnabled(true);
            }

            @Override
            public void onClick(View view) {
                SupportApp.getInstance().reportButtonEvent("Save Contact Details");

                if (mEditView.validate()) {
                    disableButton();

                    final IiJson.Contact contact = mEditView.getContact(true);
                    if (contact == null) return;

                    IiClient client = new IiClient();
                    // The account token from the activity's model goes with the request.
                    client.updateContact(contact, activity.getAccountModel().getToken(), new TextHttpResponseHandler() {
                        @Override
                        public void onSuccess(int statusCode, Header[] headers, String response) {
                            // The button is re-enabled before the reply is parsed, whatever the
                            // outcome.
                            enableButton();

                            IiJson.EditContactCall call = IiJson.readValue(response, IiJson.EditContactCall.class);
                            // Any nonzero flag counts as success. A flag of 0 shows the error
                            // dialog.
                            if (call.success != 0) {
                                // Updates the local model with the edited contact so other screens
                                // show the new details.
                                mAccountModel.updateContact(contact);
                                // Pops this screen only while it is still shown.
                                if (getActivity() != null)
                                    activity.popFragmentStack("Updated contact details");
                            } else {
                                displayEditErrorDialog();
                            }
                        }

                        @Override
                        public void onFailure(String responseBody, Throwable throwable) {
                            enableButton();

                            // A failed request gets the same dialog as a rejected update.
                            Log.e(TAG, "Update contact failed");
                            displayEditErrorDialog();
                        }
                    });

                }
            }
        });

        return v;
    }

    /**
     * Shows the error with a single OK button that only closes it.
     */
    private void displayEditErrorDialog() {
        // A reply that comes after the user has left the screen has no activity to show it in.
        if (getActivity() == null)
            return;

        new AlertDialog.Builder(getActivity())
                .setTitle("Updated Failed")
                .setMessage("Please ensure the address details are valid. If problem persists contact our customer service department for assistance.")
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // do nothing
                    }
                })
                .show();

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mAccountModel = ((SupportActivity) getActivity()).getAccountModel();
        // A recreated fragment has no contact in its field, so it is matched by OID. With no match
        // it stays null. The loop does not stop early, so with duplicates the last match wins.
        if (mContact == null) {
            for (IiJson.Contact contact : mAccountModel.getContactDetails()) {
                if (contact.OID == getArguments().getLong("contact"))
                    mContact = contact;
            }
        }
        // Filled once, before the views restore their state, so edits survive a stop and start.
        editContact();
    }

    void setContact(IiJson.Contact contact) {
        mContact = contact;
    }

    /**
     * Needs mEditView, so it can only run after onCreateView.
     */
    public void editContact() {
        mEditView.setContact(mContact);
    }


}
