/*
 * Stand-in for the platform's kd.bos.threads.ThreadPool, written from its callers: a fixed pool of
 * daemon threads.
 */
package kd.bos.threads;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ThreadPool {

    private final ExecutorService executor;

    public ThreadPool(String name, int size) {
        this.executor = Executors.newFixedThreadPool(size, task -> {
            Thread thread = new Thread(task, name);
            thread.setDaemon(true);
            return thread;
        });
    }

    public void execute(Runnable task) {
        executor.execute(task);
    }
}
