/*
 * Builds a bill-of-materials report for a selected planning folder, FRS release or tracker query.
 * It gathers the artifacts of that context, the commits associated with them, those commits'
 * associations and any custom activities, and shows the result in a BoMDialog. The gathering runs
 * in a forked, cancelable ProgressMonitorDialog, so every message box raised from it goes through
 * Display.syncExec. The runnable hands its results to run through instance fields: the artifact
 * map, the repository cache, the two Activities sets, and the error and cancel flags that decide
 * whether the dialog opens. selectionChanged must have stored the selection before run.
 */
package com.galroto.events.actions;

import com.galroto.desktop.IGalroToSite;
import com.galroto.ee.AbstractSourceForgeSite;
import com.galroto.ee.FrsReleaseSite;
import com.galroto.ee.PlanningFolderSite;
import com.galroto.ee.ProjectSite;
import com.galroto.ee.QuerySite;
import com.galroto.ee.SourceForgeSite;
import com.galroto.ee.model.Artifact;
import com.galroto.ee.model.Query;
import com.galroto.ee.webclient.SoapClient;
import com.galroto.events.Activator;
import com.galroto.events.EventsIntegratedAppChildSiteProvider;
import com.galroto.events.EventsSite;
import com.galroto.events.api.EventsClient;
import com.galroto.events.api.ReportingQueryBuilder;
import com.galroto.events.api.model.Activities;
import com.galroto.events.api.model.ActivityHelper;
import com.galroto.events.api.model.ActivitySummary;
import com.galroto.events.api.model.CommitSummary;
import com.galroto.events.api.model.CustomSummary;
import com.galroto.events.api.model.SourceDisplayData;
import com.galroto.events.dialogs.pf.BoMDialog;
import com.galroto.teamforge.api.pluggable.PluggableComponentRow;
import com.galroto.teamforge.api.scm.CommitDO;
import com.galroto.teamforge.api.scm.RepositoryDO;

import java.lang.reflect.InvocationTargetException;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.actions.ActionDelegate;

/**
 * BoM Action that collects the commits and custom activities associated with
 * the artifacts of the selected context and shows them in a BoM dialog
 * 
 */
public class PfBomAction extends ActionDelegate {

	/**
	 * Only its first element is used, and it must be an AbstractSourceForgeSite.
	 */
	private IStructuredSelection fSelection;

	/**
	 * Set by the background runnable and read by run after the progress dialog returns: error
	 * means a failure was reported, cancel means the report was abandoned without one.
	 */
	private boolean error;
	private boolean cancel;

	private SourceForgeSite tfSite;
	private AbstractSourceForgeSite folderSite;
	/**
	 * Artifacts of the selected context keyed by id; putting them in a map drops duplicates, such
	 * as an artifact that is both reported and resolved in a release.
	 */
	Map<String, Artifact> artifacts;
	/**
	 * Repository data keyed by commit source id, created lazily by getRepositoryData and kept on
	 * this instance between runs.
	 */
	Map<String, RepositoryDO> repositories;
	Activities commitActivities;
	/**
	 * Reset to null on each run; filled only when commits were found or when custom activities are
	 * merged in.
	 */
	Activities associationActivities;
	
