/*
 * Plain stand-in for com.google.android.gms.analytics.Tracker, written for this project because
 * the analytics service's implementation is not served here. Hits are logged and kept, never sent.
 */
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Receives hits built by {@link HitBuilders}.
 */
public class Tracker {

    private final GoogleAnalytics mAnalytics;
    private final List<Map<String, String>> mHits = new ArrayList<>();
    private String mScreenName;

    Tracker(GoogleAnalytics analytics) {
        mAnalytics = analytics;
    }

    /**
     * The screen that later hits belong to; null clears it.
     */
    public void setScreenName(String screenName) {
        mScreenName = screenName;
    }

    /**
     * Logs the hit and keeps a copy, with the current screen name added under
     * {@link HitBuilders#SCREEN_NAME} when one is set.
     */
    public void send(Map<String, String> params) {
        Map<String, String> hit = new LinkedHashMap<>();
        if (mScreenName != null) {
            hit.put(HitBuilders.SCREEN_NAME, mScreenName);
        }
        if (params != null) {
            hit.putAll(params);
        }
        Log.i(GoogleAnalytics.TAG, "hit " + hit);
        synchronized (this) {
            mHits.add(hit);
        }
        mAnalytics.addHit(hit);
    }

    /**
     * The hits sent to this tracker, oldest first.
     */
    public synchronized List<Map<String, String>> getHits() {
        return Collections.unmodifiableList(new ArrayList<>(mHits));
    }
}
