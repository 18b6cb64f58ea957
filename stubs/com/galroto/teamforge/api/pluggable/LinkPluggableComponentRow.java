/*
 * Stand-in for the GalroTo Desktop host (not served by any registry): only what the plug-in calls.
 */
package com.galroto.teamforge.api.pluggable;

/**
 * The link of one integrated application into one project.
 */
public class LinkPluggableComponentRow {
	private String projectId;
	private String integratedAppId;
	private String projIntegratedAppId;

	public String getProjectId() {
		return projectId;
	}

	public String getIntegratedAppId() {
		return integratedAppId;
	}

	public String getProjIntegratedAppId() {
		return projIntegratedAppId;
	}
}
