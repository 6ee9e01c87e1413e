/*
 * Sends GET and POST requests through one AsyncHttpClient, prefixing a base URL and passing each
 * reply to the caller's handler through an inner handler. A static count of requests in flight,
 * shared by all instances, goes up before each send and down after the caller's handler has run,
 * and updateProgress shows or hides the progress indicator of sActivity when one is set. A static
 * set holds every inner handler from send until its reply arrives.
 */
package au.net.jalrimex.support.client;

import android.content.Context;

import au.net.jalrimex.support.SupportActivity;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestHandle;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.ResponseHandlerInterface;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.HttpContext;
import org.apache.http.protocol.SyncBasicHttpContext;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class RestClient {

    protected String baseUrl;

    static final int RETRIES = 3;
    /**
     * setTimeout takes milliseconds, so this is 30 seconds.
     */
    static final int TIMEOUT = 30000;
    /**
     * Static and shared by every RestClient; any value above zero shows progress.
     */
    static int mActiveRequests;

    /**
     * android-async-http 1.4.4 holds a response handler only weakly while its reply waits in the
     * looper, so a garbage collection in between would drop the reply. Each handler is kept here
     * until its reply is handled.
     */
    static final Set<ResponseHandlerInterface> mPendingHandlers =
            Collections.synchronizedSet(new HashSet<ResponseHandlerInterface>());

    protected SupportActivity sActivity;

    protected AsyncHttpClient client;

    public RestClient(String base) {
        super();
        // Ports 80 and 443 are the HTTP and HTTPS ports.
        client = new AsyncHttpClient(false, 80, 443) {
            /**
             * 1.4.4 runs every request in one shared HttpContext, where each request stores its
             * connection, so concurrent requests could use one another's. Each request gets its
             * own context, which reads through to the shared one.
             */
            @Override
            protected RequestHandle sendRequest(DefaultHttpClient client, HttpContext httpContext, HttpUriRequest uriRequest,
                    String contentType, ResponseHandlerInterface responseHandler, Context context) {
                // The handler stored here is the inner handler built by get or post, which removes
                // itself from the set on success or failure.
                mPendingHandlers.add(responseHandler);
                return super.sendRequest(client, new SyncBasicHttpContext(httpContext), uriRequest, contentType,
                        responseHandler, context);
            }
        };
        baseUrl = base;
    }

    public void updateProgress() {
        if (sActivity != null) {
            sActivity.setProgressVisibility(mActiveRequests > 0);
        }
    }

    /**
     * Encodes the URL and appends params as a query string; baseUrl is not prefixed here.
     */
    public String queryUrl(String url, RequestParams params) {
        return AsyncHttpClient.getUrlWithQueryString(true, url, params);
    }

    /**
     * Each request method follows one order: count the request, refresh progress, reapply the
     * retry and timeout settings to the shared client, then send with a wrapping handler.
     */
    public void get(String url, RequestParams params, final AsyncHttpResponseHandler responseHandler) {
        mActiveRequests++;
        updateProgress();
        client.setMaxRetriesAndTimeout(RETRIES, TIMEOUT);
        client.setTimeout(TIMEOUT);
        client.get(getAbsoluteUrl(url), params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                mPendingHandlers.remove(this);
                // The caller's handler runs before the count drops, so progress is still shown
                // while it works.
                responseHandler.onSuccess(statusCode, headers, response);
                mActiveRequests--;
                updateProgress();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] response, Throwable error) {
                mPendingHandlers.remove(this);
                responseHandler.onFailure(statusCode, headers, response, error);
                mActiveRequests--;
                updateProgress();
            }
        });
    }

    /**
     * Sends params as a form body; otherwise works the same way as get.
     */
    public void post(String url, RequestParams params, final AsyncHttpResponseHandler responseHandler) {
        mActiveRequests++;
        updateProgress();
        client.setMaxRetriesAndTimeout(RETRIES, TIMEOUT);
        client.setTimeout(TIMEOUT);
        client.post(getAbsoluteUrl(url), params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                mPendingHandlers.remove(this);
                responseHandler.onSuccess(statusCode, headers, response);
                mActiveRequests -= 1;
                updateProgress();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] response, Throwable error) {
                mPendingHandlers.remove(this);
                responseHandler.onFailure(statusCode, headers, response, error);
                mActiveRequests -= 1;
                updateProgress();
            }
        });
    }

    public void post(String url, HttpEntity entity, String contentType, final AsyncHttpResponseHandler responseHandler) {
        mActiveRequests++;
        updateProgress();
        client.setMaxRetriesAndTimeout(RETRIES, TIMEOUT);
        client.setTimeout(TIMEOUT);
        // Passes no Android context and posts the entity as the raw body with the given content
        // type.
        client.post(null, getAbsoluteUrl(url), entity, contentType, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                mPendingHandlers.remove(this);
                responseHandler.onSuccess(statusCode, headers, response);
                mActiveRequests -= 1;
                updateProgress();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] response, Throwable error) {
                mPendingHandlers.remove(this);
                responseHandler.onFailure(statusCode, headers, response, error);
                mActiveRequests -= 1;
                updateProgress();
            }
        });
    }

    private String getAbsoluteUrl(String relativeUrl) {
        // No separator is added: a base of "B/" and a path of "login" give "B/login", so the base
        // must end with one if the path lacks it; a null base uses the path as the full URL.
        return baseUrl != null ? baseUrl + relativeUrl : relativeUrl;
    }

}
