/*
 * Stand-in for the GalroTo Desktop host (not served by any registry): only what the plug-in calls.
 */
package com.galroto.ee;

import com.galroto.desktop.IGalroToSite;
import com.galroto.ee.model.Project;
import com.galroto.ee.webclient.SoapClient;
import com.galroto.teamforge.api.pluggable.PluggableComponentRow;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.osgi.service.prefs.BackingStoreException;
import org.osgi.service.prefs.Preferences;

/**
 * A TeamForge server: the root of its projects. Its preferences are kept in a file named after its
 * connection URL, in the folder the system property galroto.prefs names (~/.galroto by default).
 */
public class SourceForgeSite extends AbstractSourceForgeSite {

	private String connectionUrl;
	private String user;
	private SitePreferences preferences;

	public SourceForgeSite(String title, String siteUrl, String connectionUrl, String user) {
		this.text = title;
		this.connectionUrl = connectionUrl;
		this.user = user;
		setSiteUrl(siteUrl);
	}

	public String getConnectionUrl() {
		return connectionUrl;
	}

	public String getUser() {
		return user;
	}

	public SourceForgeSite getSourceForgeSite() {
		return this;
	}

	public Preferences getPreferences(String nodeName) {
		if (preferences == null) {
			File folder = new File(System.getProperty("galroto.prefs", System.getProperty("user.home") + "/.galroto"));
			try {
				preferences = new SitePreferences(new File(folder, connectionUrl.replaceAll("[^A-Za-z0-9.-]", "_") + ".prefs"));
			} catch (BackingStoreException e) {
				throw new IllegalStateException(e);
			}
		}
		return preferences.node(nodeName);
	}

	/**
	 * Hands the server's integrated applications to every registered child-site provider, then
	 * lists the projects.
	 */
	protected IGalroToSite[] getChildSites() {
		SoapClient soapClient = SoapClient.getSoapClient(this);
		PluggableComponentRow[] apps = soapClient.getConnection().getIntegratedAppClient(false).listPluggableComponents().getDataRows();
		List<IGalroToSite> sites = new ArrayList<IGalroToSite>();
		for (IIntegratedAppChildSiteProvider provider : Activator.getChildSiteProviders()) {
			IGalroToSite[] appSites = provider.getChildSites(this, apps);
			if (appSites != null) {
				sites.addAll(Arrays.asList(appSites));
			}
		}
		for (Project project : soapClient.getProjects()) {
			sites.add(new ProjectSite(project, this));
		}
		return sites.toArray(new IGalroToSite[sites.size()]);
	}
}
