/*
 * Stand-in for the GalroTo Desktop host (not served by any registry): only what the plug-in calls.
 */
package com.galroto.teamforge.api.pluggable;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.List;

/**
 * Integrated application part of the TeamForge client.
 */
public class IntegratedAppClient {

	private PluggableComponentRow[] apps;
	private LinkPluggableComponentRow[] links;

	public IntegratedAppClient(PluggableComponentRow[] apps, LinkPluggableComponentRow[] links) {
		this.apps = apps;
		this.links = links;
	}

	public PluggableComponentList listPluggableComponents() {
		return new PluggableComponentList(apps);
	}

	/**
	 * Returns the id of the application registered with this base URL.
	 */
	public String getPlugIdByBaseUrl(String baseUrl) throws RemoteException {
		for (PluggableComponentRow app : apps) {
			if (app.getBaseurl().equals(baseUrl)) {
				return app.getId();
			}
		}
		throw new RemoteException("No integrated application at " + baseUrl);
	}

	/**
	 * Returns the project's application links.
	 */
	public LinkPluggableComponentRow[] getProjectLinks(String projectId) {
		List<LinkPluggableComponentRow> result = new ArrayList<LinkPluggableComponentRow>();
		for (LinkPluggableComponentRow link : links) {
			if (link.getProjectId().equals(projectId)) {
				result.add(link);
			}
		}
		return result.toArray(new LinkPluggableComponentRow[result.size()]);
	}
}
