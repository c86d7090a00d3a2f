// Stand-in for Huawei's task (outside code): an already finished task holding a result or the
// exception that ended it, as the Google task stand-in it builds on.
package hmstasks;

import android.app.Activity;

import tasks.Task;

public class HmsTask<T> extends Task<T> {
    public HmsTask(T result, Exception exception) {
        super(result, exception);
    }

    /** The task is already finished, so a successful task calls the listener at once. */
    public HmsTask<T> addSuccessListener(Activity activity, cc.d_2<? super T> listener) {
        if (isSuccessful()) {
            listener.b(getResult());
        }
        return this;
    }
}
