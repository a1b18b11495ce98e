// Stand-in for com.firebase.jobdispatcher.JobParameters (Firebase JobDispatcher, not served):
// what a running job is told about itself, here just its tag.
package com.firebase.jobdispatcher;

public class JobParameters {
    private final String tag;

    JobParameters(String tag) {
        this.tag = tag;
    }

    public String getTag() {
        return tag;
    }
}
