/*
 * Stand-in for the GalroTo Desktop host (not served by any registry): only what the plug-in calls.
 */
package com.galroto.teamforge.api.main;

public class AssociationList {
	private AssociationRow[] dataRows;

	public AssociationList(AssociationRow[] dataRows) {
		this.dataRows = dataRows;
	}

	public AssociationRow[] getDataRows() {
		return dataRows;
	}
}
