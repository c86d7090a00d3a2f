// Stand-in for Huawei's task (outside code): an already finished task holding a result or the
// exception that ended it, as the Google task stand-in it builds on.
package com.huawei.hmf.tasks;

import android.app.Activity;

public class Task<T> extends com.google.android.gms.tasks.Task<T> {
    public Task(T result, Exception exception) {
        super(result, exception);
    }

    /** The task is already finished, so a successful task calls the listener at once. */
    public Task<T> addOnSuccessListener(Activity activity, OnSuccessListener<? super T> listener) {
        if (isSuccessful()) {
            listener.onSuccess(getResult());
        }
        return this;
    }
}
