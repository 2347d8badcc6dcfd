/*
 * Checks that WorkConstraintsTracker follows a requires-charging constraint as Robolectric battery
 * broadcasts arrive. The callback copies the reported ids into the met and notMet lists. The test
 * asserts on those lists and on areConstraintsMet after each state change. Each later broadcast is
 * delivered by idling the main looper before anything is checked.
 */
package work.constraints;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Looper;

import androidx.work.Constraints;
import androidx.work.impl.constraints.WorkConstraintsCallback;
import androidx.work.impl.model.WorkSpec;
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class WorkConstraintsTrackerTest {

    @Test
    public void chargingWorkIsConstrainedUntilTheBatteryCharges() {
        Context context = RuntimeEnvironment.getApplication();
        // A sticky broadcast stays available to receivers registered later, so the tracker sees a
        // discharging battery even though it is created after this line.
        context.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_DISCHARGING));
        List<String> met = new ArrayList<>();
        List<String> notMet = new ArrayList<>();
        WorkConstraintsTracker tracker = new WorkConstraintsTracker(context,
                new WorkManagerTaskExecutor(Runnable::run), new WorkConstraintsCallback() {
                    @Override
                    public void onAllConstraintsMet(List<String> ids) {
                        met.addAll(ids);
                    }

                    @Override
                    public void onAllConstraintsNotMet(List<String> ids) {
                        notMet.addAll(ids);
                    }
                });
        WorkSpec spec = new WorkSpec("spec", "Worker");
        spec.constraints = new Constraints.Builder().setRequiresCharging(true).build();

        // The spec is expected to be checked as soon as it is handed over, so it is reported as
        // not met before any charging broadcast.
        tracker.replaceWorkSpecs(Collections.singletonList(spec));
        assertFalse(tracker.areConstraintsMet("spec"));
        assertEquals(Collections.singletonList("spec"), notMet);

        context.sendBroadcast(new Intent(BatteryManager.ACTION_CHARGING));
        // Robolectric queues broadcast delivery on the main looper, so without idling it the
        // receivers would not run and the old state would be read.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(tracker.areConstraintsMet("spec"));
        // The list must hold "spec" exactly once, so each change of state is reported once and not
        // repeated.
        assertEquals(Collections.singletonList("spec"), met);

        context.sendBroadcast(new Intent(BatteryManager.ACTION_DISCHARGING));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(tracker.areConstraintsMet("spec"));
        tracker.reset();
        // After reset the spec is expected to count as met, even though the last broadcast said
        // the battery is discharging.
        assertTrue(tracker.areConstraintsMet("spec"));
    }
}
