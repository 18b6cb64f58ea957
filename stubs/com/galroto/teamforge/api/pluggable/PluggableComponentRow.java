/*
 * Stand-in for the GalroTo Desktop host (not served by any registry): only what the plug-in calls.
 */
package com.galroto.teamforge.api.pluggable;

/**
 * An integrated application registered on the TeamForge server.
 */
public class PluggableComponentRow {
	private String id;
	private String name;
	private String baseurl;
	private boolean enabled;

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getBaseurl() {
		return baseurl;
	}

	public boolean getEnabled() {
		return enabled;
	}
}
