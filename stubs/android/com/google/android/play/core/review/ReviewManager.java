// Stand-in for Play Core's in-app review. There is no Play Store here, so the review flow cannot
// be requested and the app's fallback runs, as on a device without the Play Store.
package com.google.android.play.core.review;

import android.app.Activity;

import com.google.android.play.core.tasks.Task;
import com.google.android.play.core.tasks.Tasks;

public class ReviewManager {
    public Task<ReviewInfo> requestReviewFlow() {
        return Tasks.forException(new IllegalStateException("Play Store is not installed"));
    }

    public Task<Void> launchReviewFlow(Activity activity, ReviewInfo reviewInfo) {
        return Tasks.forResult(null);
    }
}
