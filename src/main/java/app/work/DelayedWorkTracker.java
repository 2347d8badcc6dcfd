/*
 * Delays handing a WorkSpec to a Scheduler until its next run time, keeping at most one pending
 * runnable per work id in runnables. schedule cancels any earlier runnable for the same id before
 * posting a new one on the RunnableScheduler; cancel removes the runnable and cancels it.
 */
package app.work;

import androidx.work.Logger;
import androidx.work.RunnableScheduler;
import androidx.work.impl.Scheduler;

import java.util.HashMap;
import java.util.Map;

import androidx.work.impl.model.WorkSpec;

public class DelayedWorkTracker {

    static final String TAG = Logger.tagWithPrefix("DelayedWorkTracker");

    final Scheduler dispatcher;
    private final RunnableScheduler alarmScheduler;
    private final Map<String, Runnable> runnables;

    public DelayedWorkTracker(Scheduler workDispatcher,
                              RunnableScheduler alarmScheduler) {
        this.dispatcher = workDispatcher;
        this.alarmScheduler = alarmScheduler;
        this.runnables = new HashMap<>();
    }

    public void schedule(final WorkSpec workSpec) {
        // Cancelling the old runnable first keeps a rescheduled spec from being dispatched twice.
        Runnable runnable = runnables.remove(workSpec.id);
        if (runnable != null) {
            alarmScheduler.cancel(runnable);
        }

        runnable = () -> {
            Logger.get().debug(TAG, String.format("Scheduling work %s", workSpec.id));
            dispatcher.schedule(workSpec);
        };

        runnables.put(workSpec.id, runnable);

        long now = System.currentTimeMillis();
        // The delay is the next run time minus now, e.g. a run time 5000 ms ahead gives a delay of
        // 5000.
        long delay = workSpec.calculateNextRunTime() - now;
        alarmScheduler.scheduleWithDelay(delay, runnable);
    }

    public void cancel(String workSpecId) {
        Runnable runnable = runnables.remove(workSpecId);
        if (runnable != null) {
            alarmScheduler.cancel(runnable);
        }
    }
}
