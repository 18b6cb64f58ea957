/*
 * Stand-in for the GalroTo Desktop host (not served by any registry): only what the plug-in calls.
 */
package com.galroto.ee.model;

import java.util.Date;

/**
 * A tracker artifact, with the planning folder and the releases it is planned in.
 */
public class Artifact {
	private String id;
	private String trackerId;
	private String trackerTitle;
	private String title;
	private int priority;
	private String status;
	private String teamId;
	private String teamTitle;
	private Date closed;
	private String planningFolderId;
	private String reportedReleaseId;
	private String resolvedReleaseId;

	public String getId() {
		return id;
	}

	public String getTrackerId() {
		return trackerId;
	}

	public String getTrackerTitle() {
		return trackerTitle;
	}

	public String getTitle() {
		return title;
	}

	public int getPriority() {
		return priority;
	}

	public String getStatus() {
		return status;
	}

	public String getTeamId() {
		return teamId;
	}

	public String getTeamTitle() {
		return teamTitle;
	}

	public Date getClosed() {
		return closed;
	}

	public String getPlanningFolderId() {
		return planningFolderId;
	}

	public String getReportedReleaseId() {
		return reportedReleaseId;
	}

	public String getResolvedReleaseId() {
		return resolvedReleaseId;
	}
}
