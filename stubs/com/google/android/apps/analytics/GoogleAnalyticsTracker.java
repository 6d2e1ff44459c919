/* Stand-in for Google Analytics' GoogleAnalyticsTracker: records nothing and sends nothing. */
package com.google.android.apps.analytics;

import android.content.Context;

public class GoogleAnalyticsTracker {
    private static final GoogleAnalyticsTracker INSTANCE = new GoogleAnalyticsTracker();

    public static GoogleAnalyticsTracker getInstance() {
        return INSTANCE;
    }

    public void startNewSession(String accountId, Context context) {
    }

    public void startNewSession(String accountId, int dispatchPeriod, Context context) {
    }

    public void trackPageView(String page) {
    }

    public void trackEvent(String category, String action, String label, int value) {
    }

    /**
     * Always false here; the real tracker tells whether a dispatch began.
     */
    public boolean dispatch() {
        return false;
    }

    public void stopSession() {
    }
}
