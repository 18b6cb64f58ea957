/*
 * Holds one page of activity data: the summaries as a flat array, the same kind of summaries
 * grouped under keys of any type, display data and work item URLs looked up by string key, and a
 * count. Each setter stores the reference it is given, and the count is set on its own, so nothing
 * here ties it to the length of items.
 */
package com.galroto.events.api.model;

import java.util.Map;

public class Activities {

    private ActivitySummary[] items;
    /**
     * Keys are typed as Object, so lookups must use the same key objects that the grouping code
     * put in.
     */
    private Map<Object, ActivitySummary[]> groupedItems;
    private Map<String, SourceDisplayData> sourceDisplayData;
    private Map<String, String> workItemUrls;
    private int count;

    public Map<Object, ActivitySummary[]> getGroupedItems() {
        return groupedItems;
    }

    public void setGroupedItems(Map<Object, ActivitySummary[]> items) {
        this.groupedItems = items;
    }

    public ActivitySummary[] getItems() {
        return items;
    }

    public void setItems(ActivitySummary[] items) {
        this.items = items;
    }

    public Map<String, SourceDisplayData> getSourceDisplayData() {
        return sourceDisplayData;
    }

    public void setSourceDisplayData(Map<String, SourceDisplayData> sourceDisplayData) {
        this.sourceDisplayData = sourceDisplayData;
    }

    public Map<String, String> getWorkItemUrls() {
        return workItemUrls;
    }

    public void setWorkItemUrls(Map<String, String> workItemUrls) {
        this.workItemUrls = workItemUrls;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

}
