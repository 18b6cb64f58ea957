/*
 * Stand-in for the GalroTo Desktop host (not served by any registry): only what the plug-in calls.
 */
package com.galroto.ee;

import com.galroto.desktop.IGalroToSite;

import org.eclipse.jface.viewers.StructuredViewer;
import org.eclipse.swt.graphics.Image;
import org.eclipse.ui.IActionDelegate;

/**
 * Base of the TeamForge nodes of the site tree. The TeamForge site, project, user and connection
 * URL of a node are found through its parents.
 */
public abstract class AbstractSourceForgeSite implements IGalroToSite {

	protected String text;
	private IGalroToSite parent;
	private IGalroToSite[] children;
	private String siteUrl;

	public IGalroToSite getParent() {
		return parent;
	}

	public void setParent(IGalroToSite parent) {
		this.parent = parent;
	}

	public String getText() {
		return text;
	}

	public Image getImage() {
		return null;
	}

	/**
	 * Makes the child nodes; a node has none unless it overrides this.
	 */
	protected IGalroToSite[] getChildSites() {
		return new IGalroToSite[0];
	}

	public IGalroToSite[] getChildren(boolean create) {
		if (children == null && create) {
			children = getChildSites();
		}
		return children == null ? new IGalroToSite[0] : children;
	}

	public boolean hasChildren() {
		return getChildren(true).length > 0;
	}

	public void refresh() {
		children = null;
	}

	public SourceForgeSite getSourceForgeSite() {
		IGalroToSite site = getParent();
		while (site != null && !(site instanceof SourceForgeSite)) {
			site = site.getParent();
		}
		return (SourceForgeSite) site;
	}

	public String getProjectId() {
		IGalroToSite site = getParent();
		while (site != null && !(site instanceof ProjectSite)) {
			site = site.getParent();
		}
		return site == null ? null : ((ProjectSite) site).getProjectId();
	}

	public String getUserId() {
		SourceForgeSite tfSite = getSourceForgeSite();
		return tfSite == null ? null : tfSite.getUser();
	}

	public String getConnectionUrl() {
		SourceForgeSite tfSite = getSourceForgeSite();
		return tfSite == null ? null : tfSite.getConnectionUrl();
	}

	public String getSiteUrl() {
		return siteUrl;
	}

	public void setSiteUrl(String siteUrl) {
		this.siteUrl = siteUrl;
	}

	/**
	 * The action that deletes this node, or null when it can't be deleted.
	 */
	public IActionDelegate getDeleteAction() {
		return null;
	}

	/**
	 * Removes what backs this node; true when it was removed.
	 */
	public boolean discard() {
		return false;
	}

	public void doubleClick(StructuredViewer viewer) {
	}
}
