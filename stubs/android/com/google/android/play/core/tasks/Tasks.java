// Stand-in for making Play Core tasks, used by the review stand-in.
package com.google.android.play.core.tasks;

public final class Tasks {
    public static <ResultT> Task<ResultT> forResult(ResultT result) {
        return new Task<>(result, null);
    }

    public static <ResultT> Task<ResultT> forException(Exception exception) {
        return new Task<>(null, exception);
    }
}
