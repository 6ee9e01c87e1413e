/*
 * Plain stand-in for com.google.android.gms.analytics.GoogleAnalytics, written for this project
 * because the analytics service's implementation is not served here. It sends nothing anywhere:
 * it logs what it is given and keeps it for tests to read.
 */
package com.google.android.gms.analytics;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * The one analytics instance of the process. Trackers made by it report their hits back to it.
 */
public class GoogleAnalytics {

    static final String TAG = "GoogleAnalytics";

    private static GoogleAnalytics sInstance;

    private final List<Map<String, String>> mHits = new ArrayList<>();
    private final List<String> mActivityReports = new ArrayList<>();

    private GoogleAnalytics() {
    }

    /**
     * The shared instance; the context is not kept.
     */
    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new GoogleAnalytics();
        }
        return sInstance;
    }

    /**
     * A new tracker configured by the given xml resource (the id is only remembered).
     */
    public Tracker newTracker(int configResId) {
        Log.i(TAG, "newTracker config resource 0x" + Integer.toHexString(configResId));
        return new Tracker(this);
    }

    /**
     * Records that the activity started; logged and kept as "start ClassName".
     */
    public void reportActivityStart(Activity activity) {
        reportActivity("start", activity);
    }

    /**
     * Records that the activity stopped; logged and kept as "stop ClassName".
     */
    public void reportActivityStop(Activity activity) {
        reportActivity("stop", activity);
    }

    private synchronized void reportActivity(String what, Activity activity) {
        String report = what + " " + (activity == null ? "null" : activity.getClass().getName());
        Log.i(TAG, "activity " + report);
        mActivityReports.add(report);
    }

    synchronized void addHit(Map<String, String> hit) {
        mHits.add(hit);
    }

    /**
     * Every hit sent through this instance's trackers, oldest first.
     */
    public synchronized List<Map<String, String>> getHits() {
        return Collections.unmodifiableList(new ArrayList<>(mHits));
    }

    /**
     * The activity start/stop reports, oldest first, e.g. "start com.example.MainActivity".
     */
    public synchronized List<String> getActivityReports() {
        return Collections.unmodifiableList(new ArrayList<>(mActivityReports));
    }
}
