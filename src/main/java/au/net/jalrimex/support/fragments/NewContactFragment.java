/*
 * Lists the contact options and opens an email chooser when a support address is tapped. A
 * ContactListAdapter fills the list, and the click handler maps the adapter's support and business
 * index constants to the two addresses read from string resources, records a button event and
 * calls email. email builds a mailto URI with the configured subject and, when a last user name is
 * stored, adds it as HTML body text.
 */
package au.net.jalrimex.support.fragments;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import au.net.jalrimex.support.AccountModel;
import au.net.jalrimex.support.R;
import au.net.jalrimex.support.SupportActivity;
import au.net.jalrimex.support.SupportApp;
import au.net.jalrimex.support.views.ContactListAdapter;

public class NewContactFragment extends TrackedFragment {
	private AccountModel mAccountModel;
	private ContactListAdapter mAdapter;
	private ListView mListView;

    public static NewContactFragment newInstance() {
        NewContactFragment fragment = new NewContactFragment();
        return fragment;
    }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	    View rootView = inflater.inflate(R.layout.fragment_newcontact, container, false);
	    mAdapter = new ContactListAdapter(getActivity());
	    mListView = (ListView) rootView.findViewById(R.id.listView);
	    mListView.setAdapter(mAdapter);

	    // Read once when the view is created and captured by the click listener below.
	    final String supportEmail = getActivity().getString(R.string.support_email);
	    final String bizSupportEmail = getActivity().getString(R.string.bizsupport_email);
	    mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	    	@Override
	    	public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
	    		// Positions other than the two index constants do nothing.
	    		switch (pos) {
	    		case ContactListAdapter.SUPPORT_EMAIL_INDEX: // General support
                    SupportApp.getInstance().reportButtonEvent("Email Support");
	    			email(supportEmail);
	    			break;
	    		case ContactListAdapter.BUSINESS_EMAIL_INDEX: // Business support
                    SupportApp.getInstance().reportButtonEvent("Email Business Support");
	    			email(bizSupportEmail);
	    			break;
	    		}
	    	}
	    });
	    return rootView;
	}

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mAccountModel = ((SupportActivity) getActivity()).getAccountModel();
    }

    /**
     * The host must be a SupportActivity or the cast fails.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
	   ((SupportActivity) activity).onSectionAttached(SupportActivity.kContact);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

	void email(String email_to) {
		email(email_to, null);
	}

	void email(String email_to, String subject) {
        String email_from, message;
        
        // When no lastUser value is returned (null), the email is sent with no body text.
        email_from = SupportApp.getInstance().getSecureString("lastUser");

        // Append the email subject text
        subject = getActivity().getString(R.string.support_email_subject);
	    // Only the subject is percent-encoded; the address goes in as is. For a subject of Help
	    // me, the URI ends in ?subject=Help%20me.
	    Uri data = Uri.parse("mailto:" + email_to + "?subject=" + Uri.encode(subject));
	    // ACTION_SENDTO with a mailto URI limits the chooser to apps that handle mailto.
	    Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
	    emailIntent.setData(data);
	    
	    // Append the username if supplied
	    if (email_from != null) {
	    	message = "<p><b>User: </b> " + email_from + "</p>";
            // Html.fromHtml turns the paragraph into a styled Spanned, so the user name follows a
            // bold label.
            emailIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(message));
        }        

	    startActivity(Intent.createChooser(emailIntent, "Send Email"));
	}

    @Override
    public String getTrackedName() {
        // Needs an attached activity, since TrackedFragment calls this from onResume.
        return getActivity().getString(R.string.section_contact);
    }
}
