/*
 * Stand-in for the GalroTo Desktop host (not served by any registry): only what the plug-in calls.
 */
package com.galroto.ee;

import com.galroto.desktop.IGalroToSite;
import com.galroto.ee.model.PlanningFolder;
import com.galroto.ee.model.Project;
import com.galroto.ee.model.Query;
import com.galroto.ee.model.Release;
import com.galroto.ee.webclient.SoapClient;
import com.galroto.teamforge.api.pluggable.LinkPluggableComponentRow;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A project: its planning folders, releases and tracker queries, then the sites that the
 * registered child-site providers make from the project's integrated application links.
 */
public class ProjectSite extends AbstractSourceForgeSite {

	private Project project;

	public ProjectSite(Project project, SourceForgeSite parent) {
		this.project = project;
		this.text = project.getTitle();
		setParent(parent);
	}

	public Project getProject() {
		return project;
	}

	public String getTitle() {
		return project.getTitle();
	}

	public String getProjectId() {
		return project.getId();
	}

	protected IGalroToSite[] getChildSites() {
		SourceForgeSite tfSite = getSourceForgeSite();
		SoapClient soapClient = SoapClient.getSoapClient(tfSite);
		List<IGalroToSite> sites = new ArrayList<IGalroToSite>();
		for (PlanningFolder folder : soapClient.getPlanningFolders(project.getId(), null)) {
			sites.add(new PlanningFolderSite(folder, this));
		}
		for (Release release : soapClient.getReleases(project.getId())) {
			sites.add(new FrsReleaseSite(release, this));
		}
		for (Query query : soapClient.getQueries(project.getId())) {
			sites.add(new QuerySite(query, this));
		}
		LinkPluggableComponentRow[] links = soapClient.getConnection().getIntegratedAppClient(false).getProjectLinks(project.getId());
		for (IIntegratedAppChildSiteProvider provider : Activator.getChildSiteProviders()) {
			if (provider.providesChildSitesForProjects(tfSite)) {
				sites.addAll(Arrays.asList(provider.getChildSites(this, links, false)));
			}
		}
		return sites.toArray(new IGalroToSite[sites.size()]);
	}
}
