/*
 * Builds form-encoded POST requests for a remote support API and delivers each outcome to the
 * caller as an Android Message whose data Bundle carries a tag, a success flag, the status code,
 * and either the response text or the error. Every request goes through one lazily created
 * RestClient shared by all instances, pointed at a base URL read from app resources when the class
 * loads. Most methods send the session token as "_TOKEN", choose an action with a query string
 * such as "?Usage", and wrap the caller's Handler in HttpResponseHandler. Some overloads take a
 * raw AsyncHttpResponseHandler instead. mobileSummary chains two requests and carries the first
 * response body into the second message.
 */
package au.net.jalrimex.support.client;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import au.net.jalrimex.support.Helper;
import au.net.jalrimex.support.R;
import au.net.jalrimex.support.SupportActivity;
import au.net.jalrimex.support.SupportApp;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;

import java.net.SocketTimeoutException;
import java.util.Date;

import org.apache.http.Header;

public class IiClient {
    static final String TAG = "jalrimex-support:IiClient";

    public static final int kUnknown = 0;
    public static final int kUsage = 1;
    public static final int kCallSummary = 2;
    public static final int kCallQuery = 3;

    /**
     * Shared by every IiClient instance and by the static helpers. It is created on the first
     * getRestClient call and then reused.
     */
    private static RestClient restClient;

    /**
     * Sets one field on the shared client. Each call replaces the activity from the previous call
     * for every request made afterwards.
     */
    public static void setActivity(SupportActivity activity) {
        getRestClient().sActivity = activity;
    }

    public static void updateProgress() {
        IiClient.getRestClient().updateProgress();
    }

    /**
     * Lazily creates the shared client on first use, after BASE_URL has been initialised with the
     * class.
     */
    protected static RestClient getRestClient() {
        if (restClient == null) {
            restClient = new RestClient(BASE_URL);
        }

        return restClient;
    }

    /**
     * Evaluated once during class initialisation. SupportApp.getInstance() must already return the
     * running app when IiClient is first touched, or initialisation fails.
     */
    static final String BASE_URL = SupportApp.getInstance().getResources().getString(R.string.url_toolbox_api);

    static String mLastToken;

    /**
     * Wraps the caller's Handler in an HttpResponseHandler, which reports the result
     * to it as a message.
     */
    public void authenticate(String password, String username, Handler authenticationHandler) {
        authenticate(password, username, new HttpResponseHandler("authenticate", authenticationHandler));
    }

    /**
     * The password comes before the username in the parameter list. The login is posted to the
     * base URL itself, with an empty path and no action query.
     */
    public void authenticate(String password, String username, AsyncHttpResponseHandler handler) {
        RequestParams params = new RequestParams();
        params.put("_USERNAME", username);
        params.put("_PASSWORD", password);

        getRestClient().post("", params, handler);
    }

    public void listServices(String token, Handler handler) {
        RequestParams params = new RequestParams();
        params.put("_TOKEN", token);

        getRestClient().post("?ListServices", params, new HttpResponseHandler("listServices", handler));
    }

    /**
     * The caller supplies the tag, so callers can tell several usage replies apart in the Handler.
     * The Bundle echoes the request context back in the message. startDate is optional and is left
     * out of both the parameters and the Bundle when null; granularity is always sent.
     */
    public void usageV2(String serviceID, String startDate, String granularity, String token, Handler handler, String tag) {
        RequestParams params = new RequestParams();
        params.put("_TOKEN", token);
        params.put("_SERVICE", serviceID);
        params.put("version", "2");
        if (startDate != null) {
            params.put("startDate", startDate);
        }
        params.put("granularity", granularity);

        Bundle bundle = new Bundle();
        bundle.putString("serviceToken", serviceID);
        bundle.putString("granularity", granularity);
        if (startDate != null) {
            bundle.putString("startDate", startDate);
        }

        getRestClient().post("?Usage", params, new HttpResponseHandler(tag, handler, bundle));
    }

