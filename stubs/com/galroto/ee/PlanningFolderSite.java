/*
 * Stand-in for the GalroTo Desktop host (not served by any registry): only what the plug-in calls.
 */
package com.galroto.ee;

import com.galroto.desktop.IGalroToSite;
import com.galroto.ee.model.PlanningFolder;
import com.galroto.ee.webclient.SoapClient;

import java.util.ArrayList;
import java.util.List;

/**
 * A planning folder; its children are its sub-folders.
 */
public class PlanningFolderSite extends AbstractSourceForgeSite {

	private PlanningFolder folder;

	public PlanningFolderSite(PlanningFolder folder, IGalroToSite parent) {
		this.folder = folder;
		this.text = folder.getTitle();
		setParent(parent);
	}

	public String getId() {
		return folder.getId();
	}

	public PlanningFolder getPlanningFolder() {
		return folder;
	}

	protected IGalroToSite[] getChildSites() {
		List<IGalroToSite> sites = new ArrayList<IGalroToSite>();
		for (PlanningFolder subFolder : SoapClient.getSoapClient(getSourceForgeSite()).getPlanningFolders(folder.getProjectId(), folder.getId())) {
			sites.add(new PlanningFolderSite(subFolder, this));
		}
		return sites.toArray(new IGalroToSite[sites.size()]);
	}
}
