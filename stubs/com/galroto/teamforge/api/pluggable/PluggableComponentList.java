/*
 * Stand-in for the GalroTo Desktop host (not served by any registry): only what the plug-in calls.
 */
package com.galroto.teamforge.api.pluggable;

public class PluggableComponentList {
	private PluggableComponentRow[] dataRows;

	public PluggableComponentList(PluggableComponentRow[] dataRows) {
		this.dataRows = dataRows;
	}

	public PluggableComponentRow[] getDataRows() {
		return dataRows;
	}
}