    /**
     * linkID is never sent to the server. It only travels in the Bundle under "pk_v", so the
     * Handler gets it back with the reply.
     */
    public void usage(String serviceID, String linkID, String token, Handler handler) {
        RequestParams params = new RequestParams();
        params.put("_TOKEN", token);
        params.put("_SERVICE", serviceID);

        Bundle bundle = new Bundle();
        bundle.putString("serviceToken", serviceID);
        bundle.putString("pk_v", linkID);

        getRestClient().post("?Usage", params, new HttpResponseHandler("usage", handler, bundle));
    }

    public void callSummary(String serviceID, String linkID, String token, Handler handler) {
        RequestParams params = new RequestParams();
        params.put("_TOKEN", token);
        params.put("_SERVICE", serviceID);

        Bundle bundle = new Bundle();
        bundle.putString("serviceToken", serviceID);
        bundle.putString("pk_v", linkID);

        getRestClient().post("?CallSummary", params, new HttpResponseHandler("callSummary", handler, bundle));
    }

    /**
     * Same request as callQuery, but the message tag is "mobileCallQuery" so the receiver can
     * route it separately.
     */
    public void mobileCallQuery(String serviceID, String pstn, Date startDate, String token, Handler handler) {
        callQuery(serviceID, pstn, startDate, token, handler, "mobileCallQuery");
    }

    /**
     * Passes a null date, so no time range is sent and the Bundle holds no "startDate".
     */
    public void callQuery(String serviceID, String pstn, String token, Handler handler) {
        callQuery(serviceID, pstn, null, token, handler, "callQuery");
    }

    public void callQuery(String serviceID, String pstn, Date startDate, String token, Handler handler) {
        callQuery(serviceID, pstn, startDate, token, handler, "callQuery");
    }

    /**
     * The server's "_SERVICE" parameter receives pstn, not serviceID. serviceID only goes into the
     * Bundle as "serviceToken".
     */
    public void callQuery(String serviceID, String pstn, Date startDate, String token, Handler handler, String tag) {
        RequestParams params = new RequestParams();
        params.put("_TOKEN", token);
        params.put("_SERVICE", pstn);

        Bundle bundle = new Bundle();
        if (startDate != null) {
            // %tF gives yyyy-MM-dd, and removing the dashes gives yyyyMMdd before the Helper
            // conversion. The end of the range is always today's date from new Date().
            String startDateString = Helper.isoDateFromDate(String.format("%tF", startDate).replace("-", ""));
            String endDateString = Helper.isoDateFromDate(String.format("%tF", new Date()).replace("-", ""));

            params.put("startTime", startDateString);
            params.put("endTime", endDateString);

            // Stored as epoch milliseconds, unlike usageV2, which stores its start date as a
            // string.
            bundle.putLong("startDate", startDate.getTime());
        }

        bundle.putString("serviceToken", serviceID);
        bundle.putString("pstn", pstn);

        getRestClient().post("?CallQuery", params, new HttpResponseHandler(tag, handler, bundle));
    }

