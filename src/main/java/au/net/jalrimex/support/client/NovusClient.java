/*
 * Posts a username and password as JSON to the login endpoint named in the app's resources,
 * through one RestClient created on first use and shared by all instances. The reply goes straight
 * to the caller's handler; NovusAuthResponse names the AccessToken and Username JSON fields for
 * Jackson.
 */
package au.net.jalrimex.support.client;

import android.util.Log;

import au.net.jalrimex.support.R;
import au.net.jalrimex.support.SupportApp;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.loopj.android.http.AsyncHttpResponseHandler;

import org.apache.http.entity.StringEntity;
import org.json.JSONObject;

public class NovusClient {
    static final String TAG = "jalrimex-support:NVSClient";

    /**
     * Read during class initialisation, so SupportApp.getInstance() must already return the
     * application with its resources by then.
     */
    static final String BASE_URL = SupportApp.getInstance().getResources().getString(R.string.url_novus_login_api);

    private static RestClient restClient;

    protected static RestClient getRestClient() {
        if(restClient == null) {
            restClient = new RestClient(BASE_URL);
        }

        return restClient;
    }

    /**
     * Login by hitting the Novus login webservice. Response to take place in responseHandler.
     */
    public void authenticate(String password, String username, AsyncHttpResponseHandler responseHandler) {
        try {
            JSONObject content = new JSONObject();
            content.put("username", username);
            content.put("password", password);

            // The body becomes
            // {"request":{"username":…,"password":…},"requestOrigin":"AndroidApp"}.
            JSONObject jsonParams = new JSONObject();
            jsonParams.put("request", content);
            jsonParams.put("requestOrigin", "AndroidApp");

            StringEntity entity = new StringEntity(jsonParams.toString(), "UTF-8");

            // An empty relative path posts to BASE_URL itself.
            getRestClient().post("", entity, "application/json", responseHandler);
        } catch (Exception e) {
            Log.e(NovusClient.TAG, "NovusClient authenticate() error: " + e.toString());
        }
    }

    public static class NovusAuthResponse {
        @JsonProperty("AccessToken")
        public String accessToken;

        @JsonProperty("Username")
        public String username;
    }
}