	public void run(IAction action) {
		IRunnableWithProgress runnable = new IRunnableWithProgress() {
			public void run(IProgressMonitor monitor)
					throws InvocationTargetException, InterruptedException {
				// UNKNOWN gives an indeterminate progress bar.
				monitor.beginTask("Getting report data", IProgressMonitor.UNKNOWN);
		    	// Both flags are reset here because the fields outlive a single run.
		    	error = false;
		    	cancel = false;
		    	folderSite = (AbstractSourceForgeSite) fSelection
						.getFirstElement();
				tfSite = folderSite.getSourceForgeSite();				
				
				SoapClient sc = SoapClient.getSoapClient(tfSite);				
				try {
					EventsClient client = getEventsClient(sc, folderSite);
					// Without an Events client nothing can be queried, so the run stops as
					// cancelled after telling the user.
					if (client == null) {
						Display.getDefault().syncExec(new Runnable() {							
							public void run() {
								MessageDialog.openError(Display.getDefault().getActiveShell(), "Missing Integrated Application", "Couldn't find 'Events' integration. Make sure the integrated application is enabled on TeamForge server");
							}
						});
						cancel = true;
						return;
					}
					Collection<Artifact> folderArtifacts = null;
					// Each supported site type has its own way of listing artifacts. For any other
					// type, or a query site without a query, folderArtifacts stays null and the
					// empty case below applies.
					if (folderSite instanceof PlanningFolderSite) {
						monitor.subTask("Getting artifacts");
						folderArtifacts = sc
								.getPlanningFolderArtifacts(((PlanningFolderSite) folderSite)
										.getId(), true);
					} else if (folderSite instanceof FrsReleaseSite) {
						FrsReleaseSite relSite = (FrsReleaseSite) folderSite;
						monitor.subTask("Getting reported artifacts");
						folderArtifacts = new ArrayList<Artifact>();

						// A release contributes both its reported and its resolved artifacts;
						// overlaps are removed by the id map below.
						folderArtifacts.addAll(sc
								.getReportedReleaseArtifacts(relSite.getId()));
						monitor.subTask("Getting resolved artifacts");
						folderArtifacts.addAll(sc
								.getResolvedReleaseArtifacts(relSite.getId()));
					} else if (folderSite instanceof QuerySite) {
						QuerySite qSite = (QuerySite) folderSite;
						Query q = qSite.getQuery();
						if (q != null) {
							monitor.subTask("Getting artifacts");
							folderArtifacts = sc.getTrackerArtifacts(q);
						}
					}
					
					if (folderArtifacts == null || folderArtifacts.isEmpty()) {
						Display.getDefault().syncExec(new Runnable() {
							public void run() {
								MessageDialog.openInformation(Display.getDefault().getActiveShell(), "No Artifacts", "There are no artifacts associated with the selected context.");
							}
						});
						cancel = true;
						return;
					}
					
					artifacts = new HashMap<String, Artifact>();
					for (Artifact artf : folderArtifacts) {
						artifacts.put(artf.getId(), artf);
					}
					// Presized array filled with the artifact ids, used as the associatedTo filter
					// of every query below.
					String[] artfIds = new String[artifacts.size()];
					artifacts.keySet().toArray(artfIds);
					if (monitor.isCanceled()) {
						cancel = true;
						return;
					}
					// A null or empty project id passes null to inProject instead of a one-element
					// array.
					String prjId = getProjectId(folderSite);
					String commitsQueryStr = ReportingQueryBuilder.Create()
							.inProject(
									Activator.isNullOrEmpty(prjId) ? null : new String[] { prjId })
							.restrictTo("commits")
							.associatedTo(artfIds)
							.build();

					monitor.subTask("Getting associated commits");
					Activities activities = client.getActivities(commitsQueryStr);
					// filter duplicates
					if (monitor.isCanceled()) {
						cancel = true;
						return;
					}
					ArrayList<ActivitySummary> commitActivityList = new ArrayList<ActivitySummary>();
					List<String> commitIdList = new ArrayList<String>();
					// Commits are deduplicated by id: one whose id was already seen is skipped,
					// while commits with a null or empty id are always kept. For example, ids a,
					// b, a, "" give a, b, "". Each kept commit also has its repository looked up
					// and cached.
					final ActivitySummary[] commits = activities.getItems();
					if (commits != null && commits.length > 0) {
						for (ActivitySummary cs : commits) {
							if (cs instanceof CommitSummary) {
								CommitSummary commit = (CommitSummary) cs;
								String commitId = commit.getId();
								if (!Activator.isNullOrEmpty(commitId)) {
									if (commitIdList.contains(commitId)) {
										continue;
									}
									commitIdList.add(commitId);
								}
								commitActivityList.add(commit);
								getRepositoryData(sc, commit);								
							}
						}
					}

					ActivitySummary[] commitActivityArray = new ActivitySummary[commitActivityList.size()];
					commitActivityList.toArray(commitActivityArray);
					// The fetched Activities object is reused, with its items and count replaced
					// by the deduplicated commits.
					activities.setItems(commitActivityArray);
					activities.setCount(commitActivityList.size());					
					commitActivities = activities;
					// Cleared so associations from an earlier run never carry over into this one.
					associationActivities = null;
					// Associations are requested only when at least one commit survived.
					if (commitActivityArray != null && commitActivityArray.length > 0) {
						String commitAssociationsQueryStr = ReportingQueryBuilder.Create()
								.inProject(Activator.isNullOrEmpty(prjId) ? null : new String[] { prjId })
								.restrictTo("commits").associatedTo(
										artfIds).associations().build();

						monitor.subTask("Getting commit associations");
						activities = client.getActivities(commitAssociationsQueryStr);
						associationActivities  = activities;
					}
					
					if (monitor.isCanceled()) {
						cancel = true;
						return;
					}
					
					String customActivitiesQueryStr = null;
					ActivitySummary[] commitAssociations = associationActivities == null ? null : associationActivities
							.getItems();
					// The custom-activity query depends on what was found. With commit
					// associations, it follows the associations of those associations, restricted
					// to custom. With no commits at all, it asks for custom activities tied
					// directly to the artifacts. When commits exist but have no associations, no
					// custom query is made.
					if (commitAssociations != null && commitAssociations.length > 0) {
						customActivitiesQueryStr = ReportingQueryBuilder
								.Create()
								.inProject(Activator.isNullOrEmpty(prjId) ? null : new String[] { prjId })
								.restrictTo("commits")
								.associatedTo(artfIds).associations()
								.associations().restrictTo(
										"custom").build();
					} else if (commitActivityArray == null || commitActivityArray.length == 0) {
						customActivitiesQueryStr = ReportingQueryBuilder.Create().inProject(Activator.isNullOrEmpty(prjId) ? null : new String[] { prjId })
						.restrictTo("custom")
						.associatedTo(artfIds).build();
					}

					if (customActivitiesQueryStr != null) {
						monitor.subTask("Getting custom activities");
						processCustomActivities(client
								.getActivities(customActivitiesQueryStr));
					}
				}catch (Exception e) {
					com.galroto.desktop.Activator.handleError(e);					
					Display.getDefault().syncExec(new Runnable() {
						
						public void run() {
							MessageDialog.openError(Display.getDefault().getActiveShell(), "Getting planning folder artifact list", e.getMessage());
						}
					});
					error = true;
				}
			}
		};
		try {
			// fork true runs the runnable off the UI thread, and cancelable true enables the
			// cancel button, which the runnable polls with isCanceled between steps.
			new ProgressMonitorDialog(Display.getDefault().getActiveShell()).run(true, true, runnable);
		} catch (Exception e) {
			MessageDialog.openError(Display.getDefault().getActiveShell(), "Planning Folder Events", e.getMessage());
			error = true;
		}
		// Runs on the UI thread after the progress dialog has closed, using the fields the
		// runnable filled.
		if (!error && !cancel) {
			try {
				BoMDialog dialog = new BoMDialog(Display.getDefault().getActiveShell());
				dialog.setInput(folderSite, commitActivities, associationActivities, artifacts, repositories);
				dialog.open();
			} catch (Exception e) {
				com.galroto.desktop.Activator.handleError(e);
				MessageDialog.openError(Display.getDefault().getActiveShell(), "Test", e.getMessage());
			}
		}
	}

