/*
 * Runs the account's server queries on a background HandlerThread for a retained fragment with no
 * view, and stores the parsed replies in an AccountModel that the activity reads through
 * getAccountModel. onCreate starts the thread and either requests the service list or replays the
 * saved auth response; both reach handleMessage tagged authenticate or listServices. A successful
 * auth stores the token, then requests invoices, call wait time and contacts, and queries services
 * for usage or call summaries one at a time, each usage-type reply calling fetchNext for the next.
 * Replies arrive as Message bundles carrying ok, tag, response and request fields. Timeouts on
 * usage, call summary and call query tags are retried within one shared limit; other failures show
 * a toast.
 */
package au.net.jalrimex.support.fragments;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import au.net.jalrimex.support.AccountModel;
import au.net.jalrimex.support.SupportActivity;
import au.net.jalrimex.support.client.IiClient;
import au.net.jalrimex.support.client.IiJson;

import java.util.ArrayList;
import java.util.Date;

/**
 * ServiceFragment is a Fragment unattached to the activity's UI. It manages
 * the Handler and HandlerThread used to perform the usage, call and call
 * summary queries for the services attached to the account. It outsources
 * the model-management to AccountModel.
 */
public class ServiceFragment extends Fragment {
    // The highest retry count that still retries, shared by timeouts and refused contact lists.
    static final int kMaxRetryCount = 4;

    // The activity attached now. The fragment is retained, so a rotation attaches a new one, and
    // replies read it from the service thread.
    volatile SupportActivity mActivity;
    /**
     * Runs on mServiceThread's looper; IiClient requests receive this handler, or the handler
     * itself via this, as the target for their replies.
     */
    Handler mHandler;
    /**
     * Started in createServiceClientThread and quit in onDestroy.
     */
    HandlerThread mServiceThread;
    IiClient mClient;
    /**
     * Created once in onCreate; since the fragment is retained, it outlives activity recreation.
     */
    AccountModel mAccountModel;

