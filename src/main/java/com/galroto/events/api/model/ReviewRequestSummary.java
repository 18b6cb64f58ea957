/*
 * Holds one review-request activity, filled by setters: creator, link, remote id, summary,
 * reviewed files and status. The reviewed files and the status have setters but no getters in this
 * class.
 */
package com.galroto.events.api.model;

public class ReviewRequestSummary extends ActivitySummary {
    private String createdBy;
    private String link;
    private String remoteId;
    /**
     * The setter stores the array reference itself, so changes to that array later show here too.
     */
    private ReviewedFile[] reviewedFiles;
    private ActivityStatus status;
    private String summary;

    public ReviewRequestSummary() {
        // Passes the literal type name to the base constructor, so every instance carries it.
        super("ReviewRequestSummary");
    }

    public String getCreatedBy() {
        return createdBy;
    }

    public void setCreatedBy(String createdBy) {
        this.createdBy = createdBy;
    }

    public String getLink() {
        return link;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public String getRemoteId() {
        return remoteId;
    }

    public void setRemoteId(String remoteId) {
        this.remoteId = remoteId;
    }

    public void setReviewedFiles(ReviewedFile[] reviewedFiles) {
        this.reviewedFiles = reviewedFiles;
    }

    public void setStatus(ActivityStatus status) {
        this.status = status;
    }

    public String getSummary() {
        return summary;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }
}
