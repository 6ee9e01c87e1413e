/*
 * Collects string request parameters in an Android Bundle with an ordered key list, so a request
 * can be stored in a Bundle, rebuilt from one, and turned into RequestParams for AsyncHttpClient.
 */
package au.net.jalrimex.support.client;

import android.os.Bundle;

import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Wrapper around the parameters of a AsyncHttpClient request
 * This lets us store and update the request parameters easily
 */
public class IiRequest {
    static final String kParams = "params";
    static final String kKeys = "keys";

    Bundle mParams;
    Bundle mBundle;
    ArrayList<String> mKeys;

    public IiRequest() {
        mBundle = new Bundle();
        mParams = new Bundle();
        mKeys = new ArrayList<String>();
    }

    /**
     * Expects a bundle written by getBundle: both the nested params bundle and the key array must
     * be present.
     */
    public IiRequest(Bundle fromBundle) {
        mBundle = fromBundle;
        mParams = fromBundle.getBundle(kParams);
        mKeys = new ArrayList<String>(Arrays.asList(fromBundle.getStringArray(kKeys)));
    }

    /**
     * Writes the current params and keys into the held bundle on every call, so the result
     * reflects all put calls made so far.
     */
    public Bundle getBundle() {
        mBundle.putBundle(kParams, mParams);
        mBundle.putStringArray(kKeys, mKeys.toArray(new String[0]));

        return mBundle;
    }

    public RequestParams getRequestParams() {
        RequestParams ret = new RequestParams();
        // Keys are replayed in insertion order; a key put twice is replayed twice, both times with
        // its last value.
        for (String key : mKeys) {
            ret.put(key, mParams.getString(key));
        }

        return ret;
    }

    public void put(String key, String value) {
        mKeys.add(key);
        mParams.putString(key, value);
    }
}
