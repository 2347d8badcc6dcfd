package work.constraints;

import android.content.Context;

import androidx.work.impl.constraints.controllers.BatteryChargingController;
import androidx.work.impl.constraints.controllers.BatteryNotLowController;
import androidx.work.impl.constraints.controllers.ConstraintController;
import androidx.work.impl.constraints.controllers.NetworkMeteredController;
import androidx.work.impl.constraints.controllers.NetworkNotRoamingController;
import androidx.work.impl.constraints.controllers.NetworkConnectedController;
import androidx.work.impl.constraints.controllers.NetworkUnmeteredController;
import androidx.work.impl.constraints.controllers.StorageNotLowController;

import androidx.work.impl.constraints.WorkConstraintsCallback;
import androidx.work.impl.utils.taskexecutor.TaskExecutor;

import java.util.ArrayList;
import java.util.List;

import androidx.work.impl.model.WorkSpec;
import androidx.work.Logger;

/**
 * Reports whether all the {@link ConstraintController}s allow a piece of work to run.
 */
public class WorkConstraintsTracker implements ConstraintController.OnConstraintUpdatedCallback {

    private static final String TAG = Logger.tagWithPrefix("WorkConstraintsTracker");

    private final WorkConstraintsCallback callback;
    private final ConstraintController<?>[] controllers;
    private final Object lock;

    public WorkConstraintsTracker(Context context, TaskExecutor taskExecutor, WorkConstraintsCallback callback) {
        Context appContext = context.getApplicationContext();
        this.callback = callback;
        // areConstraintsMet walks this array in order and stops at the first controller that
        // constrains the work, so only that controller is logged.
        this.controllers = new ConstraintController[]{
            new BatteryNotLowController(appContext, taskExecutor),
            new BatteryChargingController(appContext, taskExecutor),
            new NetworkConnectedController(appContext, taskExecutor),
            new StorageNotLowController(appContext, taskExecutor),
            new NetworkNotRoamingController(appContext, taskExecutor),
            new NetworkMeteredController(appContext, taskExecutor),
            new NetworkUnmeteredController(appContext, taskExecutor)
        };
        this.lock = new Object();
    }

    /**
     * Callback when all the constraints are met.
     *
     * @param workSpecIds The {@link WorkSpec} ids that are now unconstrained.
     */
    @Override
    public void onConstraintMet(List<String> workSpecIds) {
        // One controller reporting "met" says nothing about the others, so each id is checked
        // again against every controller. Only ids that pass all of them are forwarded, and the
        // forwarded list may be empty.
        synchronized (lock) {
            List<String> unconstrainedIds = new ArrayList<>();
            for (String id : workSpecIds) {
                if (areConstraintsMet(id)) {
                    Logger.get().debug(TAG, String.format("Constraints met for %s", id));
                    unconstrainedIds.add(id);
                }
            }
            // With a null callback every event is dropped, though the checks and logging still
            // run.
            if (callback != null) {
                callback.onAllConstraintsMet(unconstrainedIds);
            }
        }
    }

    /**
     * Callback when all the constraints are not met.
     *
     * @param workSpecIds The {@link WorkSpec} ids that are now constrained.
     */
    @Override
    public void onConstraintNotMet(List<String> workSpecIds) {
        synchronized (lock) {
            if (callback != null) {
                callback.onAllConstraintsNotMet(workSpecIds);
            }
        }
    }

    /**
     * @param workSpecId The {@link WorkSpec} id to check.
     * @return {@code true} if all constraints for that worker are met.
     */
    public boolean areConstraintsMet(String workSpecId) {
        synchronized (lock) {
            for (ConstraintController<?> controller : controllers) {
                // The first controller that constrains the id ends the check; later controllers
                // are not consulted.
                if (controller.isWorkSpecConstrained(workSpecId)) {
                    Logger.get().debug(
                        TAG,
                        String.format("Work %s constrained by %s",
                            workSpecId, controller.getClass().getSimpleName()));
                    return false;
                }
            }
            return true;
        }
    }

    /**
     * Replaces the currently tracked set of WorkSpecs with a new set.
     *
     * @param workSpecs A collection of new {@link WorkSpec}s to track
     */
    public void replaceWorkSpecs(Iterable<WorkSpec> workSpecs) {
        synchronized (lock) {
            // Listeners are detached before any replace, so nothing reaches this tracker while
            // some controllers still hold the old set and others the new one.
            for (ConstraintController<?> controller : controllers) {
                controller.setCallback(null);
            }
            for (ConstraintController<?> controller : controllers) {
                controller.replace(workSpecs);
            }
            for (ConstraintController<?> controller : controllers) {
                // Reattached only after every controller holds the new set.
                controller.setCallback(this);
            }
        }
    }

    /**
     * Resets every tracked {@link ConstraintController}.
     */
    public void reset() {
        synchronized (lock) {
            for (ConstraintController<?> controller : controllers) {
                controller.reset();
            }
        }
    }
}
