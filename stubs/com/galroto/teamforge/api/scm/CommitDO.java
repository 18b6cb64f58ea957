/*
 * Stand-in for the GalroTo Desktop host (not served by any registry): only what the plug-in calls.
 */
package com.galroto.teamforge.api.scm;

/**
 * A TeamForge commit; its folder is the repository it was made in.
 */
public class CommitDO {
	private String id;
	private String folderId;

	public String getId() {
		return id;
	}

	public String getFolderId() {
		return folderId;
	}
}