	/**
	 * Merges custom activities into associationActivities, keyed by source id and remote id joined
	 * with an underscore. Non-custom associations come first, then custom entries already among
	 * the associations, then new ones in arrival order. For example, associations [commit c,
	 * custom s1_r1] and custom results [s1_r1, s2_r5] give items [c, s1_r1, s2_r5] with count 3.
	 * If no new key appears, associationActivities is left unchanged.
	 */
	private void processCustomActivities(Activities customActivities) {
		if (customActivities != null && customActivities.getCount() > 0) {
			Map<String, ActivitySummary> customs = new LinkedHashMap<String, ActivitySummary>();
			List<ActivitySummary> commitAsscList = new ArrayList<ActivitySummary>();
			if (associationActivities != null && associationActivities.getCount() > 0) {
				for (ActivitySummary actSummary : associationActivities
						.getItems()) {
					if (actSummary instanceof CustomSummary) {
						CustomSummary custom = (CustomSummary) actSummary;
						String key = custom.getSourceId() + "_"
								+ custom.getRemoteId();
						// The first entry for a key wins, and later duplicates are dropped.
						if (!customs.containsKey(key)) {
							customs.put(key, custom);
						}
					} else {
						commitAsscList.add(actSummary);
					}
				}
			}

			boolean newCustomActivity = false;
			for (CustomSummary custom : ActivityHelper
					.getActivitySummaries(customActivities.getItems(),
							CustomSummary.class)) {
				String key = custom.getSourceId() + "_"
						+ custom.getRemoteId();
				if (!customs.containsKey(key)) {
					newCustomActivity = true;
					customs.put(key, custom);
				}
			}
			if (newCustomActivity) {
				if (associationActivities == null) {
					// Created when no commit associations were fetched, as in the branch that
					// queried custom activities straight from the artifacts.
					associationActivities = new Activities();
				}
				commitAsscList.addAll(customs.values());
				ActivitySummary[] commitAsscArray = new ActivitySummary[commitAsscList
						.size()];
				commitAsscList.toArray(commitAsscArray);
				associationActivities.setItems(commitAsscArray);
				associationActivities.setCount(commitAsscArray.length);
				
				// Source display data of both sets is merged into a fresh map; on a shared key,
				// the custom activities' entry replaces the existing one.
				if (customActivities.getSourceDisplayData() != null) {
					Map<String, SourceDisplayData> commitAssSrcs = null;										
					if (associationActivities.getSourceDisplayData() != null) {
						commitAssSrcs = new HashMap<String, SourceDisplayData>(associationActivities.getSourceDisplayData());
					} else {
						commitAssSrcs = new HashMap<String, SourceDisplayData>();
					}
					for (Map.Entry<String, SourceDisplayData> sdd : customActivities.getSourceDisplayData().entrySet()) {
						commitAssSrcs.put(sdd.getKey(), sdd.getValue());
					}
					associationActivities.setSourceDisplayData(commitAssSrcs);
				}				
			}
		}
	}
	
