/*
 * Stand-in for the GalroTo Desktop host (not served by any registry): only what the plug-in calls.
 */
package com.galroto.ee;

import com.galroto.desktop.IGalroToSite;
import com.galroto.teamforge.api.pluggable.LinkPluggableComponentRow;
import com.galroto.teamforge.api.pluggable.PluggableComponentRow;

/**
 * Makes site-tree nodes for integrated applications. A plug-in declares one in its plugin.xml.
 */
public interface IIntegratedAppChildSiteProvider {

	/**
	 * Called with all integrated applications of the server when the site's children are made;
	 * returns the nodes to show under the site, or null.
	 */
	public IGalroToSite[] getChildSites(SourceForgeSite sourceForgeSite, PluggableComponentRow[] pluggableComponents);

	/**
	 * Called with a project's application links when the project's children are made.
	 */
	public IGalroToSite[] getChildSites(ProjectSite projectSite, LinkPluggableComponentRow[] linkPluggableComponents, boolean hideSourceCode);

	public boolean providesChildSitesForProjects(SourceForgeSite sourceForgeSite);
}
