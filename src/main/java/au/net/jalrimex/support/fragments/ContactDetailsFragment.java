/*
 * Lists the account's contacts as ContactView rows and can open an edit screen for one of them.
 * onActivityCreated takes the AccountModel from SupportActivity and builds the rows from its
 * contact details. Between onStart and onStop the fragment listens for contact detail updates and
 * rebuilds the whole list on the UI thread. Each ContactView is handed this fragment, and
 * editContact swaps in EditContactFragment for a chosen contact.
 */
package au.net.jalrimex.support.fragments;

import android.animation.LayoutTransition;
import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.fragment.app.FragmentManager;

import au.net.jalrimex.support.AccountModel;
import au.net.jalrimex.support.DeviceProfile;
import au.net.jalrimex.support.R;
import au.net.jalrimex.support.SupportActivity;
import au.net.jalrimex.support.client.IiJson;
import au.net.jalrimex.support.views.ContactView;

public class ContactDetailsFragment extends TrackedFragment
    implements AccountModel.OnContactDetailsUpdateListener {
    static final String TAG = "helpdesk-support:ContactDetailsFragment";
    AccountModel mAccountModel = null;
    LinearLayout mLinearLayout = null;

    public static ContactDetailsFragment newInstance() {
        ContactDetailsFragment fragment = new ContactDetailsFragment();
        return fragment;
    }

    public ContactDetailsFragment() {
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        ((SupportActivity) activity).onSectionAttached(SupportActivity.kContactDetails);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_contact_details, container, false);
        mLinearLayout = (LinearLayout) rootView.findViewById(R.id.contact_linearlayout);
        // On devices that pass the DeviceProfile check, CHANGING transitions animate rows that
        // resize within the list.
        if (DeviceProfile.supportsAnimationApi16()) {
            LayoutTransition transition = new LayoutTransition();
            transition.enableTransitionType(LayoutTransition.CHANGING);
            mLinearLayout.setLayoutTransition(transition);
        }
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mAccountModel = ((SupportActivity) getActivity()).getAccountModel();
        setContactDetails();
    }

    void setContactDetails() {
        // Removes the old rows first, so repeated calls replace the list and never append to it;
        // one row is added per contact, in the model's order.
        mLinearLayout.removeAllViews();
        for (IiJson.Contact contact : mAccountModel.getContactDetails()) {
            ContactView contactView = new ContactView(getActivity(), this);
            contactView.setContact(contact);
            mLinearLayout.addView(contactView);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Paired with the clear in onStop, so updates arrive only between onStart and onStop.
        mAccountModel.setContactDetailsUpdateCallback(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        mAccountModel.setContactDetailsUpdateCallback(null);
    }

    @Override
    public void onContactDetailsUpdate(AccountModel accountModel) {
        // Posted to the UI thread because setContactDetails removes and adds views.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                setContactDetails();
            }
        });
    }

    public void editContact(IiJson.Contact contact) {
        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
        // Replaces the main container with the edit screen, sliding in from the right, and adds it
        // to the back stack under "editContact" so Back returns here; replacing stops this
        // fragment, which clears its update callback in onStop.
        fragmentManager.beginTransaction()
                .setCustomAnimations(R.anim.slide_in_right,
                        R.anim.slide_out_left)
                .replace(R.id.container, EditContactFragment.newInstance(contact), "editContact")
                .addToBackStack("editContact")
                .commit();
    }

    @Override
    public String getTrackedName() {
        // The tracked name is fixed and does not depend on which contact is shown.
        return "Account Details";
    }
}
