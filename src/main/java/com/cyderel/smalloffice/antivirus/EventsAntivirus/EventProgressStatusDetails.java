/*
 * Details of a scan task's progress event: the malware found, how many files were scanned, how
 * many infections were found and remain, and when the scan started (UTC, no zone suffix).
 */
package com.cyderel.smalloffice.antivirus.EventsAntivirus;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class EventProgressStatusDetails {
    /**
     * Gson uses this no-argument constructor when reading JSON, so the field defaults below hold
     * for any key the input lacks.
     */
    public EventProgressStatusDetails() {
    }

    /**
     * Starts as an empty list, not null, so callers can add to the list getMalware returns, and it
     * serializes as an empty array.
     */
    @Expose
    @SerializedName("malware")
    public ArrayList<EventAVMalware> malware = new ArrayList<>();

    @Expose
    @SerializedName("filesScanned")
    public int filesScanned = 0;

    @Expose
    @SerializedName("foundInfections")
    public int foundInfections = 0;

    /**
     * The JSON key is this exact spelling, so changing the SerializedName changes the key in the
     * payload.
     */
    @Expose
    @SerializedName("remaningInfections")
    public int remaningInfections = 0;

    /**
     * Empty until set, so an empty string is written rather than no key.
     */
    @Expose
    @SerializedName("scanStarted")
    public String scanStarted = "";

    public int getFilesScanned() {
        return filesScanned;
    }

    public int getFoundInfections() {
        return foundInfections;
    }

    public ArrayList<EventAVMalware> getMalware() {
        return malware;
    }

    public int getRemaningInfections() {
        return remaningInfections;
    }

    public String getScanStarted() {
        return scanStarted;
    }

    public void setFilesScanned(int filesScanned) {
        this.filesScanned = filesScanned;
    }

    public void setFoundInfections(int foundInfections) {
        this.foundInfections = foundInfections;
    }

    /**
     * Replaces the list outright; a list taken earlier from getMalware is then no longer the one
     * serialized.
     */
    public void setMalware(ArrayList<EventAVMalware> malware) {
        this.malware = malware;
    }

    public void setRemaningInfections(int remaningInfections) {
        this.remaningInfections = remaningInfections;
    }

    public void setScanStarted(String scanStarted) {
        this.scanStarted = scanStarted;
    }
}
