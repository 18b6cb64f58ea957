/*
 * Stand-in for the GalroTo Desktop host (not served by any registry): only what the plug-in calls.
 */
package com.galroto.ee;

import java.io.File;

import org.eclipse.core.internal.preferences.EclipsePreferences;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.osgi.service.prefs.BackingStoreException;

/**
 * Preference tree of one TeamForge site, read from and flushed to one properties file by the
 * Equinox preference nodes.
 */
class SitePreferences extends EclipsePreferences {

	private IPath location;

	SitePreferences(File file) throws BackingStoreException {
		super(null, null);
		location = IPath.fromOSString(file.getPath());
		load(location);
	}

	private SitePreferences(EclipsePreferences parent, String name) {
		super(parent, name);
	}

	protected IPath getLocation() {
		return location;
	}

	/**
	 * The root node stores the whole tree.
	 */
	protected IEclipsePreferences getLoadLevel() {
		IEclipsePreferences node = this;
		while (node.parent() != null) {
			node = (IEclipsePreferences) node.parent();
		}
		return node;
	}

	protected EclipsePreferences internalCreate(EclipsePreferences nodeParent, String nodeName, Object context) {
		return new SitePreferences(nodeParent, nodeName);
	}
}
