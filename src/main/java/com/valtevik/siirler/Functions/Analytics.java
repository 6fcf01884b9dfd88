/*
 * Serves as the Application and creates its Google Analytics tracker from the ga_trackingId string
 * on the first request; synchronized keeps two first callers from each making a tracker.
 */
package com.valtevik.siirler.Functions;

import android.app.Application;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.valtevik.siirler.R;

/** The application; holds its one Google Analytics tracker. */
public class Analytics extends Application {
    private Tracker mTracker;

    public synchronized Tracker getDefaultTracker() {
        if (mTracker == null) {
            mTracker = GoogleAnalytics.getInstance(this).newTracker(getString(R.string.ga_trackingId));
        }
        return mTracker;
    }
}
