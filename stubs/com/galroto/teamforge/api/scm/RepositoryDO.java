/*
 * Stand-in for the GalroTo Desktop host (not served by any registry): only what the plug-in calls.
 */
package com.galroto.teamforge.api.scm;

public class RepositoryDO {
	private String id;
	private String title;
	private String path;
	private String scmAdapterName;

	public String getId() {
		return id;
	}

	public String getTitle() {
		return title;
	}

	public String getPath() {
		return path;
	}

	public String getScmAdapterName() {
		return scmAdapterName;
	}
}
