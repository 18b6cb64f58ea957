/*
 * Stand-in for the GalroTo Desktop host (not served by any registry): only what the plug-in calls.
 */
package com.galroto.teamforge.api.main;

/**
 * An association between two TeamForge objects, from its origin to its target.
 */
public class AssociationRow {
	private String originId;
	private String targetId;
	private String targetTitle;
	private String description;

	public String getOriginId() {
		return originId;
	}

	public String getTargetId() {
		return targetId;
	}

	public String getTargetTitle() {
		return targetTitle;
	}

	public String getDescription() {
		return description;
	}
}
