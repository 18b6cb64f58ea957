/*
 * Collects a reporting query's title and query text through one main page, either for an existing
 * query site or for a new query in a container. The constructor takes the window title, project id
 * and server URL from the site when one is given, and from the container otherwise. performFinish
 * copies the page's title and query into fields that callers read through the getters after the
 * wizard closes.
 */
package com.galroto.events.wizards;

import com.galroto.ee.Activator;
import com.galroto.events.EventsSite;
import com.galroto.events.IQueryContainer;
import com.galroto.events.Messages;
import com.galroto.events.ReportingQuerySite;
import com.galroto.events.api.EventsClient;

import org.eclipse.jface.wizard.Wizard;

public class ReportingQueryWizard extends Wizard
{
	private ReportingQuerySite querySite;
	private IQueryContainer queryContainer;
	private ReportingQueryWizardMainPage mainPage;
	private String queryTitle;
	private String queryString;
	private String projectId;
	private String serverUrl;
	
	/**
	 * When querySite is null, queryContainer must be non-null, because its project id and server
	 * URL are read directly.
	 */
	public ReportingQueryWizard(ReportingQuerySite querySite,
			IQueryContainer queryContainer)
	{
		this.querySite = querySite;
		this.queryContainer = queryContainer;
		if(querySite == null)
		{
			setWindowTitle(Messages.ReportingQueryWizard_0);
			projectId = queryContainer.getProjectId();
			serverUrl = queryContainer.getServerUrl();
		}
		else
		{
			setWindowTitle(Messages.ReportingQueryWizard_1);	
			projectId = querySite.getProjectId();
			serverUrl = querySite.getServerUrl();
		}
	}
	
	/* (non-Javadoc)
	 * @see org.eclipse.jface.wizard.Wizard#addPages()
	 */
	public void addPages()
	{
		mainPage = new ReportingQueryWizardMainPage("mainPage",
				Messages.ReportingQueryWizard_2,
				Activator.getDefault().getImageDescriptor("tracker_query_wizban.gif")); //$NON-NLS-1$

		addPage(mainPage);		
	}

	/* (non-Javadoc)
	 * @see org.eclipse.jface.wizard.Wizard#performFinish()
	 */
	public boolean performFinish()
	{
		// Always returns true, so Finish never stays open; until it runs, the title and query
		// getters return null.
		queryTitle = mainPage.getQueryTitle();
		queryString = mainPage.getQueryString();

		return true;
	}
	
	public ReportingQuerySite getQuerySite()
	{
		return querySite;
	}
	/**
	 * The site's client is preferred; a container supplies one only when it is an EventsSite, and
	 * in every other case the result is null.
	 */
	public EventsClient getApiClient()
	{
		if(querySite != null)
			return querySite.getApiClient();
		if(queryContainer instanceof EventsSite)
			return ((EventsSite)queryContainer).getApiClient();
		return null;
	}
	
	public String getQueryTitle()
	{
		return queryTitle;
	}
	
	public String getQueryString()
	{
		return queryString;
	}
	
	public String getProjectId()
	{
		return projectId;
	}
	
	public String getServerUrl()
	{
		return serverUrl;
	}
}