    @Override
    public void onAttach(Activity a) {
        super.onAttach(a);
        mActivity = (SupportActivity) a;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps this instance, its thread and its model across configuration changes, so onCreate
        // and its requests are not repeated when the activity is recreated.
        setRetainInstance(true);

        mAccountModel = new AccountModel();

        mClient = new IiClient();
        // mClient must already be set here, because createServiceClientThread copies it into the
        // handler.
        mHandler = createServiceClientThread();

        mActivity = (SupportActivity) getActivity();
        // These are the same "jalrimex" preferences the handler clears when authentication fails.
        SharedPreferences prefs = getActivity().getSharedPreferences("jalrimex", Activity.MODE_PRIVATE);

        // Retrieve the service list if not saved
        String token = prefs.getString("token", "");
        String auth = prefs.getString("auth", null);
        // With no saved auth response the service list is requested. Its reply, tagged
        // "listServices", is handled the same way as "authenticate", so nothing is posted here.
        if (auth == null) {
            // Sends the saved token, or an empty string when none is stored.
            mClient.listServices(token, mHandler);
            return;
        }

        /* 
         * Pass the saved auth response to the handler as an "authenticate"
         * reply, which then starts fetching services, invoices and contacts.
         */
        Bundle bundle = new Bundle();
        // This posts the saved auth response through the same path as a live server reply.
        bundle.putBoolean("ok", true);
        bundle.putString("tag", "authenticate");
        bundle.putString("response", auth);
        // obtainMessage ties the message to mHandler, so it is handled on the service thread like
        // a real reply.
        Message msg = mHandler.obtainMessage();
        msg.setData(bundle);
        mHandler.sendMessage(msg);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Retained, so this runs only when the activity finishes for good; its thread ends too.
        mServiceThread.quit();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * Returns the model created in onCreate; it is null before onCreate has run.
     */
    public AccountModel getAccountModel() {
        return mAccountModel;
    }

    /**
     * The token is read from the model at call time. The tag decides whether handleMessage saves
     * the hourly data as mobile or fixed usage.
     */
    public void requestHourlyUsage(String serviceId, String pk_v, boolean isMobile) {
        String tag = isMobile ? "mobileUsageV2" : "usageV2";
        mClient.usageV2(serviceId, pk_v, "hourly", mAccountModel.getToken(), mHandler, tag);
    }

    /**
     * Thread for querying the server in the background to avoid blocking the UI thread
     */
    protected Handler createServiceClientThread() {
        // Copied into a final local so the anonymous handler can use it; mClient must be set
        // before this runs.
        final IiClient client = mClient;
        mServiceThread = new HandlerThread("ServiceHandlerThread");
        // The thread must be started before getLooper can return its looper.
        mServiceThread.start();

        return new Handler(mServiceThread.getLooper()) {
            // mIndex is the next position in the service list. mRetries counts timeout and contact
            // list retries and is reset by successful replies.
            int mIndex = 0;
            int mRetries = 0;
            // Set only by a successful authenticate or listServices reply, and sent with every
            // later request made from this handler.
            String mToken;

            // Next service with usage or call summary, or null for end of list
            synchronized IiJson.AuthService getNextService(ArrayList<IiJson.AuthService> services) {
                IiJson.AuthService service = null;
                // Skips services that support neither usage nor call summary. mIndex moves past
                // each service checked, including the one returned, and once at the end every call
                // returns null. Example: for services [neither, usage], index 0 is skipped, index
                // 1 is returned and mIndex ends at 2.
                while (service == null && mIndex < services.size()) {
                    IiJson.AuthService as = services.get(mIndex);
                    if (as.supportsUsage() || as.supportsCallSummary()) {
                        service = as;
                    }
                    mIndex++;
                }
                return service;
            }

            // Queries the next service; returns false when none are left
            boolean fetchNext() {
                Log.d("jalrimex-support:IiJson", "Service count " + mAccountModel.getServices().size() + " index " + mIndex);
                IiJson.AuthService service = getNextService(mAccountModel.getServices());
                if (service != null) {
                    Log.d("jalrimex-support:IiJson", "Usage query for " + service.s_token + " index " + mIndex);
                    // A service with both abilities gets a single mobile summary query instead of
                    // two separate ones.
                    if (service.supportsUsage() && service.supportsCallSummary()) {
                        client.mobileSummary(service.s_token, service.pk_v, mToken, this);
                    } else if (service.supportsUsage()) {
                        client.usage(service.s_token, service.pk_v, mToken, this);
                    } else if (service.supportsCallSummary()) {
                        client.callSummary(service.s_token, service.pk_v, mToken, this);
                    }
                    // True means one request is in flight; the next is only sent when a usage-type
                    // reply calls fetchNext again, so services are queried one after another.
                    return true;
                } else {
                    Log.d("jalrimex-support:IiJson", "Null service index " + mIndex);
                    return false;
                }
            }

            boolean checkAuthError(IiJson.ApiCall call) {
                // Only this exact error text counts as an auth error. If no activity is attached
                // (null), no logout happens and true is returned.
                if ( call.error.equals("Authentication required or token has expired")) {
                    SupportActivity sa = mActivity;
                    if (sa != null) {
                        sa.logout();
                        return false;
                    }
                }
                return true;
            }

            void saveUsage(Bundle bundle) {
                String serviceId = bundle.getString("serviceToken");
                String pk_v = bundle.getString("pk_v");
                String response = bundle.getString("response");
                IiJson.UsageCall usage = IiJson.readValue(response, IiJson.UsageCall.class);
                // A success value of 0 marks a failed call, which may log the user out through
                // checkAuthError.
                if (usage.success == 0) {
                    Log.e("jalrimex-support:IiJson", "Unsuccessful response: "+ bundle.getString("response"));
                    checkAuthError(usage);
                } else {
                    mAccountModel.setUsage(serviceId, usage.response, pk_v);
                }
            }

            void saveUsageV2(Bundle bundle) {
                saveUsageV2(bundle, false);
            }

            void saveUsageV2(Bundle bundle, boolean isMobile) {
                String serviceId = bundle.getString("serviceToken");
                String response = bundle.getString("response");
                String granularity = bundle.getString("granularity");
                String startDate = bundle.getString("startDate");
                IiJson.UsageV2Call usageV2Call = IiJson.readValue(response, IiJson.UsageV2Call.class);
                // Only hourly granularity is stored in the model; replies with any other
                // granularity are parsed and not stored.
                if (granularity.equals("hourly")) {
                    mAccountModel.setHourlyUsage(serviceId, startDate, usageV2Call.response, isMobile);
                }
            }

            void saveMobileUsageV2(Bundle bundle) {
                saveUsageV2(bundle, true);
            }

            void saveMobileService(Bundle bundle) {
                String serviceId = bundle.getString("serviceToken");
                String pk_v = bundle.getString("pk_v");

                String mobileSummary = bundle.getString("mobileSummary");
                String response = bundle.getString("response");

                // The summary and the usage arrive as two JSON strings in one bundle, under
                // mobileSummary and response.
                IiJson.MobileSummaryCall ms = IiJson.readValue(mobileSummary, IiJson.MobileSummaryCall.class);
                if (ms.success == 0) {
                    Log.e("jalrimex-support:IiJson", "Unsuccessful response: "+ bundle.getString("mobileResponse"));
                    checkAuthError(ms);
                } else {
                    IiJson.UsageCall usage = IiJson.readValue(response, IiJson.UsageCall.class);
                    if (usage != null && usage.success != 0
                            && usage.response != null
                            && ms != null && ms.response != null) {
                        mAccountModel.setMobileModel(serviceId, ms.response, usage.response);
                        // The call query starts at the summary's start date and is sent only after
                        // both parts are stored.
                        client.mobileCallQuery(serviceId, pk_v, ms.response.startDate, mToken, this);
                    }
                }
            }

            void saveMobileCallQuery(Bundle bundle) {
                String serviceId = bundle.getString("serviceToken");
                String response = bundle.getString("response");
                // stop processing unless right mobile model exists
                AccountModel.MobileModel mobile = mAccountModel.getMobileModel(serviceId);
                if (mobile == null) return;
                IiJson.CallQueryCall callQueryCall = IiJson.readValue(response, IiJson.CallQueryCall.class);
                if (callQueryCall.success == 0) {
                    Log.e("jalrimex-support:IiJson", "Unsuccessful response: "+ bundle.getString("response"));
                    checkAuthError(callQueryCall);
                } else {
                    mobile.setCallModel(callQueryCall.response);
                }
            }

            void saveCallSummary(Bundle bundle) {
                String serviceId = bundle.getString("serviceToken");
                String pk_v = bundle.getString("pk_v");
                String response = bundle.getString("response");
                IiJson.CallSummaryCall call = IiJson.readValue(response, IiJson.CallSummaryCall.class);
                if (call.success == 0) {
                    Log.e("jalrimex-support:IiJson", "Unsuccessful response: "+ bundle.getString("response"));
                    checkAuthError(call);
                } else {
                    mAccountModel.setCallModel(serviceId, pk_v, call.response);
                    // Chains a call query for this service, starting at the summary's start date.
                    client.callQuery(serviceId, pk_v, call.response.startDate, mToken, this);
                }                        
            }

            void saveCallQuery(Bundle bundle) {
                String serviceId = bundle.getString("serviceToken");
                String pstn = bundle.getString("pstn");
                String response = bundle.getString("response");
                IiJson.CallQueryCall call = IiJson.readValue(response, IiJson.CallQueryCall.class);
                if (call.success == 0) {
                    Log.e("jalrimex-support:IiJson", "Unsuccessful response: "+ bundle.getString("response"));
                    checkAuthError(call);
                } else {
                    // Stored under the bundle's pstn, whereas saveCallSummary stores under pk_v.
                    mAccountModel.setCallModel(serviceId, pstn, call.response);        
                }
            }

            // type: IiClient.kUsage, kCallSummary or kCallQuery
            boolean retryQuery(int type, Bundle bundle) {
                // The post-increment allows retries while the count is 0 to kMaxRetryCount (4). That
                // gives five retries, and the sixth timeout returns false. The count is shared across
                // all services.
                if (mRetries++ > kMaxRetryCount) {
                    return false;
                }
                // A usage or call summary retry needs a serviceToken in the bundle; without one
                // nothing is resent, yet true is still returned.
                if (type == IiClient.kCallSummary || type == IiClient.kUsage) {
                    // Try the query again
                    String serviceId = bundle.getString("serviceToken");
                    if (serviceId != null) {
                        String pk_v = bundle.getString("pk_v");
                        if (type == IiClient.kUsage)
                            client.usage(serviceId, pk_v, mToken, this);
                        else if (type == IiClient.kCallSummary)
                            client.callSummary(serviceId, pk_v, mToken, this);
                    }
                }
                if (type == IiClient.kCallQuery) {
                    String serviceId = bundle.getString("serviceToken");
                    String pstn = bundle.getString("pstn");
                    Date startDate;
                    // The start date comes as epoch milliseconds; a missing or non-positive value
                    // (default -1) ends the retry with false. The resent query keeps the original
                    // tag, so a mobileCallQuery retry still replies as mobileCallQuery.
                    long milliseconds = bundle.getLong("startDate", -1);
                    if (milliseconds > 0) {
                        startDate = new Date(milliseconds);
                        client.callQuery(serviceId, pstn, startDate, mToken, this, bundle.getString("tag"));
                    } else
                        return false;
                }
                return true;
            }

            public void handleMessage(Message msg) {
                Bundle bundle = msg.getData();
                String tag = bundle.getString("tag");
                // Failed requests arrive with ok false; they are retried or reported here and
                // never reach the tag handlers below.
                if (!bundle.getBoolean("ok")) {
                    Log.e("jalrimex-support:IiJson", "Received failed response: "+ bundle.getString("tag"));
                    Log.e("jalrimex-support:IiJson", String.format("  status %d tag %s error %s", bundle.getInt("statusCode"), tag, bundle.getString("error")));
                    // IiClient.kUnknown = not retryable, otherwise the retryQuery() type
                    int fetch_type = IiClient.kUnknown;
                    if (tag.equals("usage")) {
                        fetch_type = IiClient.kUsage;
                    } else if (tag.equals("callSummary")) {
                        fetch_type = IiClient.kCallSummary;
                    } else if (tag.equals("callQuery") || tag.equals("mobileCallQuery")) {
                        fetch_type = IiClient.kCallQuery;
                    }
                    // Only timeouts on the three query kinds are retried; other failures,
                    // including non-timeout failures on those tags, go to the branch below.
                    if (fetch_type != IiClient.kUnknown 
                            && bundle.getBoolean("timeout", false)) {
                        if (!retryQuery(fetch_type, bundle)) {
                            Toast.makeText(mActivity, "Server isn't responding to queries, try again later", Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        /* 
                         * If the listContacts call times out, retry it.
                         */
                        if (tag.equals("listContacts")
                                && bundle.getBoolean("timeout", false)) {
                            // A listContacts timeout is resent without counting against mRetries,
                            // unlike the unsuccessful-reply path at the end.
                            client.listContacts(mToken, this);
                        } else {
                            int statusCode = bundle.getInt("statusCode");
                            String s = String.format("No valid response from server (%d)", statusCode);
                            // Shows, for example, No valid response from server (500); the status
                            // is 0 when the bundle has no statusCode.
                            Toast.makeText(mActivity, s, Toast.LENGTH_LONG).show();
                        }
                    }
                    return;
                }
                if (tag.equals("authenticate")
                        || tag.equals("listServices")) {
                    // Both tags are parsed as the same AuthCall, which carries the token and the
                    // reply stored with setAuth.
                    IiJson.AuthCall call = IiJson.readValue(bundle.getString("response"), IiJson.AuthCall.class);
                    if (call.success == 0) {
                        String str = String.format("Authentication error: %s", call.error);
                        Toast.makeText(mActivity, str, Toast.LENGTH_LONG).show();

                        // Clear the saved login data and close the activity
                        SharedPreferences prefs = mActivity.getSharedPreferences("jalrimex", Activity.MODE_PRIVATE);
                        SharedPreferences.Editor edit = prefs.edit();
                        // Clears every value in the "jalrimex" preferences, including the saved token
                        // and auth response, before closing.
                        edit.clear();
                        edit.commit();
                        // Closes whichever activity is attached now.
                        mActivity.finish();
                    } else {
                        mAccountModel.setAuth(call.token, call.response);
                        // Every later request from this handler sends this token.
                        mToken = call.token;

                        // Start fetching the services in the background, one at a time
                        fetchNext();

                        // Fetch the latest invoices
                        client.listInvoices(mToken, this);

                        // Request call-waiting status
                        client.callWaitTime(mToken, this);

                        // Request the contact list
                        client.listContacts(mToken, this);
                    }
                } else 
                if (tag.equals("usage")
                        || tag.equals("usageV2")
                        || tag.equals("mobileUsageV2")
                        || tag.equals("callSummary")
                        || tag.equals("mobileService")
                        || tag.equals("mobileCallQuery")) {
                    // A successful reply resets the shared retry count.
                    mRetries = 0;
                    // Move to the next service
                    fetchNext();

                    if (tag.equals("usage")) {
                        saveUsage(bundle);
                    } else if (tag.equals("usageV2")) {
                        saveUsageV2(bundle);                                
                    } else if (tag.equals("mobileUsageV2")) {
                        saveMobileUsageV2(bundle);
                    } else if (tag.equals("callSummary")) {
                        saveCallSummary(bundle);
                    } else if (tag.equals("mobileService")) {
                        saveMobileService(bundle);
                    } else if (tag.equals("mobileCallQuery")) {
                        saveMobileCallQuery(bundle);
                    }
                } else 
                if (tag.equals("callQuery")) {
                    // Call query replies reset the retry count but don't call fetchNext, since
                    // they are chained from a call summary and not from fetchNext.
                    mRetries = 0;
                    saveCallQuery(bundle);
                } else if (tag.equals("listInvoices")) {
                    IiJson.InvoiceListCall invoiceList = IiJson.readValue(bundle.getString("response"), IiJson.InvoiceListCall.class);
                    if (invoiceList.success == 0) {
                        Log.e("jalrimex-support:IiJson", "List invoices unsuccessful");
                    } else {
                        // Replaces the model's invoice list; InvoiceFragment reads this list when
                        // it rebuilds its rows.
                        mAccountModel.setInvoiceList(invoiceList.response.invoices);
                        for (IiJson.Invoice i : mAccountModel.getInvoiceList()) {
                            Log.d("jalrimex-support:IiJson", "Invoice " + i.OID);
                        }
                    }
                } else if (tag.equals("callWaitTime")) {
                    IiJson.WaitTimeCall waitTime = IiJson.readValue(bundle.getString("response"), IiJson.WaitTimeCall.class);
                    // Stored only when success is exactly 1; anything else is dropped without a
                    // log.
                    if (waitTime != null && waitTime.success == 1) {
                        mAccountModel.setWaitTime(waitTime.response.ewt);
                    }
                } else if (tag.equals("listContacts")) {
                    IiJson.ContactListCall listContacts = IiJson.readValue(bundle.getString("response"), IiJson.ContactListCall.class);
                    if (listContacts.success == 1) {
                        mAccountModel.setContactDetails(listContacts.response.contacts);
                    } else {
                        Log.e("jalrimex-support:IiJson", "Unsuccessful contact list query");
                        // Get it again, within the same limit as the timeout retries
                        if (mRetries++ <= kMaxRetryCount) {
                            client.listContacts(mToken, this);
                        }
                    }
                }
            }
        };
    }

    public Handler getHandler() {
        // Returns the handler created in onCreate; messages sent to it are handled on the service
        // thread.
        return mHandler;
    }
}
