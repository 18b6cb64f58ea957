package com.galroto.events;

import org.eclipse.jface.resource.ImageRegistry;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

/**
 * Plugin activator for this bundle. It also registers the icons used by the site nodes in this
 * package.
 */
public class Activator extends AbstractUIPlugin {

	public static final String PLUGIN_ID = "com.galroto.events";

	// The shared instance.
	private static Activator plugin;
	public static final String IMG_EVENTS = "orchestrate.gif";
	public static final String IMG_COMMIT = "commit16.png";
	public static final String IMG_REVIEWREQUEST = "reviewrequest16.png";
	public static final String IMG_WORKITEM = "workitem16.png";
	public static final String IMG_BUILD = "build16.png";

	/**
	 * The constructor
	 */
	public Activator() {
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * org.eclipse.ui.plugin.AbstractUIPlugin#start(org.osgi.framework.BundleContext
	 * )
	 */
	@Override
	public void start(BundleContext context) throws Exception {
		super.start(context);
		// The shared instance is set only after super.start completes, so getDefault returns null
		// until start has finished.
		plugin = this;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * org.eclipse.ui.plugin.AbstractUIPlugin#stop(org.osgi.framework.BundleContext
	 * )
	 */
	@Override
	public void stop(BundleContext context) throws Exception {
		// The shared instance is cleared before super.stop, so getDefault returns null during and
		// after shutdown.
		plugin = null;
		super.stop(context);
	}

	/**
	 * Returns the shared instance
	 * 
	 * @return the shared instance
	 */
	public static Activator getDefault() {
		return plugin;
	}
	
	@Override
	protected void initializeImageRegistry(ImageRegistry reg) {
		super.initializeImageRegistry(reg);
		// Each registry key is the bare file name, and the image is loaded from the bundle's icons
		// folder, e.g. "icons/commit16.png".
		reg.put(IMG_EVENTS, imageDescriptorFromPlugin(PLUGIN_ID, "icons/" + IMG_EVENTS)); //$NON-NLS-1$
		reg.put(IMG_COMMIT, imageDescriptorFromPlugin(PLUGIN_ID, "icons/" + IMG_COMMIT)); //$NON-NLS-1$
		reg.put(IMG_BUILD, imageDescriptorFromPlugin(PLUGIN_ID, "icons/" + IMG_BUILD)); //$NON-NLS-1$
		reg.put(IMG_REVIEWREQUEST, imageDescriptorFromPlugin(PLUGIN_ID, "icons/" + IMG_REVIEWREQUEST)); //$NON-NLS-1$
		reg.put(IMG_WORKITEM, imageDescriptorFromPlugin(PLUGIN_ID, "icons/" + IMG_WORKITEM)); //$NON-NLS-1$
	}
	
	/**
	 * Checks if string is null or empty. If the string is null or has length zero, or 
	 * contains only white-space characters, result will be true
	 * @param val - value to be tested
	 * @return true if null or empty
	 */
	public static boolean isNullOrEmpty(String val) {
		// A whitespace-only string counts as empty, so "  " returns true.
		if (val == null || val.trim().length() == 0)
			return true;
		else
			return false;
	}
	
	/**
	 * Join the values in an array
	 * 
	 * @param array - array of string values
	 * @param separator - delimiter
	 * @return joined string; an empty string for an empty array, null for a null array
	 */
	public static String join(String[] array, CharSequence separator) {
		if (array == null) {
			return null;
		}
		if (array.length == 0) {
			return "";
		}
		StringBuffer sb = new StringBuffer();
		boolean first = true;
		// The separator goes only between elements, so {"a","b"} with "," gives "a,b". A null
		// element is appended as "null".
		for (String element : array) {
			if (first) {
				first = false;
			} else {
				sb.append(separator);
			}
			sb.append(element);
		}
		return sb.toString();
	}	
}
