// Stand-in for Huawei's Tasks helper (outside code): waits for a task's result.
package com.huawei.hmf.tasks;

import java.util.concurrent.ExecutionException;

public final class Tasks {
    private Tasks() {
    }

    /**
     * Returns the task's result, or throws ExecutionException with the exception that ended it.
     */
    public static <T> T await(Task<T> task) throws ExecutionException, InterruptedException {
        return com.google.android.gms.tasks.Tasks.await(task);
    }
}
