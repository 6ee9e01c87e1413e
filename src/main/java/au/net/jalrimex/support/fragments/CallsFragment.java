/*
 * Shows the call records of one phone service, either a home/VOIP line or a mobile service, chosen
 * by the "mobile" argument. newInstance packs the service token, display name and mobile flag into
 * the fragment arguments. onActivityCreated reads those arguments, takes the shared AccountModel
 * from the hosting SupportActivity and fills the list through setCalls. Between onStart and onStop
 * the fragment is the model's call-update listener, and updates for its own token are replayed
 * through setCalls on the UI thread. For mobile services onStart also puts a spinner in the action
 * bar, and onStop removes it.
 */
package au.net.jalrimex.support.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import au.net.jalrimex.support.AccountModel;
import au.net.jalrimex.support.Helper;
import au.net.jalrimex.support.R;
import au.net.jalrimex.support.SupportActivity;
import au.net.jalrimex.support.client.IiJson;
import au.net.jalrimex.support.views.ProductIconView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

/**
 * Details of calls on a phone or mobile service
 */
public class CallsFragment extends TrackedFragment implements AccountModel.OnCallUpdateListener {
    static final String TAG = "helpdesk-support:CallsFragment";
    TextView mNoCallsText;
    AccountModel mAccountModel = null;
    ListView mCallList = null;
    ProductIconView mIcon;
    /**
     * Set from the "mobile" argument in onActivityCreated; it picks the icon, how the call model
     * is looked up, whether the spinner is built and which tracked name is reported.
     */
    boolean mMobile;

    public static CallsFragment newInstance(String serviceToken, String name) {
        // The two-argument form always builds a home/VOIP (non-mobile) instance.
        return newInstance(serviceToken, name, false);
    }

    public static CallsFragment newInstance(String serviceToken, String name, boolean mobile) {
        CallsFragment fragment = new CallsFragment();
        Bundle args = new Bundle();
        args.putString("serviceToken", serviceToken);
        args.putString("name", name);
        args.putBoolean("mobile", mobile);
        fragment.setArguments(args);
        return fragment;
    }

    public CallsFragment() {
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        SupportActivity activity = (SupportActivity) getActivity();
        mAccountModel = activity.getAccountModel();
        String serviceToken = getArguments().getString("serviceToken");
        // The assignment inside the condition stores the flag in mMobile and enables the dropdown
        // action bar only for mobile services; mMobile must be set here because setCalls below and
        // setupSpinner in onStart both read it.
        if (mMobile = getArguments().getBoolean("mobile")) {
            activity.setDropdownActionBar(true);
        }
        // Relies on mIcon, mNoCallsText and mCallList, which onCreateView has already filled
        // because it runs before onActivityCreated.
        setCalls(mAccountModel, serviceToken);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_calls, container, false);
        mCallList = (ListView) rootView.findViewById(R.id.call_listview);

