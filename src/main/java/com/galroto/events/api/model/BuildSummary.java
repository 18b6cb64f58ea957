/*
 * Build activity that adds a status, a build URL, a remote identifier, a duration and test results
 * to the fields shared by all activity records. Its constructor fixes the type string to
 * "BuildSummary".
 */
package com.galroto.events.api.model;

public class BuildSummary extends ActivitySummary {
    private ActivityStatus status;
    private String buildUrl;
    private String remoteId;
    /**
     * A plain int with no range check, so negative values are stored as given.
     */
    private int duration;
    private TestResults testResults;

    /**
     * The literal passed here is what getType returns for every build.
     */
    public BuildSummary() {
        super("BuildSummary");
    }

    public ActivityStatus getStatus() {
        return status;
    }

    public void setStatus(ActivityStatus status) {
        this.status = status;
    }

    public String getBuildUrl() {
        return buildUrl;
    }

    public void setBuildUrl(String buildUrl) {
        this.buildUrl = buildUrl;
    }

    public String getRemoteId() {
        return remoteId;
    }

    public void setRemoteId(String remoteId) {
        this.remoteId = remoteId;
    }

    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public TestResults getTestResults() {
        return testResults;
    }

    public void setTestResults(TestResults testResults) {
        this.testResults = testResults;
    }
}
