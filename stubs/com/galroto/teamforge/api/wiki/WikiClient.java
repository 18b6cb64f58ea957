/*
 * Stand-in for the GalroTo Desktop host (not served by any registry): only what the plug-in calls.
 */
package com.galroto.teamforge.api.wiki;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.List;

/**
 * Wiki part of the TeamForge client. It keeps the pages it creates or updates and prints the id
 * and name of each page it saves.
 */
public class WikiClient {
	private List<WikiPageDO> pages = new ArrayList<WikiPageDO>();

	/**
	 * Returns the project's page of that name, or null when there is none.
	 */
	public WikiPageDO getWikiPageDataByName(String sessionId, String projectId, String name) {
		for (WikiPageDO page : pages) {
			if (page.getName().equals(name) && projectId.equals(page.projectId)) {
				return new WikiPageDO(page);
			}
		}
		return null;
	}

	public WikiPageDO createWikiPage(String projectId, String name, String text, String comment) throws RemoteException {
		if (getWikiPageDataByName(null, projectId, name) != null) {
			throw new RemoteException("Wiki page '" + name + "' already exists");
		}
		WikiPageDO page = new WikiPageDO("wiki" + (1001 + pages.size()), projectId, name);
		pages.add(page);
		saved(page, text, comment);
		return new WikiPageDO(page);
	}

	public WikiPageDO getWikiPageData(String pageId) throws RemoteException {
		return new WikiPageDO(find(pageId));
	}

	public void setWikiPageData(WikiPageDO data) throws RemoteException {
		saved(find(data.getId()), data.getWikiText(), data.versionComment);
	}

	private WikiPageDO find(String pageId) throws RemoteException {
		for (WikiPageDO page : pages) {
			if (page.getId().equals(pageId)) {
				return page;
			}
		}
		throw new RemoteException("No wiki page with id " + pageId);
	}

	private void saved(WikiPageDO page, String text, String comment) {
		page.setWikiText(text);
		page.setVersionComment(comment);
		page.version++;
		System.out.println("Saved wiki page " + page.getId() + " '" + page.getName() + "' version " + page.getVersion());
	}
}
