/*
 * Stand-in for the GalroTo Desktop host (not served by any registry): only what the plug-in calls.
 */
package com.galroto.ee.model;

/**
 * A saved tracker query of a project: it selects the artifacts of one tracker.
 */
public class Query {
	private String id;
	private String projectId;
	private String trackerId;
	private String title;

	public String getProjectId() {
		return projectId;
	}

	public String getTrackerId() {
		return trackerId;
	}

	public String getTitle() {
		return title;
	}
}
