package com.galroto.events.api.model;

/**
 * One changed path of a commit; the type is the action, such as "added" or "modified".
 */
public class PathChange extends EventObject {
    private String path;
    private String type;

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }
}
