/*
 * A single shared instance receives completion of a Play Core task and passes it unchanged to
 * FragmentPoem.onReviewFlowComplete; the private constructor leaves INSTANCE as the only one.
 */
package com.valtevik.siirler;

import com.google.android.play.core.tasks.OnCompleteListener;
import com.google.android.play.core.tasks.Task;

// Forwards task completion to FragmentPoem
public final class PoemCompleteListener implements OnCompleteListener {
    public static final PoemCompleteListener INSTANCE = new PoemCompleteListener();

    private PoemCompleteListener() {
    }

    @Override
    public final void onComplete(Task it) {
        FragmentPoem.onReviewFlowComplete(it);
    }
}
