/*
 * Shows ways to reach support: call and email buttons for the support and business lines, a
 * callback request button, and the current wait time. onCreateView wires each button to
 * callNumber, email or pushCallbackScreen and colours the icons. onActivityCreated reads the wait
 * time once from the AccountModel held by SupportActivity. Calls open the dialler with the number
 * filled in, and emails go through an app chooser.
 */
package au.net.jalrimex.support.fragments;

import android.app.Activity;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import au.net.jalrimex.support.AccountModel;
import au.net.jalrimex.support.R;
import au.net.jalrimex.support.SupportActivity;
import au.net.jalrimex.support.SupportApp;
import au.net.jalrimex.support.views.ProductIconView;

/**
 * Utility fragment for viewing information on support contact numbers and methods
 */
public class ContactFragment extends TrackedFragment {

    private static final String ARG_SECTION_NUMBER = "section_number";

    AccountModel mAccountModel = null;
    TextView mWaitTimeText;
    ImageButton mCallButton;
    ImageButton mEmailButton;
    ImageButton mCallBusinessButton;
    ImageButton mCallbackButton;
    ImageButton mEmailBusinessButton;
    ProductIconView mSupportIcon;
    ProductIconView mBusinessIcon;
    ImageView mCallTimeIcon;

    /**
     * Returns a new instance of this fragment for the given section
     * number.
     */
    public static ContactFragment newInstance(int sectionNumber) {
        ContactFragment fragment = new ContactFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_SECTION_NUMBER, sectionNumber);
        fragment.setArguments(args);
        return fragment;
    }

    public ContactFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_contact, container, false);

        mWaitTimeText = (TextView) rootView.findViewById(R.id.wait_time_text);

        mCallButton = (ImageButton) rootView.findViewById(R.id.call_button);
        mEmailButton = (ImageButton) rootView.findViewById(R.id.mail_button);
        mCallBusinessButton = (ImageButton) rootView.findViewById(R.id.call_business_button);
        mEmailBusinessButton = (ImageButton) rootView.findViewById(R.id.mail_business_button);

        mSupportIcon = (ProductIconView) rootView.findViewById(R.id.support_icon);
        mBusinessIcon = (ProductIconView) rootView.findViewById(R.id.business_icon);
        mCallTimeIcon = (ImageView) rootView.findViewById(R.id.call_wait_icon);
        mCallbackButton = (ImageButton) rootView.findViewById(R.id.button_callback);

        // The two call buttons and the two email buttons differ only in the fixed number or
        // address they pass.
        mCallButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callNumber("5550100");
            }
        });

        mEmailButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                email("support@helpdesk.example");
            }
        });

        mCallBusinessButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callNumber("5550199");
            }
        });

        mEmailBusinessButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                email("business@helpdesk.example");
            }
        });

        mCallbackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pushCallbackScreen();
            }
        });

        mSupportIcon.setIcon("support");
        mBusinessIcon.setIcon("business");

        // Colours the support and business icons with two app colours, so the two lines look
        // different.
        mSupportIcon.setIconColor(getResources().getColor(R.color.jalrimex_orange));
        mBusinessIcon.setIconColor(getResources().getColor(R.color.jalrimex_ruby));

        // Multiplies the clock icon by an opaque grey, darkening it without replacing its shape.
        mCallTimeIcon.setColorFilter(0xFF848484, PorterDuff.Mode.MULTIPLY);

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mAccountModel = ((SupportActivity) getActivity()).getAccountModel();
        // The wait time is read only once here, with no update listener, so the text does not
        // change while the screen stays open.
        mWaitTimeText.setText(formatWaitTime(mAccountModel.getWaitTime()));
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        ((SupportActivity) activity).onSectionAttached(
                SupportActivity.kContact);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Turns a wait in seconds into text. 3725 gives hours 1, mins 62, so "1h : 2m : 5s". 125 gives
     * "2m : 5s". Zero or a negative value gives the "..." placeholder. The hours form applies only
     * above 3600.
     */
    String formatWaitTime(int waitTime) {
        int hours = waitTime / 3600;
        int mins = waitTime / 60;

        if (waitTime > 3600)
            return String.format("%dh : %dm : %ds", hours, mins % 60, waitTime % 60);
        else if (waitTime > 0)
            return String.format("%dm : %ds", mins, waitTime % 60);
        else
            return "...";
    }

    void callNumber(String telnumber) {
        // ACTION_DIAL only opens the dialler with the number filled in and places no call, so no
        // call permission is needed; trim drops stray spaces from the number.
        String uri = "tel:" + telnumber.trim();
        Intent intent = new Intent(Intent.ACTION_DIAL);
        intent.setData(Uri.parse(uri));
        startActivity(intent);
    }

    void email(String addressTo) {
        // Delegates to the two-argument overload with a null subject.
        email(addressTo, null);
    }

    void email(String addressTo, String subject) {
        // When a user code is stored under "lastUser", it is added to the message body as an HTML
        // paragraph naming the user; without one the body is left empty.
        String lastUserCode = SupportApp.getInstance().getSecureString("lastUser");

        // The subject is encoded with Uri.encode so its spaces survive in the mailto query, and
        // ACTION_SENDTO with a mailto URI lets only email apps handle the intent.
        Uri uri = Uri.parse("mailto:" + addressTo + "?subject=" + Uri.encode("Helpdesk Support Request via Android App"));
        Intent intent = new Intent(Intent.ACTION_SENDTO);
        intent.setData(uri);

        if (lastUserCode != null) {
            intent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml("<p><b>User: </b> " + lastUserCode + "</p>"));
        }

        // Wrapping the intent in a chooser makes the user pick a mail app each time, not a stored
        // default.
        startActivity(Intent.createChooser(intent, "Send Email"));
    }

    void pushCallbackScreen() {
        ((SupportActivity) getActivity()).onCallbackSelected();
    }

    @Override
    public String getTrackedName() {
        // The tracked name comes from the same string resource as the section title.
        return getActivity().getString(R.string.section_contact);
    }
}
