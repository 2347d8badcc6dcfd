/*
 * Checks that DelayedWorkTracker keeps at most one pending run per work id and forwards work to
 * the wrapped Scheduler only once its delay has passed. Delays are posted through
 * DefaultRunnableScheduler onto the main looper, which Robolectric holds paused, so idleFor
 * advances the clock and runs what falls due. The inner Scheduler only records the ids it
 * receives.
 */
package app.work;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import androidx.work.impl.DefaultRunnableScheduler;
import androidx.work.impl.Scheduler;
import androidx.work.impl.model.WorkSpec;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DelayedWorkTrackerTest {

    private static WorkSpec spec(String id, long delay) {
        WorkSpec spec = new WorkSpec(id, "Worker");
        // Only the initial delay, in milliseconds, is set, and the tracker times the dispatch from
        // it.
        spec.initialDelay = delay;
        return spec;
    }

    @Test
    public void laterScheduleReplacesEarlierAndCancelStopsIt() {
        List<String> dispatched = new ArrayList<>();
        DelayedWorkTracker tracker = new DelayedWorkTracker(new Scheduler() {
            @Override
            public void schedule(WorkSpec... specs) {
                for (WorkSpec spec : specs) dispatched.add(spec.id);
            }

            // Left empty: the test only watches what reaches schedule.
            @Override
            public void cancel(String id) {
            }

            @Override
            public boolean hasLimitedSchedulingSlots() {
                return false;
            }
        }, new DefaultRunnableScheduler());

        // Rescheduling a replaces its 1 s run with a 3 s one, and b is cancelled before it fires.
        tracker.schedule(spec("a", 1000));
        tracker.schedule(spec("a", 3000));
        tracker.schedule(spec("b", 1000));
        tracker.cancel("b");

        // At 2 s nothing has arrived, since the replaced 1 s run of a and the cancelled b never
        // fire; by 4 s the 3 s run of a has arrived exactly once.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(dispatched.isEmpty());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(Collections.singletonList("a"), dispatched);
    }
}
