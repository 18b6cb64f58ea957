/*
 * Holds one custom activity: creator, description, a remote id and a link with URL and label. Only
 * the remote id and the link URL have getters; the others can only be set.
 */
package com.galroto.events.api.model;

public class CustomSummary extends ActivitySummary {
    private String createdBy;
    private String description;
    private String remoteId;
    private String linkToURL;
    private String linkToLabel;

    public CustomSummary() {
        // Fixes the type name that this summary reports.
        super("CustomSummary");
    }

    public void setCreatedBy(String createdBy) {
        this.createdBy = createdBy;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getRemoteId() {
        return remoteId;
    }

    public void setRemoteId(String remoteId) {
        this.remoteId = remoteId;
    }

    public String getLinkToURL() {
        return linkToURL;
    }

    public void setLinkToURL(String linkToURL) {
        this.linkToURL = linkToURL;
    }

    public void setLinkToLabel(String linkToLabel) {
        this.linkToLabel = linkToLabel;
    }
}