	/**
	 * A non-structured selection keeps the previous selection.
	 */
	public void selectionChanged(IAction action, ISelection sel) {
		if (sel instanceof IStructuredSelection) {
			this.fSelection = (IStructuredSelection) sel;
		}
	}

	/**
	 * Returns the Events client of the project containing the given site or,
	 * if there is none, the client of the Events integrated application enabled
	 * on the server. Returns null otherwise.
	 * 
	 * @param fSite context used to find the containing project
	 * @return events client
	 * @throws RemoteException 
	 */
	private EventsClient getEventsClient(SoapClient sc, AbstractSourceForgeSite fSite) throws RemoteException {
		EventsClient client = null;
		ProjectSite prjSite = null;
		IGalroToSite parent = fSite.getParent();
		// Walks up the parent chain to the nearest ProjectSite; the continue re-tests the loop
		// condition, which then ends the loop.
		while (prjSite == null && parent != null) {
			if (parent instanceof ProjectSite) {
				prjSite = (ProjectSite) parent;
				continue;
			}
			parent = parent.getParent();
		}
		if (prjSite != null) {			
			// The first EventsSite child of the project supplies the client.
			for (IGalroToSite child : prjSite.getChildren(true)) {
				if (child instanceof EventsSite) {
					client = ((EventsSite) child).getApiClient();
					break;
				}
			}
		}
		// Fallback: the first pluggable component on the server recognised as the Events
		// application; its base URL, the site's user id and the SOAP session id build the client.
		if (client == null) {
			PluggableComponentRow[] dataRows = sc.getConnection()
					.getIntegratedAppClient(false)
					.listPluggableComponents().getDataRows();
			for (PluggableComponentRow row : dataRows) {
				boolean isEventsApp = EventsIntegratedAppChildSiteProvider.isEventsApp(row);
				if (isEventsApp) {
					client = EventsClient.getClient(null,
							row.getBaseurl(),
							fSite.getUserId(),
							sc.getSessionId());
					break;
				}
			}
		}
		return client;
	}

	/**
	 * Returns repository data of the specified commit. This will query
	 * repository data from TeamForge if it is not cached yet. Returns null if
	 * the repository cannot be retrieved 
	 * 
	 * @param commit
	 *            commit summary whose repository is requested
	 * @return repository data
	 */
	public RepositoryDO getRepositoryData(SoapClient sc, CommitSummary commit) {
		// A null commit or a null source id yields null.
		String sourceId = commit == null ? null : commit.getSourceId();
		RepositoryDO repo = null;
		if (sourceId != null) {
			
			// Repositories are cached per source id, so commits from the same source need only one
			// server lookup.
			if (repositories != null && repositories.containsKey(sourceId)) {
				repo = repositories.get(sourceId);
			}
			
			if (repo == null && commit.getCtfItem() != null) {
				String ctfId = commit.getCtfItem().getCtfId();
				if (ctfId != null) {
					try {
						// Two server calls: the commit data fetched by ctf id gives the folder id,
						// which locates the repository.
						CommitDO commitDo = sc.getCommitData(ctfId);
						if (commitDo != null) {
							repo = sc.getRepositoryData(commitDo.getFolderId());
							// Only successful lookups are cached, so a failed one is tried again
							// for the next commit from that source.
							if (repo != null) {
								if (repositories == null) {
									repositories = new HashMap<String, RepositoryDO>();
								}
								repositories.put(sourceId, repo);
							}
						}
					} catch (Exception e) {
						// Errors are reported but not rethrown; the method then returns null and
						// the caller carries on.
						com.galroto.desktop.Activator.handleError(e);						
						Display.getDefault().syncExec(new Runnable() {
							public void run() {
								MessageDialog.openError(Display.getDefault().getActiveShell(), "TeamForge Repository", e.getMessage());
							}
						});
					}
				}
			}			
		}
		return repo;
	}

	/**
	 * Falls back to the project id of a query site's query when the site itself has none.
	 */
	private String getProjectId(AbstractSourceForgeSite site) {
		String prjId = site.getProjectId();
		if (Activator.isNullOrEmpty(prjId) && site instanceof QuerySite) {
			Query q = ((QuerySite) site).getQuery();
			if (q != null) {
				prjId = q.getProjectId();				
			}
		}
		return prjId;
	}
}
