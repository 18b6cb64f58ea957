/*
 * Stand-in for the GalroTo Desktop host (not served by any registry): only what the plug-in calls.
 */
package com.galroto.ee.model;

/**
 * A file release of a project.
 */
public class Release {
	private String id;
	private String projectId;
	private String title;

	public String getId() {
		return id;
	}

	public String getProjectId() {
		return projectId;
	}

	public String getTitle() {
		return title;
	}
}
