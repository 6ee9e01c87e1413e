/*
 * Plain stand-in for com.google.android.gms.analytics.HitBuilders, written for this project
 * because the analytics service's implementation is not served here.
 */
package com.google.android.gms.analytics;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Builders for the hits that {@link Tracker#send(Map)} takes. A hit is a map of field names to
 * values; fields that were not set are left out.
 */
public class HitBuilders {

    /** Field holding the hit type: {@link #TYPE_SCREEN_VIEW} or {@link #TYPE_EVENT}. */
    public static final String HIT_TYPE = "hitType";
    public static final String CATEGORY = "category";
    public static final String ACTION = "action";
    public static final String LABEL = "label";
    /** Added by the tracker when a screen name is set. */
    public static final String SCREEN_NAME = "screenName";

    public static final String TYPE_SCREEN_VIEW = "screenview";
    public static final String TYPE_EVENT = "event";

    /**
     * A screen view hit.
     */
    public static class AppViewBuilder {
        public Map<String, String> build() {
            Map<String, String> hit = new LinkedHashMap<>();
            hit.put(HIT_TYPE, TYPE_SCREEN_VIEW);
            return hit;
        }
    }

    /**
     * An event hit with category, action and label.
     */
    public static class EventBuilder {
        private String mCategory;
        private String mAction;
        private String mLabel;

        public EventBuilder setCategory(String category) {
            mCategory = category;
            return this;
        }

        public EventBuilder setAction(String action) {
            mAction = action;
            return this;
        }

        public EventBuilder setLabel(String label) {
            mLabel = label;
            return this;
        }

        public Map<String, String> build() {
            Map<String, String> hit = new LinkedHashMap<>();
            hit.put(HIT_TYPE, TYPE_EVENT);
            if (mCategory != null) hit.put(CATEGORY, mCategory);
            if (mAction != null) hit.put(ACTION, mAction);
            if (mLabel != null) hit.put(LABEL, mLabel);
            return hit;
        }
    }
}
