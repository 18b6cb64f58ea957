package com.galroto.events.api.model;

/**
 * A named link of a source's display data.
 */
public class Link {
    private String href;
    private String type;

    public void setHref(String href) {
        this.href = href;
    }

    public void setType(String type) {
        this.type = type;
    }
}
