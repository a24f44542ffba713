/*
 * Stand-in for the ERP platform: background tasks. A task is run once per key, on a thread of
 * its own; later calls with the same key do nothing.
 */
package kd.bos.threads;

import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class ThreadPools {

    private static final Set<String> KEYS = ConcurrentHashMap.newKeySet();
    private static final List<Thread> THREADS = new CopyOnWriteArrayList<>();

    private ThreadPools() {
    }

    public static void executeOnce(String key, Runnable task) {
        if (!KEYS.add(key)) {
            return;
        }
        Thread thread = new Thread(task, "executeOnce-" + key);
        thread.setDaemon(true);
        THREADS.add(thread);
        thread.start();
    }

    /** Stand-in only: waits until every task started so far has finished. */
    public static void awaitIdle() throws InterruptedException {
        for (Thread thread : THREADS) {
            thread.join();
        }
    }
}
