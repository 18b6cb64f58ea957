/*
 * Holds one commit activity: its author, message, revision number, changed paths and the linked
 * item, each filled by a setter and read by a getter. The constructor fixes the type name that
 * getType reports.
 */
package com.galroto.events.api.model;

public class CommitSummary extends ActivitySummary {
    private CtfItem ctfItem;
    private String createdBy;
    private String message;
    /**
     * The setter stores the array reference itself, so later changes to that array show here too.
     */
    private PathChange[] pathChanges;
    private String revisionNumber;

    public CommitSummary() {
        // Passes the literal type name up; the client test asserts getType returns
        // "CommitSummary".
        super("CommitSummary");
    }

    public CtfItem getCtfItem() {
        return ctfItem;
    }

    public void setCtfItem(CtfItem ctfItem) {
        this.ctfItem = ctfItem;
    }

    public String getCreatedBy() {
        return createdBy;
    }

    public void setCreatedBy(String createdBy) {
        this.createdBy = createdBy;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public PathChange[] getPathChanges() {
        return pathChanges;
    }

    public void setPathChanges(PathChange[] pathChanges) {
        this.pathChanges = pathChanges;
    }

    public String getRevisionNumber() {
        return revisionNumber;
    }

    public void setRevisionNumber(String revisionNumber) {
        this.revisionNumber = revisionNumber;
    }
}
