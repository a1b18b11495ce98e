/*
 * Recurrence of a server task. Values below 1 are one-time scans run at once (RetrofitUtils,
 * CyderelAntivirusService); oneTimeScheduled runs once at its start time; the rest repeat.
 */
package com.cyderel.smalloffice.antivirus.EventsAntivirus;

public enum TasksRecurrences {
    oneTimeNow(0),
    oneTimeScheduled(1),
    every30Minutes(2),
    daily(3),
    weekly(4),
    monthly(5);

    private final int recurrences;

    TasksRecurrences(int recurrences) {
        this.recurrences = recurrences;
    }

    public int getRecurrences() {
        return recurrences;
    }
}
