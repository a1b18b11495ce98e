/*
 * The outcome of Updater.download and of each module step. Only DONE lets an update go on, and
 * only ERROR_DOWNLOAD makes the updater try the next server.
 */
package com.brarilia.mavapi;

/**
 * Results returned by {@link Updater#download()}.
 */
public enum UpdaterResult {
    DONE,
    UP_TO_DATE,
    ERROR_BAD_CONFIGURATION,
    ERROR_USER_ABORT,
    ERROR_BACKUP,
    ERROR_VALIDATION,
    ERROR_SSL_PINNING_FAILED,
    ERROR_DOWNLOAD,
    ERROR_PARSE,
    ERROR_INITIALIZATION_REQUIRED,
    ERROR_INTERNAL
}
