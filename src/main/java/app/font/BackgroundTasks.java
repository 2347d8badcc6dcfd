package app.font;

import android.os.Handler;
import android.os.Looper;
import android.os.Process;

import androidx.core.util.Consumer;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Runs font fetches off the calling thread.
 */
final class BackgroundTasks {
    private BackgroundTasks() {
    }

    /**
     * One named thread at the given priority, ended after keepAliveMillis idle.
     */
    static ExecutorService createThreadPool(String name, int priority, int keepAliveMillis) {
        return new ThreadPoolExecutor(0, 1, keepAliveMillis, TimeUnit.MILLISECONDS,
                new LinkedBlockingDeque<>(), r -> new Thread(() -> {
                    Process.setThreadPriority(priority);
                    r.run();
                }, name));
    }

    /**
     * Runs the callable on the executor and hands its result, null when it threw, to the consumer
     * on the calling thread's looper, or the main one when the caller has none.
     */
    static <T> void execute(Executor executor, Callable<T> callable, Consumer<T> consumer) {
        Looper looper = Looper.myLooper();
        Handler handler = new Handler(looper == null ? Looper.getMainLooper() : looper);
        executor.execute(() -> {
            T result;
            try {
                result = callable.call();
            } catch (Exception e) {
                result = null;
            }
            T value = result;
            handler.post(() -> consumer.accept(value));
        });
    }

    /**
     * Waits at most timeoutMillis for the callable; running out of time counts as an interruption.
     */
    static <T> T submitAndWait(ExecutorService executor, Callable<T> callable, int timeoutMillis)
            throws InterruptedException {
        Future<T> future = executor.submit(callable);
        try {
            return future.get(timeoutMillis, TimeUnit.MILLISECONDS);
        } catch (ExecutionException e) {
            throw new RuntimeException(e);
        } catch (TimeoutException e) {
            throw new InterruptedException("timeout");
        }
    }
}
