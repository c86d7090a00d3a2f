// Stand-in for Huawei's Tasks helper (outside code): waits for a task's result.
package hmstasks;

import java.util.concurrent.ExecutionException;

import tasks.TaskWaiter;

public final class HmsTasks {
    private HmsTasks() {
    }

    /**
     * Returns the task's result, or throws ExecutionException with the exception that ended it.
     */
    public static <T> T await(HmsTask<T> task) throws ExecutionException, InterruptedException {
        return TaskWaiter.await(task);
    }
}
