/*
 * Counts of failed, ignored and passed tests for one build, plus the URL of the full report, with
 * a getter and setter for each. A count reads 0 until it is set, as with any Java int field.
 */
package com.galroto.events.api.model;

public class TestResults {
    private int failedCount;
    private int ignoredCount;
    private int passedCount;
    private String url;

    public int getFailedCount() {
        return failedCount;
    }

    public void setFailedCount(int failedCount) {
        this.failedCount = failedCount;
    }

    public int getIgnoredCount() {
        return ignoredCount;
    }

    public void setIgnoredCount(int ignoredCount) {
        this.ignoredCount = ignoredCount;
    }

    public int getPassedCount() {
        return passedCount;
    }

    public void setPassedCount(int passedCount) {
        this.passedCount = passedCount;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
