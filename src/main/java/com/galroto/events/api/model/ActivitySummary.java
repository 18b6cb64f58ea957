/*
 * Abstract base for activity records. A subclass fixes the type string through the constructor,
 * and no setter exists to change it later. The other fields are plain state: flags, source
 * identifiers, three separate timestamps, and links to other records. ActivityHelper reads
 * associatedActivitySummaryIds and matches them against the ids of other summaries to resolve
 * those links.
 */
package com.galroto.events.api.model;

import java.util.Date;

public abstract class ActivitySummary extends EventObject {
    /**
     * Set once by the subclass constructor; for example, BuildSummary passes "BuildSummary".
     */
    private String _type;
    private boolean settled;
    private String sourceId;
    private String opaqueId;
    private Date createdAt;
    /**
     * Kept apart from createdAt; no code here copies one into the other.
     */
    private Date timeCreated;
    private Date updatedAt;
    private String[] associatedCtfIds;
    /**
     * When this is null or empty, ActivityHelper.getActivityAssociations returns an empty array
     * rather than null.
     */
    private String[] associatedActivitySummaryIds;
    private String sourceAssociationKey;


    /**
     * Subclasses must call this to name their type, because getType has no other source.
     */
    public ActivitySummary(String type) {
        _type = type;
    }

    public String getType() {
        return _type;
    }

    public boolean isSettled() {
        return settled;
    }

    public void setSettled(boolean settled) {
        this.settled = settled;
    }


    public String getSourceId() {
        return sourceId;
    }

    public void setSourceId(String sourceId) {
        this.sourceId = sourceId;
    }

    public String getOpaqueId() {
        return opaqueId;
    }

    public void setOpaqueId(String opaqueId) {
        this.opaqueId = opaqueId;
    }


    public String[] getAssociatedCtfIds() {
        return associatedCtfIds;
    }

    public void setAssociatedCtfIds(String[] associatedCtfIds) {
        this.associatedCtfIds = associatedCtfIds;
    }

    public String[] getAssociatedActivitySummaryIds() {
        return associatedActivitySummaryIds;
    }

    public void setAssociatedActivitySummaryIds(String[] associatedActivitySummaryIds) {
        this.associatedActivitySummaryIds = associatedActivitySummaryIds;
    }

    public Date getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(Date createdAt) {
        this.createdAt = createdAt;
    }

    public Date getTimeCreated() {
        return timeCreated;
    }

    public void setTimeCreated(Date timeCreated) {
        this.timeCreated = timeCreated;
    }

    public Date getUpdatedAt() {
        return updatedAt;
    }

    public void setUpdatedAt(Date updatedAt) {
        this.updatedAt = updatedAt;
    }

    /**
     * @return the source association key
     */
    public String getSourceAssociationKey() {
        return sourceAssociationKey;
    }
    public void setSourceAssociationKey(String sak) {
        sourceAssociationKey = sak;
    }
}
