/*
 * Holds an updater's phase as a small state machine shared between the code that runs an update
 * and the code that cancels it, and the methods read and write status only under this object's
 * monitor. The update side advances with trySetStatus, which refuses once a stop is recorded, and
 * can poll isStopped. The cancelling side calls stop, whose answer depends on the current phase.
 * reset returns to STARTING and is the only method that leaves STOP or WAITING_TO_STOP.
 */
package com.brarilia.mavapi;

/**
 * Tracks the status of the Updater so that the update can be stopped.
 */
public class UpdaterStatus {
    /**
     * When trying to {@code UpdaterStatus.stop()}, abort response can be one of these.
     */
    public enum AbortResponse {
        /**
         * Indicates that the {@code UpdaterStatus.stop()} method could not stop the update in its current state.
         */
        ABORT_FAILED,

        /**
         * Indicates that the {@code UpdaterStatus.stop()} method requested the stop,
         * which takes effect once the update reaches a point where it can stop.
         */
        ABORT_IN_PROGRESS,

        /**
         * Indicates that the {@link UpdaterStatus#stop} method has been executed successfully.
         */
        ABORT_SUCCESSFULLY
    }

    /**
     * Indicates the current update steps so that the caller can cancel the update if necessary.
     */
    public enum STATUS {
        /**
         * Initial state before/at initialization
         */
        STARTING,

        /**
         * Checking for files to download
         */
        CHECKING,

        /**
         * Downloading files
         */
        DOWNLOADING,

        /**
         * Execution stopped
         */
        STOP,

        /**
         * Waiting to abort execution
         */
        WAITING_TO_STOP,

        /**
         * Updater is done
         */
        DONE
    }

    /**
     * The methods below read and write this only while holding this object's lock.
     */
    public STATUS status;
    public UpdaterStatus() {
        status = STATUS.STARTING;
    }

    public boolean isStopped() {
        synchronized (this) {
            return status == STATUS.STOP || status == STATUS.WAITING_TO_STOP;
        }
    }

    public void reset() {
        synchronized (this) {
            status = STATUS.STARTING;
        }
    }

    public AbortResponse stop() {
        synchronized (this) {
            AbortResponse abortResponse = AbortResponse.ABORT_FAILED;

            // In STARTING or CHECKING a stop is only recorded as pending, while DOWNLOADING
            // switches straight to STOP. In STOP, WAITING_TO_STOP or DONE nothing changes and
            // ABORT_FAILED is returned. For example, a second stop() during CHECKING fails because
            // the first one already moved the status to WAITING_TO_STOP.
            switch (status) {
                case STARTING:
                case CHECKING:
                    status = STATUS.WAITING_TO_STOP;
                    abortResponse = AbortResponse.ABORT_IN_PROGRESS;
                    break;
                case DOWNLOADING:
                    status = STATUS.STOP;
                    abortResponse = AbortResponse.ABORT_SUCCESSFULLY;
                    break;
                default:
                    break;
            }

            return abortResponse;
        }
    }

    public boolean trySetStatus(STATUS requestedStatus) {
        boolean successfullySet = false;

        synchronized (this) {
            // Once a stop is recorded, every requested status, even DONE, is rejected, so an
            // updater cannot overwrite a cancel. Any other transition, including back to STARTING,
            // is accepted.
            if (status == STATUS.STOP || status == STATUS.WAITING_TO_STOP) {
                successfullySet = false;
            } else {
                status = requestedStatus;
                successfullySet = true;
            }
        }

        return successfullySet;
    }
}
