/*
 * Lets the user ask support to call them back on a phone number, which is prefilled from the first
 * contact in the account model when one is available. requestCallback checks for an account token
 * and a number, shows a spinner that can't be cancelled, sends the request through
 * IiClient.requestCallback and reports the outcome in a dialog. Screen rotation is locked while
 * the fragment is resumed and released in onPause.
 */
package au.net.jalrimex.support.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import au.net.jalrimex.support.AccountModel;
import au.net.jalrimex.support.R;
import au.net.jalrimex.support.SupportActivity;
import au.net.jalrimex.support.client.IiClient;
import au.net.jalrimex.support.client.IiJson;
import au.net.jalrimex.support.views.IIButton;

import com.loopj.android.http.JsonHttpResponseHandler;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class CallbackFragment extends TrackedFragment {
    public static final String TAG = "jalrimex-support:CallbackFragment";

    private EditText mNumberText;
    private IIButton mCallButton;
    private ServiceFragment mServiceFragment;

    public CallbackFragment() {
    }

    public static CallbackFragment newInstance() {
        CallbackFragment fragment = new CallbackFragment();

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with no parent, so the root's layout parameters from the XML aren't applied
        // against a container.
        View rootView = inflater.inflate(R.layout.fragment_callback, null);

        mNumberText = (EditText) rootView.findViewById(R.id.number_text);

        mCallButton = (IIButton) rootView.findViewById(R.id.call_button);
        mCallButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                requestCallback();
            }

        });
        // Prefill runs only when the host, its ServiceFragment and that fragment's account model
        // all exist; otherwise the field keeps its layout default.
        SupportActivity sa = (SupportActivity) getActivity();
        if (sa != null) {
            mServiceFragment = sa.getServiceFragment();
            if (mServiceFragment != null && mServiceFragment.getAccountModel() != null) {
                ArrayList<IiJson.Contact> contacts = mServiceFragment.getAccountModel().getContactDetails();

                if (contacts.size() != 0) {
                    // Uses the first non-empty number in the order mobile, work, home: a contact
                    // with an empty mobile and a set work phone gets the work phone; with none,
                    // the field is left as it is.
                    IiJson.Contact c = contacts.get(0);
                    if (c.MOBILE != null && c.MOBILE.length() > 0) {
                        mNumberText.setText(c.MOBILE);
                    } else if (c.WORK_PHONE != null && c.WORK_PHONE.length() > 0) {
                        mNumberText.setText(c.WORK_PHONE);
                    } else if (c.HOME_PHONE != null && c.HOME_PHONE.length() > 0) {
                        mNumberText.setText(c.HOME_PHONE);
                    }
                }
            }
        }

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        mCallButton.setBackgroundColor(getResources().getColor(R.color.jalrimex_orange));
        // SCREEN_ORIENTATION_LOCKED keeps the current orientation while this screen is resumed;
        // onPause returns rotation to the sensor.
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
    }

    @Override
    public void onPause() {
        super.onPause();
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
    }

    @Override
    public void onAttach(Activity activity) {
        // The section is reported after super.onAttach, since getActivity() returns the host only
        // from then.
        super.onAttach(activity);
        ((SupportActivity) getActivity()).onSectionAttached(SupportActivity.kCallback);
    }

    private void requestCallback() {
        SupportActivity sa = (SupportActivity) getActivity();
        // The token comes from the activity's account model, not from the ServiceFragment's model
        // used for prefilling.
        AccountModel am = sa.getAccountModel();
        String token = am.getToken();

        // With no token the method returns without any message to the user.
        if (token == null || token.length() == 0)
        {
            return;
        }

        String number = mNumberText.getText().toString();
        // An empty number shows a dialog and sends nothing.
        if (number == null || number.length() == 0)
        {
            new AlertDialog.Builder(getActivity())
                    .setTitle("Invalid number")
                    .setMessage("Please provide a valid number to request a callback.")
                    .setCancelable(false)
                    .setNegativeButton("OK", null)
                    .show();
            return;
        }

        // The spinner can't be cancelled, so it stays until one of the two callbacks dismisses it.
        final ProgressDialog progress = new ProgressDialog(getActivity());
        progress.setMessage("Requesting callback...");
        progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progress.setIndeterminate(true);
        progress.setCancelable(false);
        progress.show();

        IiClient.requestCallback(number, token, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, JSONObject response) {
                progress.dismiss();
                Log.i(TAG, "Callback success: " + response.toString());
                try
                {
                    // A success of 0 shows the server's error text; any other value counts as
                    // success. If success or error is missing, the JSONException is only logged
                    // and no dialog follows the dismissed spinner.
                    int success = response.getInt("success");
                    if (success == 0) {
                        new AlertDialog.Builder(getActivity())
                                .setTitle("Request unsuccessful")
                                .setMessage(response.getString("error"))
                                .setCancelable(false)
                                .setNegativeButton("OK", null)
                                .show();
                    } else {
                        new AlertDialog.Builder(getActivity())
                                .setTitle("Request successful")
                                .setMessage("Your request for a callback from our support team was successful.")
                                .setCancelable(false)
                                .setNegativeButton("OK", null)
                                .show();
                    }
                } catch (JSONException e) {
                    Log.e(TAG, "JSONException: " + e.getMessage());
                }
            }

            @Override
            public void onFailure(int statusCode, Throwable e, JSONObject errorResponse) {
                progress.dismiss();
                // The error body is logged only when there is one; the same retry message is shown
                // either way.
                if (errorResponse != null) {
                    Log.e(TAG, "Callback failure: " + errorResponse.toString());
                }
                new AlertDialog.Builder(getActivity())
                        .setTitle("Error requesting callback")
                        .setMessage("There was an error requesting a callback. Please try again.")
                        .setCancelable(false)
                        .setNegativeButton("OK", null)
                        .show();
            }
        });
    }

    @Override
    public String getTrackedName() {
        return "Callback Request";
    }
}
