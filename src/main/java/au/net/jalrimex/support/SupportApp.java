/*
 * Sets up app-wide services when the process starts: a static singleton, a Google Analytics
 * tracker, and an encrypted preferences store for saved credentials. onCreate sets the singleton
 * before initInstance, which builds the tracker, tries to open the secure store, then moves any
 * last user and password out of plain preferences into it. The remaining methods report screens,
 * activity spans and UI events to the tracker, or read and write the secure store.
 */
package au.net.jalrimex.support;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import androidx.multidex.MultiDexApplication;

import au.net.jalrimex.support.util.SecurePreferences;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

public class SupportApp extends MultiDexApplication {
    private static final String TAG = "jalrimex-support";

    public static final String KEY_USER = "lastUser";
    public static final String KEY_PASS = "lastPass";

    /**
     * Set in onCreate, so getInstance returns null until the application object has been created.
     */
    private static SupportApp mInstance;

    private Tracker mTracker;

    /**
     * Remains null when its constructor throws; the secure getters and setters then return null or
     * do nothing.
     */
    private SecurePreferences mSecurePrefs;

    public static SupportApp getInstance() {
        return mInstance;
    }

    private void initInstance() {
        GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
        mTracker = analytics.newTracker(R.xml.analytics_config);
        // A failure here is logged and startup goes on without the secure store.
        try {
            mSecurePrefs = new SecurePreferences(getApplicationContext(), "iinetsecure",
                    "SECURE_PREFS_KEY_PLACEHOLDER", true);
        } catch (Exception e) {
            Log.i(TAG, "SecurePreferences not available");
            Log.i(TAG, "Exception: " + e.getMessage());
        }
        // Runs after the store is attempted so that the moved values have somewhere to go.
        migrateToSecurePrefs();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mInstance = this;
        initInstance();
    }

    // Moves stored credentials from plain preferences into the secure store.
    private void migrateToSecurePrefs() {
        SharedPreferences prefs = SupportApp.this.getSharedPreferences("jalrimex", Context.MODE_PRIVATE);
        String user = prefs.getString(KEY_USER, null);
        String pass = prefs.getString(KEY_PASS, null);
        // Only migrates when both values exist; a lone user or password is left in plain
        // preferences.
        if (user != null && pass != null) {
            putSecureString(KEY_USER, user);
            putSecureString(KEY_PASS, pass);
            // After copying, the plain copies are removed and committed synchronously before
            // startup goes on.
            SharedPreferences.Editor edit = prefs.edit();
            edit.remove(KEY_USER);
            edit.remove(KEY_PASS);
            edit.commit();
        }
    }

    public String getSecureString(String key) {
        if (mSecurePrefs == null)
            return null;
        return mSecurePrefs.getString(key);
    }

    public void putSecureString(String key, String value) {
        if (mSecurePrefs == null)
            return;
        mSecurePrefs.put(key, value);
    }

    // Google analytics reporting
    public Tracker getTracker() {
        return mTracker;
    }

    public void reportActiveScreen(String name) {
        // Setting the screen name first makes the view hit sent next carry it.
        mTracker.setScreenName(name);
        mTracker.send(new HitBuilders.AppViewBuilder().build());
    }

    public void reportActivityStart(Activity a) {
        // Passes activity start and stop straight to the analytics singleton; SupportActivity
        // calls these from onStart and onStop.
        GoogleAnalytics.getInstance(this).reportActivityStart(a);
    }

    public void reportActivityStop(Activity a) {
        GoogleAnalytics.getInstance(this).reportActivityStop(a);
    }

    public void reportButtonEvent(String button) {
        // Fixed category and action, with the button name as the label that tells presses apart.
        mTracker.send(new HitBuilders.EventBuilder()
                .setCategory("UI Action")
                .setAction("Button Press")
                .setLabel(button)
                .build());
    }

    public void reportMenuOpened() {
        mTracker.send(new HitBuilders.EventBuilder()
                .setCategory("UI Action")
                .setAction("Menu Shown")
                .build());
    }

    public void reportMenuClosed() {
        mTracker.send(new HitBuilders.EventBuilder()
                .setCategory("UI Action")
                .setAction("Menu Dismissed")
                .build());
    }

    public void reportPageSwipe() {
        mTracker.send(new HitBuilders.EventBuilder()
                .setCategory("UI Action")
                .setAction("Page Change via Swipe")
                .build());
    }

    public void reportEvent(String category, String action, String label) {
        // General form of the event helpers above, for callers that need their own category,
        // action and label.
        mTracker.send(new HitBuilders.EventBuilder()
                .setCategory(category)
            .setAction(action)
            .setLabel(label)
            .build());
    }

}
