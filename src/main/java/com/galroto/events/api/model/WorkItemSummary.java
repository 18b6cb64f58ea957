/*
 * Holds one work-item activity: assignment, closed and deleted flags, creator, creation time,
 * description, pipeline, priority, remote id, remote status and summary. Unlike the other
 * summaries shown, it takes its type name from the caller. Only the description, remote id, remote
 * status and summary have getters.
 */
package com.galroto.events.api.model;

import java.util.Date;

public class WorkItemSummary extends ActivitySummary {
    private String assignedTo;
    /**
     * Both flags are false until set.
     */
    private boolean closed;
    private String createdBy;
    /**
     * Stores the Date object it is given, so a caller that later mutates that Date also changes
     * this summary.
     */
    private Date creationTime;
    private boolean deleted;
    private String description;
    private String pipelineId;
    /**
     * Reads 0 until setPriority is called.
     */
    private int priority;
    private String remoteId;
    private String remoteStatusId;
    private String summary;

    public WorkItemSummary(String type) {
        // The client passes the "_type" it read, "WorkItemSummary".
        super(type);
    }

    public void setAssignedTo(String assignedTo) {
        this.assignedTo = assignedTo;
    }

    public void setClosed(boolean closed) {
        this.closed = closed;
    }

    public void setCreatedBy(String createdBy) {
        this.createdBy = createdBy;
    }

    public void setCreationTime(Date creationTime) {
        this.creationTime = creationTime;
    }

    public void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setPipelineId(String pipelineId) {
        this.pipelineId = pipelineId;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public String getRemoteId() {
        return remoteId;
    }

    public void setRemoteId(String remoteId) {
        this.remoteId = remoteId;
    }

    public String getRemoteStatusId() {
        return remoteStatusId;
    }

    public void setRemoteStatusId(String remoteStatusId) {
        this.remoteStatusId = remoteStatusId;
    }

    public String getSummary() {
        return summary;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }
}
