/*
 * Serializes activities on one device: a caller waits until no activity is running, claims the
 * device, runs its task and then releases it. The flag is atomic so isBusy can read it without the
 * lock. The lock guards every change to the flag and to lastActivity, and the condition wakes
 * waiting threads when the flag clears. Waiting and claiming happen in separate lock sections, so
 * another thread can claim the device in between; doWhenReady loops until its own claim succeeds.
 */
package se.telsatia.breeze.hardware.samplemover;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.Supplier;

import se.telsatia.map.common.error.Logg;

public class Busy {

    private final AtomicBoolean busy = new AtomicBoolean(false);
    private final ReentrantLock waitLock = new ReentrantLock();
    private final Condition notBusyCondition = waitLock.newCondition();

    /**
     * Recorded only so that a timeout message can name the activity that held the device.
     */
    private String lastActivity = null;

    public boolean isBusy() {
        return busy.get();
    }

    /**
     * Returns false when another thread already holds the flag, so the caller must go back to
     * waiting.
     */
    private boolean setBusy(String activity) {
        waitLock.lock();
        try {
            if (!busy.compareAndSet(false, true)) {
                return false;
            }
            lastActivity = activity;
            return true;
        } finally {
            waitLock.unlock();
        }
    }

    /**
     * Clears the flag no matter which thread set it. RemoteMotor.stopMotorLocally calls this
     * directly, outside doWhenReady.
     */
    public void setNotBusy() {
        waitLock.lock();
        try {
            busy.set(false);
            notBusyCondition.signalAll();
        } finally {
            waitLock.unlock();
        }
    }

    private void waitReady(String activity) {
        waitLock.lock();
        boolean interrupted = false;
        try {
            while (busy.get()) {
                try {
                    // Each await gets a fresh 30 seconds, so a wake-up while still busy restarts
                    // the limit. Only a 30-second stretch with no signal throws.
                    if (!notBusyCondition.await(30, TimeUnit.SECONDS)) {
                        throw new RuntimeException("Timeout waiting for last activity: " + lastActivity + ", current activity: " + activity);
                    }
                } catch (InterruptedException e) {
                    Logg.debug("Interrupted while waiting for device to be ready: " + e.getMessage() + " - " + activity + " - " + lastActivity);
                    // The interrupt flag is restored once waiting ends, so an interrupt does
                    // not by itself end the wait.
                    interrupted = true;
                }
            }
        } finally {
            waitLock.unlock();
            if (interrupted) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /**
     * Blocks until the device is claimed, runs r, and releases the device even if r throws.
     */
    public void doWhenReady(String activity, Runnable r) {
        do {
            waitReady(activity);
        } while (!setBusy(activity));
        try {
            r.run();
        } finally {
            setNotBusy();
        }
    }

    /**
     * Same as the Runnable form, but returns the supplier's result.
     */
    public <T> T doWhenReady(String activity, Supplier<T> r) {
        do {
            waitReady(activity);
        } while (!setBusy(activity));
        try {
            return r.get();
        } finally {
            setNotBusy();
        }
    }

}
