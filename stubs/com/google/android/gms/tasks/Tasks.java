// Stand-in for the Google Play services Tasks helper (outside code): waits for a task's result.
package com.google.android.gms.tasks;

import java.util.concurrent.ExecutionException;

public final class Tasks {
    private Tasks() {
    }

    /**
     * Returns the task's result, or throws ExecutionException with the exception that ended it.
     */
    public static <T> T await(Task<T> task) throws ExecutionException, InterruptedException {
        // There is no main-thread check here, unlike Google's await, which throws
        // IllegalStateException when called on the main thread.
        if (!task.isSuccessful()) {
            throw new ExecutionException(task.getException());
        }
        return task.getResult();
    }
}
