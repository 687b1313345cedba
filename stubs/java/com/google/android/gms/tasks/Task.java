// Stand-in for Play services' task: a result or an exception, delivered to the listeners once
// it completes (setResult and setException stand in for TaskCompletionSource).
package com.google.android.gms.tasks;

import java.util.ArrayList;
import java.util.List;

public class Task<T> {
    private final List<OnCompleteListener<T>> completeListeners = new ArrayList<>();
    private final List<OnFailureListener> failureListeners = new ArrayList<>();
    private boolean complete;
    private T result;
    private Exception exception;

    public synchronized void setResult(T result) {
        this.result = result;
        finish();
    }

    public synchronized void setException(Exception exception) {
        this.exception = exception;
        finish();
    }

    /**
     * Listeners run here on the completing thread, while the task's lock is held, whereas Play
     * services posts them to the main thread.
     */
    private void finish() {
        complete = true;
        if (exception != null)
            for (OnFailureListener listener : failureListeners)
                listener.onFailure(exception);
        for (OnCompleteListener<T> listener : completeListeners)
            listener.onComplete(this);
    }

    public synchronized boolean isComplete() {
        return complete;
    }

    public synchronized boolean isSuccessful() {
        return complete && exception == null;
    }

    public boolean isCanceled() {
        return false;
    }

    public synchronized <X extends Throwable> T getResult(Class<X> exceptionType) throws X {
        if (exceptionType.isInstance(exception))
            throw exceptionType.cast(exception);
        // A failure of another type gives IllegalStateException here, whereas Play services throws
        // RuntimeExecutionException.
        if (exception != null || !complete)
            throw new IllegalStateException("task failed or not complete", exception);
        return result;
    }

    public synchronized Task<T> addOnFailureListener(OnFailureListener listener) {
        if (!complete)
            failureListeners.add(listener);
        else if (exception != null)
            listener.onFailure(exception);
        return this;
    }

    public synchronized Task<T> addOnCompleteListener(OnCompleteListener<T> listener) {
        if (complete)
            listener.onComplete(this);
        else
            completeListeners.add(listener);
        return this;
    }
}
