/*
 * Builds tree child sites for integrated apps whose base URL ends in "/orc" or "/orc/", in two
 * passes. The server-level getChildSites asks the server over SOAP for the plug id of each enabled
 * matching component, records those ids under the connection URL and returns null. The
 * project-level getChildSites later matches a project's linked components against those ids and
 * builds one EventsSite per match. If the server-level pass has not run for a connection,
 * providesChildSitesForProjects reports false and the project pass returns an empty array.
 */
package com.galroto.events;

import com.galroto.desktop.IGalroToSite;
import com.galroto.ee.IIntegratedAppChildSiteProvider;
import com.galroto.ee.ProjectSite;
import com.galroto.ee.SourceForgeSite;
import com.galroto.ee.webclient.SoapClient;
import com.galroto.teamforge.api.pluggable.LinkPluggableComponentRow;
import com.galroto.teamforge.api.pluggable.PluggableComponentRow;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Takes an extension point to provide tree child sites remotely running plugged-in
 * integrated apps
 */
public class EventsIntegratedAppChildSiteProvider implements
		IIntegratedAppChildSiteProvider {

	/**
	 * Keyed by connection URL; each server-level pass replaces the whole list for its URL, so ids
	 * from an earlier pass are dropped.
	 */
	private Map<String, List<String>> pluggableComponentMap = new HashMap<String, List<String>>();
	/**
	 * Maps plug id to the component row it came from, shared by all connections.
	 */
	private Map<String, PluggableComponentRow> plugIdMap = new HashMap<String, PluggableComponentRow>();
	
	public EventsIntegratedAppChildSiteProvider() {
		
	}
	
	public static boolean isEventsApp(PluggableComponentRow componentRow) {
		return componentRow != null && isEventsApp(componentRow.getBaseurl());
	}
	
	/**
	 * For example "x/orc" and "x/orc/" match, but "x/orchestrate" does not; null or blank input is
	 * rejected before endsWith is reached.
	 */
	public static boolean isEventsApp(String baseUrl) {
		return !Activator.isNullOrEmpty(baseUrl) && 
				(baseUrl.endsWith("/orc") || baseUrl.endsWith("/orc/"));
	}
	
	
	@Override
	public IGalroToSite[] getChildSites(SourceForgeSite sourceForgeSite, PluggableComponentRow[] pluggableComponents) {
		List<String> plugIdList = new ArrayList<String>();
		for (PluggableComponentRow pluggableComponent : pluggableComponents) {
			// get all of the plugIds we want to get child sites for later when project sites asks for them
			if (pluggableComponent.getEnabled() && isEventsApp(pluggableComponent)) {
				SoapClient soapClient = SoapClient.getSoapClient(sourceForgeSite);
				try {
					// The base URL is resolved to a plug id on the server; a null answer means the
					// component is skipped.
					String plugId = soapClient.getConnection().getIntegratedAppClient(false).getPlugIdByBaseUrl(pluggableComponent.getBaseurl());
					if (plugId != null) {
						plugIdList.add(plugId);
						plugIdMap.put(plugId, pluggableComponent);
					}
				} catch (RemoteException e) {
					// A remote failure is reported for this component only, and the loop goes on
					// with the rest.
					com.galroto.desktop.Activator.handleError(e);
				}
			}
		}	
		// The list is stored even when empty, which makes providesChildSitesForProjects return
		// false for this connection.
		pluggableComponentMap.put(sourceForgeSite.getConnectionUrl(), plugIdList);	
		// child sites are created per project
		return null;
	}
	
	@Override
	public IGalroToSite[] getChildSites(ProjectSite projectSite, LinkPluggableComponentRow[] linkPluggableComponents, boolean hideSourceCode) {
		List<IGalroToSite> childSiteList = new ArrayList<IGalroToSite>();
		
		SourceForgeSite tfSite = projectSite.getSourceForgeSite();
		List<String> plugIdList = pluggableComponentMap.get(tfSite.getConnectionUrl());
		if (plugIdList != null && plugIdList.size() > 0) {
			for (LinkPluggableComponentRow linkPluggableComponent : linkPluggableComponents) {
				// Only links whose integrated app id was recorded in the server-level pass become
				// sites.
				if (plugIdList.contains(linkPluggableComponent.getIntegratedAppId())) {
					// one of our events apps! create a site from the plugged-in component and project site
					PluggableComponentRow pluggableComponent = plugIdMap.get(linkPluggableComponent.getIntegratedAppId());
					EventsSite eventsSite = new EventsSite(pluggableComponent, linkPluggableComponent, projectSite);
					
					// A slash is added only when missing, so site URL "tf" and "tf/" both give
					// "tf/sf/pluggable/do/viewPluggableComponent/" followed by the project path,
					// "/" and the project's integrated app id.
					String tfUrl = tfSite.getSiteUrl();
					StringBuffer url = new StringBuffer(tfUrl);
					if (!tfUrl.endsWith("/")) {
						url.append("/");
					}
					url.append("sf/pluggable/do/viewPluggableComponent/" + projectSite.getProject().getPath() + "/" 
							+ linkPluggableComponent.getProjIntegratedAppId());
					eventsSite.setSiteUrl(url.toString());
					childSiteList.add(eventsSite);
				}
			}	
		}
		// Returns an empty array, not null, when nothing matches.
		IGalroToSite[] childSiteArray = new IGalroToSite[childSiteList.size()];
		childSiteList.toArray(childSiteArray);
		
		return childSiteArray;
	}

	@Override
	public boolean providesChildSitesForProjects(SourceForgeSite sourceForgeSite) {
		// True only after a server-level pass found at least one plug id for this connection.
		List<String> plugIdList = pluggableComponentMap.get(sourceForgeSite.getConnectionUrl());
		if (plugIdList != null && plugIdList.size() > 0) {
			return true;
		}
		return false;
	}

}
