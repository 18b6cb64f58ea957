package com.galroto.events.api.model;

/**
 * Status of a build or review: a type such as "SUCCESS" or "FAILURE", and a display name.
 */
public class ActivityStatus {
    private String type;
    private String name;

    public ActivityStatus(String type, String name) {
        this.type = type;
        this.name = name;
    }

    public String getType() {
        return type;
    }
}
