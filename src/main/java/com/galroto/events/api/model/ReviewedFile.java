/*
 * Record of a file under review, with its path, repository URL and revision. The fields have no
 * access modifier, so code in the same package can read and write them directly.
 */
package com.galroto.events.api.model;

public class ReviewedFile extends EventObject {
    String file;
    String repositoryUrl;
    String revision;

    public String getFile() {
        return file;
    }

    public void setFile(String file) {
        this.file = file;
    }

    public String getRepositoryUrl() {
        return repositoryUrl;
    }

    public void setRepositoryUrl(String repositoryUrl) {
        this.repositoryUrl = repositoryUrl;
    }

    public String getRevision() {
        return revision;
    }

    public void setRevision(String revision) {
        this.revision = revision;
    }
}
