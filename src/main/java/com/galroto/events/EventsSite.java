/*
 * Tree node for one events app inside a project, built from the app's component row and the
 * project's link row. Its children are reporting queries read back from the server site's
 * preferences, kept only if they belong to this project or to no project, and if their server URL
 * equals this app's base URL. The API client is created on first request from the server site's
 * user and SOAP session id, then cached.
 */
package com.galroto.events;

import com.galroto.desktop.IGalroToSite;
import com.galroto.ee.AbstractSourceForgeSite;
import com.galroto.ee.SourceForgeSite;
import com.galroto.ee.webclient.SoapClient;
import com.galroto.events.api.EventsClient;
import com.galroto.teamforge.api.pluggable.LinkPluggableComponentRow;
import com.galroto.teamforge.api.pluggable.PluggableComponentRow;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.graphics.Image;
import org.osgi.service.prefs.Preferences;

public class EventsSite extends AbstractSourceForgeSite implements IQueryContainer {


	/**
	 * Source of the base URL and the display name.
	 */
	private PluggableComponentRow pluggableComponentRow;
	private LinkPluggableComponentRow linkPluggableComponentRow;
	/**
	 * Stays null until getApiClient finds a server site; reused after that.
	 */
	private EventsClient apiClient;

	public EventsSite(PluggableComponentRow pluggableComponentRow, LinkPluggableComponentRow linkPluggableComponentRow, IGalroToSite parent){
		super.setParent(parent);
		this.pluggableComponentRow = pluggableComponentRow;
		this.linkPluggableComponentRow = linkPluggableComponentRow;
	}
	
	public String getBaseUrl() {
		return pluggableComponentRow.getBaseurl();
	}
	
	public String getText() {
		return pluggableComponentRow.getName();
	}
	
	public Image getImage() {
		return Activator.getDefault().getImageRegistry().get(Activator.IMG_EVENTS);
	}
	
	@Override
	public boolean hasChildren() {
		return true;
	}

	@Override
	protected IGalroToSite[] getChildSites() {
		List<IGalroToSite> childList = new ArrayList<IGalroToSite>();
		// A query with no project id appears under every events site with the same base URL.
		for (ReportingQuerySite customQuery : this.getAllQueries()) {
			if ((customQuery.getProjectId() == null || customQuery.getProjectId().equals(this.getProjectId()))
					&& customQuery.getServerUrl() != null && customQuery.getServerUrl().equals(this.getBaseUrl())) {
				// Reparenting lets the query's getOrchestrateSite reach this site and its API
				// client.
				customQuery.setParent(this);
				childList.add(customQuery);
			}
		}
		
		IGalroToSite[] childSites = new IGalroToSite[childList.size()];
		childList.toArray(childSites);
		
		return childSites;
	}
	
	public EventsClient getApiClient() {
		if (apiClient == null) {
			// With no server site the method returns null and tries again on the next call.
			SourceForgeSite tfSite = this.getSourceForgeSite();
			if (tfSite != null) {
				SoapClient soapClient = SoapClient.getSoapClient(tfSite);
				apiClient = EventsClient.getClient(null, this.getBaseUrl(), tfSite.getUser(), soapClient.getSessionId());	
			}
		}
		return apiClient;
		
	}
	
    public ReportingQuerySite[] getAllQueries() {
    	try {
    		SourceForgeSite tfSite = this.getSourceForgeSite();
    		List<ReportingQuerySite> sites = new ArrayList<ReportingQuerySite>();
    		// Each child of the queries node becomes one query; the description falls back to the
    		// node name when missing.
    		for (String childName : tfSite.getPreferences(ReportingQuerySite.PREF_EVENTS_QUERIES_NODE).childrenNames()) {
    			Preferences node = tfSite.getPreferences(ReportingQuerySite.PREF_EVENTS_QUERIES_NODE).node(childName);
    			ReportingQuerySite site = new ReportingQuerySite(node.get(ReportingQuerySite.NODE_DESCRIPTION, childName), node.get(ReportingQuerySite.NODE_QUERY_STRING, null));
    			site.setProjectId(node.get(ReportingQuerySite.NODE_PROJECT_ID, null));
    			site.setServerUrl(node.get(ReportingQuerySite.NODE_SERVER_URL, null));
    			// Queries start parented to the server site, so they have no EventsSite ancestor
    			// until getChildSites or getQuery reparents them.
    			site.setParent(tfSite);
    			site.setNode(node);
    			sites.add(site);
    			
    		}
    		ReportingQuerySite[] siteArray = new ReportingQuerySite[sites.size()];
    		sites.toArray(siteArray);
    		return siteArray;
    	} catch (Exception e) {
    		com.galroto.desktop.Activator.handleError(e);
    		return new ReportingQuerySite[0];
    	}
    }

	/**
	 * Returns the stored copy matched by equals, carrying the caller's parent and its preference
	 * node; with no match the argument comes back unchanged.
	 */
	public ReportingQuerySite getQuery(ReportingQuerySite querySite) {
		// This may be slightly inefficient, but it ensures that the query
		// is actually registered in the preferences. 
		for (ReportingQuerySite site : this.getAllQueries()) {
			if (site.equals(querySite)) {
				site.setParent(querySite.getParent());
				return site;
			}
		}
		return querySite;
	}

	@Override
	public String getServerUrl() {
		// Queries compare their server URL with this value when choosing their parent.
		return getBaseUrl();
	}
}
