/*
 * Describes how one activity source is shown: its type, name, background color, named links,
 * schema display name and association key. Only the name and the inherited id have getters; the
 * client test reads both after finding the entry by source id.
 */
package com.galroto.events.api.model;

import java.util.Map;

/**
 * How an activity source is shown; the id is the source id it is keyed by.
 */
public class SourceDisplayData extends EventObject {
    private String type;
    private String name;
    private String backgroundColor;
    /**
     * Kept as the map passed to setLinks; entries are looked up by link name.
     */
    private Map<String, Link> links;
    private String schemaDisplayName;
    private String sourceAssociationKey;

    public void setType(String type) {
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setBackgroundColor(String backgroundColor) {
        this.backgroundColor = backgroundColor;
    }

    public void setLinks(Map<String, Link> links) {
        this.links = links;
    }

    public void setSchemaDisplayName(String schemaDisplayName) {
        this.schemaDisplayName = schemaDisplayName;
    }

    public void setSourceAssociationKey(String sourceAssociationKey) {
        this.sourceAssociationKey = sourceAssociationKey;
    }
}