        mIcon = (ProductIconView) rootView.findViewById(R.id.product_icon);
        mNoCallsText = (TextView) rootView.findViewById(R.id.text_nocalls);
        ((TextView) rootView.findViewById(R.id.call_summary_name)).setText(getArguments().getString("name"));

        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registered here and cleared in onStop, so model updates reach this fragment only
        // between those two calls.
        mAccountModel.setCallUpdateCallback(this);
        setupSpinner();
    }

    @Override
    public void onStop() {
        super.onStop();
        ((SupportActivity) getActivity()).setDropdownActionBar(false);
        destroySpinner();
        mAccountModel.setCallUpdateCallback(null);
    }

    /**
     * Clears the action bar's custom view, dropping the spinner that setupSpinner installed.
     */
    void destroySpinner() {
        ((AppCompatActivity) getActivity()).getSupportActionBar().setCustomView(null);
    }

    @Override
    public void onCallUpdate(AccountModel accountModel, final String serviceToken) {
        // The model reports updates for any service token, so only updates matching this
        // fragment's token rebuild the list, and that work is posted to the UI thread because it
        // touches views.
        if (serviceToken.equals(getArguments().getString("serviceToken")))
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    setCalls(accountModel, serviceToken);
                }
            });
    }

    /**
     * Chooses the icon and the CallModel by mMobile, with mobile services reaching their CallModel
     * through the mobile model. A null call model leaves the screen unchanged. A null or empty
     * query list shows the no-calls text and keeps any earlier adapter. Otherwise a fresh adapter
     * replaces the old one on every call.
     */
    void setCalls(AccountModel accountModel, String serviceToken) {
        AccountModel.CallModel callModel;

        if (mMobile) {
            mIcon.setIcon(R.raw.mobile_phone_icon);
            callModel = accountModel.getMobileModel(serviceToken).getCallModel();
        } else {
            mIcon.setIcon(R.raw.phone_icon);
            callModel = accountModel.getCallModel(serviceToken);
        }
        if (callModel != null) {
            List<IiJson.CallQuery> callQueries = callModel.getCallQueries();
            if (callQueries != null && callQueries.size() > 0) {
                mNoCallsText.setVisibility(ListView.GONE);
                final CallQueryAdapter adapter = new CallQueryAdapter(getActivity(), R.layout.view_call_query_item, callQueries);
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mCallList.setAdapter(adapter);
                        adapter.notifyDataSetChanged();
                    }
                });
            } else {
                mNoCallsText.setVisibility(ListView.VISIBLE);
            }
        }
    }

    /**
     * Each row is a FrameLayout wrapping the inflated item layout, which is why a recycled
     * convertView can be cast straight back to FrameLayout.
     */
    class CallQueryAdapter extends ArrayAdapter<IiJson.CallQuery> {
        int mResource;

        public CallQueryAdapter(Context context, int resource, List<IiJson.CallQuery> items) {
            super(context, resource, items);
            mResource = resource;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            FrameLayout callView;
            // With no view to recycle, the item layout is inflated into a new FrameLayout with
            // attach set to true, so the FrameLayout becomes the row's root.
            if (convertView == null) {
                callView = new FrameLayout(getContext());
                LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                vi.inflate(mResource, callView, true);
            } else {
                callView = (FrameLayout) convertView;
            }

            // Fills the number, start date, duration and cost views again each time, so a recycled
            // row never shows values from its earlier item.
            IiJson.CallQuery callQuery = getItem(position);

            TextView callNumber = (TextView) callView.findViewById(R.id.call_number);
            TextView callTime = (TextView) callView.findViewById(R.id.call_time);
            TextView callDuration = (TextView) callView.findViewById(R.id.call_duration);
            TextView callCost = (TextView) callView.findViewById(R.id.call_cost);

            callNumber.setText(Helper.formatPhoneNumber(callQuery.calledNumber));
            callTime.setText(formatStartDate(callQuery.startDate));
            callDuration.setText(Helper.formatSeconds(callQuery.duration, true));
            // The cost is scaled by 0.01 and printed with two decimals, so a cost of 250 shows as
            // "$2.50".
            callCost.setText(String.format("$%.2f", 0.01 * callQuery.cost));
            return callView;
        }
    }

    /**
     * Formats as day/month/year without zero padding, using the default time zone. Calendar.MONTH
     * counts from zero, so the +1 makes January print as 1.
     */
    String formatStartDate(Date date) {
        Calendar calendar = new GregorianCalendar();
        calendar.setTime(date);
        return String.format("%d/%d/%d",
                calendar.get(Calendar.DAY_OF_MONTH),
                calendar.get(Calendar.MONTH) + 1,
                calendar.get(Calendar.YEAR));
    }

    /**
     * Reset to true each time the spinner is set up, so the listener ignores the first selection
     * event it gets after installation.
     */
    boolean firstSpinnerSelection = true;

    /**
     * Does nothing for home/VOIP services. For mobile services it hides the title, shows the Up
     * arrow and installs a two-entry spinner as the action bar's custom view.
     */
    void setupSpinner() {
        final ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        if (mMobile) {
            final SupportActivity activity = (SupportActivity) getActivity();
            activity.setDropdownActionBar(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowCustomEnabled(true);
            actionBar.setTitle("");
            actionBar.setDisplayShowTitleEnabled(false);
            // The custom view is a spinner with a dropdown list
            LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View barSpinner = inflater.inflate(R.layout.bar_spinner, null);
            final Spinner spinner = (Spinner) barSpinner.findViewById(R.id.spinner);
            List<String> items = new ArrayList<String>();
            items.add("Data Usage");
            items.add("Cap Usage");
            ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<>(getActivity(), R.layout.view_spin_element, items);
            spinner.setAdapter(spinnerArrayAdapter);
            actionBar.setCustomView(barSpinner);
            spinnerArrayAdapter.notifyDataSetChanged();
            // The first selection event after setting up the spinner is ignored
            firstSpinnerSelection = true;
            // The listener is detached while the initial selection is set in code, and the flag
            // then swallows the first callback, so the starting selection is not acted on as a
            // user choice.
            spinner.setOnItemSelectedListener(null);
            spinner.setSelection(DetailsFragment.kCapIndex);
            spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // Hides the title again on every selection, because the spinner stands in for
                    // it.
                    actionBar.setDisplayShowTitleEnabled(false);
                    if (firstSpinnerSelection) {
                        firstSpinnerSelection = false;
                        return;
                    }

                    // Only choosing the entry at DetailsFragment.kDataIndex does anything: it pops
                    // the back stack, leaving this screen. Any other choice is ignored.
                    if (position == DetailsFragment.kDataIndex) {
                        activity.getSupportFragmentManager().popBackStack();
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
        }
    }

    @Override
    public String getTrackedName() {
        // Reports a different tracked name for mobile and for home/VOIP services.
        if (mMobile)
            return "Calls Details (Mobile)";
        else
            return "Calls Details (Home/VOIP)";
    }
}
