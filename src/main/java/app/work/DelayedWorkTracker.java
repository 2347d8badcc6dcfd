package app.work;

import app.workcore.Logger;
import app.workcore.Scheduler;

import java.util.HashMap;
import java.util.Map;

import work.model.WorkSpec;

public class DelayedWorkTracker {

    static final String TAG = Logger.createTag("DelayedWorkTracker");

    final WorkDispatcher dispatcher;
    private final Scheduler alarmScheduler;
    private final Map<String, Runnable> runnables;

    public DelayedWorkTracker(WorkDispatcher workDispatcher,
                              Scheduler alarmScheduler) {
        this.dispatcher = workDispatcher;
        this.alarmScheduler = alarmScheduler;
        this.runnables = new HashMap<>();
    }

    /**
     * Replaces any earlier pending run for the same id. Cancelling it first keeps the work from
     * being dispatched twice.
     */
    public void schedule(final WorkSpec workSpec) {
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
        // Zero or negative when the next run time has already passed.
        long delay = workSpec.nextRunTime() - now;
        alarmScheduler.scheduleDelayed(delay, runnable);
    }

    /**
     * An unknown id is ignored.
     */
    public void cancel(String workSpecId) {
        Runnable runnable = runnables.remove(workSpecId);
        if (runnable != null) {
            alarmScheduler.cancel(runnable);
        }
    }
}
