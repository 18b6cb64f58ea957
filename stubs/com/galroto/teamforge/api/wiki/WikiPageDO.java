/*
 * Stand-in for the GalroTo Desktop host (not served by any registry): only what the plug-in calls.
 */
package com.galroto.teamforge.api.wiki;

/**
 * A wiki page of a project, with the text and comment of its latest version.
 */
public class WikiPageDO {
	private String id;
	String projectId;
	private String name;
	private String wikiText;
	String versionComment;
	int version;

	WikiPageDO(String id, String projectId, String name) {
		this.id = id;
		this.projectId = projectId;
		this.name = name;
	}

	WikiPageDO(WikiPageDO page) {
		this(page.id, page.projectId, page.name);
		this.wikiText = page.wikiText;
		this.versionComment = page.versionComment;
		this.version = page.version;
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getWikiText() {
		return wikiText;
	}

	public void setWikiText(String wikiText) {
		this.wikiText = wikiText;
	}

	public void setVersionComment(String versionComment) {
		this.versionComment = versionComment;
	}

	public int getVersion() {
		return version;
	}
}