    /**
     * Runs two requests in sequence. "?CallSummary" goes first with an inline handler. Only if it
     * succeeds is "?Usage" posted for the same service, and the final message arrives tagged
     * "mobileService" with the summary JSON included.
     */
    public void mobileSummary(final String serviceID, final String linkID, final String token, final Handler handler) {
        RequestParams params = new RequestParams();
        params.put("_TOKEN", token);
        params.put("_SERVICE", serviceID);

        getRestClient().post("?CallSummary", params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] body) {
                String json;
                try {
                    // If decoding fails, the summary becomes an empty string and the second
                    // request is still sent.
                    json = new String(body, "UTF-8");
                } catch (Exception e) {
                    Log.e("IiClient.mobileSummary", "Error parsing string.");
                    json = "";
                }

                RequestParams params = new RequestParams();
                params.put("_TOKEN", token);
                params.put("_SERVICE", serviceID);

                // Bundle up all the things.
                Bundle bundle = new Bundle();
                bundle.putString("serviceToken", serviceID);
                bundle.putString("pk_v", linkID);
                bundle.putString("mobileSummary", json);

                // Only this second request reports success to the caller. The first request's
                // success produces no message of its own.
                getRestClient().post("?Usage", params, new HttpResponseHandler("mobileService", handler, bundle));
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] body, Throwable error) {
                // Builds the failure message by hand with the same keys HttpResponseHandler uses,
                // except that there is no "ok" key. Bundle.getBoolean("ok") therefore returns its
                // default, false. serviceToken and pk_v are not included either.
                Log.d("IiClient.mobileSummary", "Failure, status: " + statusCode + ", error: " + error);
                Bundle bundle = new Bundle();
                bundle.putString("tag", "mobileService");
                bundle.putString("error", error.toString());
                bundle.putInt("statusCode", statusCode);
                bundle.putBoolean("timeout", (error instanceof SocketTimeoutException));

                Message message = handler.obtainMessage();
                message.setData(bundle);
                handler.sendMessage(message);
            }
        });
    }

    public void callWaitTime(String token, Handler handler) {
        RequestParams params = new RequestParams();
        params.put("_TOKEN", token);

        getRestClient().post("?CallWaitTime", params, new HttpResponseHandler("callWaitTime", handler));
    }

    public void listInvoices(String token, Handler handler) {
        RequestParams params = new RequestParams();
        params.put("_TOKEN", token);

        getRestClient().post("?ListInvoices", params, new HttpResponseHandler("listInvoices", handler));
    }

    public void getInvoice(String invoiceID, String external, String token, Handler handler) {
        getInvoice(invoiceID, external, token, new HttpResponseHandler("getInvoice", handler));
    }

    /**
     * Always asks for the PDF format. external is passed through unchanged as "extern".
     */
    public void getInvoice(String invoiceID, String external, String token, AsyncHttpResponseHandler handler) {
        RequestParams params = new RequestParams();
        params.put("_TOKEN", token);
        params.put("invoice", invoiceID);
        params.put("format", "pdf");
        params.put("extern", external);

        getRestClient().post("?GetInvoice", params, handler);
    }

    public void listContacts(String token, Handler handler) {
        RequestParams params = new RequestParams();
        params.put("_TOKEN", token);
        // Every contact listing sends primary=1.
        params.put("primary", "1");

        getRestClient().post("?ListContacts", params, new HttpResponseHandler("listContacts", handler));
    }

    /**
     * Update and delete share the "?EditContact" action and differ only in the "action" value. The
     * numeric fields are sent as decimal strings, so OID 42 becomes "42".
     */
    public void updateContact(IiJson.Contact contact, String token, AsyncHttpResponseHandler handler) {
        RequestParams params = new RequestParams();
        params.put("_TOKEN", token);
        params.put("action", "update");
        params.put("contact", Long.toString(contact.OID));

        params.put("email", contact.EMAIL);
        params.put("address", contact.ADDRESS);
        params.put("suburb", contact.SUBURB);
        params.put("state", contact.STATE);
        params.put("postcode", Integer.toString(contact.POSTCODE));
        params.put("mobile", contact.MOBILE);
        params.put("home_phone", contact.HOME_PHONE);
        params.put("work_phone", contact.WORK_PHONE);

        getRestClient().post("?EditContact", params, handler);
    }

    public void updateContact(IiJson.Contact contact, String token, Handler handler) {
        updateContact(contact, token, new HttpResponseHandler("updateContact", handler));
    }

    /**
     * Only the contact's OID is used here. The other fields of the Contact are ignored.
     */
    public void deleteContact(IiJson.Contact contact, String token, Handler handler) {
        RequestParams params = new RequestParams();
        params.put("_TOKEN", token);
        params.put("action", "delete");
        params.put("contact", Long.toString(contact.OID));

        getRestClient().post("?EditContact", params, new HttpResponseHandler("deleteContact", handler));
    }

    /**
     * An inner class, so each instance is tied to an IiClient. It turns the library's callbacks
     * into one Message per request outcome on the caller's Handler. The optional Bundle supplies
     * request context that is copied into every message.
     */
    protected class HttpResponseHandler extends TextHttpResponseHandler {
        String mTag;
        Handler mHandler;
        long mStartTime;
        Bundle mBundle = null;

        public HttpResponseHandler(String tag, Handler handler, Bundle bundle) {
            super();

            // A null Handler is rejected here, at the call site, rather than failing later inside
            // a network callback.
            if (handler == null) {
                throw new IllegalArgumentException("IiClient.HttpResponseHandler received a null Handler");
            }

            mTag = tag;
            mHandler = handler;
            mBundle = bundle;

            // The clock starts when the handler is built, so the elapsed time logged in onSuccess
            // includes any wait before the request starts.
            mStartTime = System.currentTimeMillis();
        }

        public HttpResponseHandler(String tag, Handler handler) {
            this(tag, handler, null);
        }

        protected Bundle makeBundle(boolean success) {
            Bundle bundle;
            if (mBundle == null) {
                bundle = new Bundle();
            } else {
                // Clone, because we don't want to change the original bundle when adding stuff to it.
                bundle = new Bundle(mBundle);
            }

            // Written after copying, so these two keys override any "tag" or "ok" entries in the
            // caller's context Bundle.
            bundle.putString("tag", mTag);
            bundle.putBoolean("ok", success);

            return bundle;
        }

        protected void sendMessage(Bundle bundle) {
            Message message = mHandler.obtainMessage();
            message.setData(bundle);
            mHandler.sendMessage(message);
        }

        @Override
        public void onSuccess(int responseCode, Header[] headers, String response) {
            // The response arrives already decoded as text by TextHttpResponseHandler. The message
            // is sent before the timing is logged.
            Bundle bundle = makeBundle(true);
            bundle.putString("response", response);
            bundle.putInt("statusCode", responseCode);

            sendMessage(bundle);

            long elapsed = System.currentTimeMillis() - mStartTime;
            Log.d(mTag, String.format("onSuccess elapsed %dms status %d", elapsed, responseCode));
        }

        @Override
        public void onFailure(int responseCode, Header[] headers, byte[] response, Throwable error) {
            Log.d(mTag, "IiClient.OnFailure: status " + responseCode + " error: " + error);

            Bundle bundle = makeBundle(false);
            bundle.putString("error", error.toString());
            bundle.putInt("statusCode", responseCode);
            // True only when the error is a SocketTimeoutException, which lets the receiver tell
            // timeouts apart from other failures.
            bundle.putBoolean("timeout", (error instanceof SocketTimeoutException));

            sendMessage(bundle);
        }

        @Override
        public void onFinish() {
            if (mBundle != null) {
                String serviceToken = mBundle.getString("serviceToken");
                Log.d(mTag, "onFinish: " + mTag);
                Log.d(mTag, "  -> for service " + serviceToken);
            }
        }

        @Override
        public void onStart() {
            if (mBundle != null) {
                String serviceToken = mBundle.getString("serviceToken");
                Log.d(mTag, "onStart: " + mTag);
                if (serviceToken != null) {
                    Log.d(mTag, "  -> for service " + serviceToken);
                }
            }
        }
    }

    /**
     * Static, unlike the other request methods. Only spaces are removed, so "12 34 56" becomes
     * "123456", while other characters such as dashes are kept.
     */
    public static void requestCallback(String caller, String token, AsyncHttpResponseHandler handler) {
        // Remove any spaces from the string.
        caller = caller.replace(" ", "");

        RequestParams params = new RequestParams();
        params.put("_TOKEN", token);
        params.put("number", caller);

        getRestClient().post("?Callback", params, handler);
    }
}
