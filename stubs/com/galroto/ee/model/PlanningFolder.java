/*
 * Stand-in for the GalroTo Desktop host (not served by any registry): only what the plug-in calls.
 */
package com.galroto.ee.model;

/**
 * A planning folder of a project; a folder without a parent folder sits at the project's top.
 */
public class PlanningFolder {
	private String id;
	private String projectId;
	private String parentFolderId;
	private String title;

	public String getId() {
		return id;
	}

	public String getProjectId() {
		return projectId;
	}

	public String getParentFolderId() {
		return parentFolderId;
	}

	public String getTitle() {
		return title;
	}

	public String toString() {
		return title;
	}
}
