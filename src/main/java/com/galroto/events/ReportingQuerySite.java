/*
 * A saved reporting query in the site tree, holding description text, query string, optional
 * project id and server URL, and the preferences node it lives in. storeQuery writes these into a
 * child of the server site's queries node and flushes; discard removes that node again; EventsSite
 * reads the nodes back to rebuild queries. Equality compares parent text, project id, server URL
 * and description, which is how EventsSite.getQuery finds the stored copy. The API client is
 * reached by walking up the parents to the nearest EventsSite.
 */
package com.galroto.events;

import com.galroto.desktop.IGalroToSite;
import com.galroto.desktop.views.GalroToSiteView;
import com.galroto.ee.AbstractSourceForgeSite;
import com.galroto.ee.SourceForgeSite;
import com.galroto.events.actions.DeleteQueryAction;
import com.galroto.events.actions.EditQueryAction;
import com.galroto.events.api.EventsClient;

import org.eclipse.jface.viewers.StructuredViewer;
import org.eclipse.swt.graphics.Image;
import org.eclipse.ui.IActionDelegate;
import org.osgi.service.prefs.BackingStoreException;
import org.osgi.service.prefs.Preferences;

/**
 * Represents a reporting query stored in the preferences
 * 
 */

public class ReportingQuerySite extends AbstractSourceForgeSite {

	/**
	 * Node under the server site's preferences holding one child node per query.
	 */
	public static final String PREF_EVENTS_QUERIES_NODE = "eventsQueries";
	public static final String NODE_DESCRIPTION = "description";
	public static final String NODE_PROJECT_ID = "projectId";
	public static final String NODE_SERVER_URL = "serverUrl";
	public static final String NODE_QUERY_STRING = "queryString";

	private String queryString;
	private String projectId;
	private String serverUrl;
	/**
	 * Null until storeQuery or EventsSite.getAllQueries sets it; discard removes nothing without
	 * it.
	 */
	private Preferences node;

	/**
	 * Writes the query to the preference store, or overwrites it if it already
	 * exists.
	 * 
	 * @param querySite
	 *            - the query to store
	 * @param queryContainer
	 *            - the query's container
	 */
	public static Preferences storeQuery(ReportingQuerySite querySite,
			IQueryContainer queryContainer) {
		SourceForgeSite tfSite = querySite.getSourceForgeSite();
		Preferences queriesNode = tfSite
				.getPreferences(PREF_EVENTS_QUERIES_NODE);
		// Slashes are swapped out because "/" separates preference path segments; text "a/b",
		// project id "p1" and parent text "Proj" give "a%slash%bp1Proj", and a null project id
		// becomes "null" in the name.
		Preferences sitePrefs = queriesNode.node(querySite.getText()
				.replaceAll("/", "%slash%")
				+ querySite.getProjectId() + querySite.getParent().getText());
		sitePrefs.put(NODE_DESCRIPTION, querySite.getText());
		sitePrefs.put(NODE_PROJECT_ID, querySite.getProjectId());
		sitePrefs.put(NODE_QUERY_STRING, querySite.getQueryString());
		// The server URL is only written when set.
		if (querySite.getServerUrl() != null) {
			sitePrefs.put(NODE_SERVER_URL, querySite.getServerUrl());
		}
		try {
			// The whole queries node is flushed so the new child persists; on failure the error is
			// reported and the node is still returned and attached.
			tfSite.getPreferences(PREF_EVENTS_QUERIES_NODE).flush();
		} catch (BackingStoreException e) {
			com.galroto.desktop.Activator.handleError(e);
		}
		// Keeping the node lets discard remove it later.
		querySite.setNode(sitePrefs);
		return sitePrefs;
	}

	public ReportingQuerySite(String text, String queryString) {
		setText(text);
		this.queryString = queryString;
	}

	public void setQueryString(String queryString) {
		this.queryString = queryString;
	}

	public String getQueryString() {
		return queryString;
	}

	public String getProjectId() {
		return projectId;
	}

	public void setProjectId(String projectId) {
		this.projectId = projectId;
	}

	public String getServerUrl() {
		return serverUrl;
	}

	public void setServerUrl(String serverUrl) {
		this.serverUrl = serverUrl;
	}

	public void setText(String text) {
		this.text = text;
	}

	public Image getImage() {
		return com.galroto.ee.Activator.getDefault().getImageRegistry()
				.get("query.gif");
	}

	public EventsClient getApiClient() {
		// Null when there is no EventsSite ancestor, such as while the query is still parented to
		// the server site.
		EventsSite rootOrcSite = getOrchestrateSite();
		return rootOrcSite == null ? null : rootOrcSite.getApiClient();
	}

	public EventsSite getOrchestrateSite() {
		IGalroToSite parent = this.getParent();
		while (parent != null) {
			if (parent instanceof EventsSite) {
				return (EventsSite) parent;
			}
			parent = parent.getParent();
		}
		return null;
	}

	public void setNode(Preferences node) {
		this.node = node;
	}

	public Preferences getNode() {
		return node;
	}

	@Override
	public IActionDelegate getDeleteAction() {
		DeleteQueryAction deleteAction = new DeleteQueryAction();
		// The action works on the site view's current selection, not on this object directly.
		deleteAction.selectionChanged(null, GalroToSiteView.getView()
				.getSelection());
		return deleteAction;
	}

	@Override
	public boolean discard() {
		boolean nodeRemoved = false;
		// The queries node is fetched so it can be flushed after the child is removed.
		Preferences queryPreferences = getSourceForgeSite().getPreferences(
				PREF_EVENTS_QUERIES_NODE);
		if (node != null) {
			try {
				// Returns true only when removal and flush both succeed.
				node.removeNode();
				queryPreferences.flush();
				nodeRemoved = true;
			} catch (BackingStoreException e) {
				com.galroto.desktop.Activator.handleError(e);
			}
		}

		return nodeRemoved;
	}

	public void doubleClick(StructuredViewer viewer) {
		EditQueryAction editAction = new EditQueryAction();
		editAction.selectionChanged(null, GalroToSiteView.getView()
				.getSelection());
		// Editing starts at once on the current view selection.
		editAction.run(null);
	}

	public boolean equals(Object obj) {
		if (!(obj instanceof ReportingQuerySite)) {
			return false;
		}
		ReportingQuerySite compareTo = (ReportingQuerySite) obj;
		// Both sides need a parent, and only the parents' text is compared.
		if (!compareTo.getParent().getText().equals(this.getParent().getText())) {
			return false;
		}
		// Project ids and server URLs must be both null or both set; two nulls count as equal, so
		// two queries with parent "Proj", no project id, URL "x" and the same text are equal.
		if (compareTo.getProjectId() != null && this.getProjectId() == null) {
			return false;
		}
		if (compareTo.getProjectId() == null && this.getProjectId() != null) {
			return false;
		}
		if (compareTo.getServerUrl() != null && this.getServerUrl() == null) {
			return false;
		}
		if (compareTo.getServerUrl() == null && this.getServerUrl() != null) {
			return false;
		}
		if (compareTo.getProjectId() != null && (!compareTo.getProjectId().equals(this.getProjectId()))) {
			return false;
		}
		if (compareTo.getServerUrl() != null && (!compareTo.getServerUrl().equals(this.getServerUrl()))) {
			return false;
		}
		return compareTo.getText().equals(this.getText());
	}
}
