package com.galroto.events.api.model;

/**
 * Base of every object the reporting API returns with an id.
 */
public class EventObject {
    private String id;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }
}
