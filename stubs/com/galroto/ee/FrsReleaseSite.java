/*
 * Stand-in for the GalroTo Desktop host (not served by any registry): only what the plug-in calls.
 */
package com.galroto.ee;

import com.galroto.desktop.IGalroToSite;
import com.galroto.ee.model.Release;

/**
 * A file release of a project.
 */
public class FrsReleaseSite extends AbstractSourceForgeSite {

	private Release release;

	public FrsReleaseSite(Release release, IGalroToSite parent) {
		this.release = release;
		this.text = release.getTitle();
		setParent(parent);
	}

	public String getId() {
		return release.getId();
	}
}
