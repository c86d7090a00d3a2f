// Stand-in for Huawei's task (outside code): an already finished task holding a result or the
// exception that ended it.
package hmstasks;

public class HmsTask<T> {
    private final T result;
    private final Exception exception;

    public HmsTask(T result, Exception exception) {
        this.result = result;
        this.exception = exception;
    }

    public boolean isSuccessful() {
        return exception == null;
    }

    public T getResult() {
        return result;
    }

    public Exception getException() {
        return exception;
    }

    /** The task is already finished, so a successful task calls the listener at once. */
    public HmsTask<T> addSuccessListener(android.app.Activity activity, cc.d_2<? super T> listener) {
        if (isSuccessful()) {
            listener.b(result);
        }
        return this;
    }
}
