// Stand-in for the host platform: a pool of threads that runs tasks in the background.
package kd.bos.threads;

import java.util.concurrent.ExecutorService;

public class ThreadPool {
    private final ExecutorService executor;

    ThreadPool(ExecutorService executor) {
        this.executor = executor;
    }

    public void execute(Runnable task) {
        executor.execute(task);
    }
}
