package app.cache;

import android.os.Process;

import java.util.concurrent.ThreadFactory;

/**
 * Makes the background thread that drains collected active resources.
 */
final class ResourceThreadFactory implements ThreadFactory {
    @Override
    public Thread newThread(final Runnable r) {
        return new Thread(() -> {
            Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
            r.run();
        }, "active-resources");
    }
}
