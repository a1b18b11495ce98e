/*
 * Thrown when a downloaded or installed update file does not match the size or sha256 it is
 * listed with; Updater turns it into ERROR_VALIDATION and rolls the update back.
 */
package com.brarilia.mavapi.update;

public class FailedValidationException extends Exception {
    public FailedValidationException(String message) {
        super(message);
    }
}
