package com.galroto.events.actions;

import com.galroto.desktop.Activator;
import com.galroto.desktop.IGalroToSite;
import com.galroto.ee.PlanningFolderSite;
import com.galroto.ee.ProjectSite;
import com.galroto.ee.SourceForgeSite;
import com.galroto.ee.model.Artifact;
import com.galroto.ee.webclient.SoapClient;
import com.galroto.events.EventsIntegratedAppChildSiteProvider;
import com.galroto.events.EventsSite;
import com.galroto.events.api.EventsClient;
import com.galroto.events.api.ReportingQueryBuilder;
import com.galroto.events.api.model.Activities;
import com.galroto.events.api.model.ActivitySummary;
import com.galroto.events.api.model.CommitSummary;
import com.galroto.events.dialogs.pf.ScmChangesDialog;
import com.galroto.teamforge.api.pluggable.PluggableComponentRow;
import com.galroto.teamforge.api.scm.CommitDO;
import com.galroto.teamforge.api.scm.RepositoryDO;

import java.lang.reflect.InvocationTargetException;
import java.rmi.RemoteException;
import java.util.Collection;
import java.util.HashMap;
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
 * Collects information about repository commits and shows the information in a dialog.
 */
public class PfChangedFilesAction extends ActionDelegate{

	/**
	 * Set only by selectionChanged. run() casts its first element to PlanningFolderSite, so the
	 * action must only be enabled on planning folder selections.
	 */
	private IStructuredSelection fSelection;
	/**
	 * It becomes true when a background task completes with an error.
	 */
	private boolean error;
	/**
	 * It becomes true when the operation is aborted because no Events integration was found.
	 */
	private boolean cancel;
	/**
	 * Table of TeamForge repository meta-data so they can be reused. The repositories are indexed by the events integration source id.
	 */
	private Map<String, RepositoryDO> sourceIdToRepoTable;
	/**
	 * References to the artifacts from the planning folder so they can be reused.
	 */
	private Map<String, Artifact> artifacts;
	/**
	 * Reference to the commits reported by the Events integrated app. Obtained via the API for Reporting.
	 */
	private Activities commits;
	/**
	 * Associations of the above commits.
	 */
	private Activities commitAssociations;
	private SourceForgeSite tfSite;
	private PlanningFolderSite pfSite;
	
	/**
	 * Selections that are not structured are ignored, so the last structured selection stays in
	 * effect.
	 */
	public void selectionChanged(IAction action, ISelection sel) {
		if (sel != null && sel instanceof IStructuredSelection){
			fSelection = (IStructuredSelection)sel;
		}
	}

	@Override
	public void run(IAction action) {
		IRunnableWithProgress runnable = new IRunnableWithProgress(){

			@Override
			public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
				// UNKNOWN shows an indeterminate progress bar
				// because the number of remote calls is not known up front.
				monitor.beginTask("Collecting report data", IProgressMonitor.UNKNOWN);
				// The action instance is reused across invocations, so both flags are cleared
				// before each run; otherwise one failure would block every later dialog.
				error = false;
				cancel = false;
				
				// Gets an instance to the selected site.
				pfSite = (PlanningFolderSite) fSelection.getFirstElement();
				tfSite = pfSite.getSourceForgeSite();
				SoapClient sc = SoapClient.getSoapClient(tfSite);
				
				try {
					// Gets an instance of the EventsClient proxy
					EventsClient client = getEventsClient(sc, pfSite);
					
					// No Events integration found.
					if (client == null){
						// The runnable is forked to a background thread, and SWT widgets may only
						// be touched on the display thread. syncExec waits until the message box
						// is closed.
						Display.getDefault().syncExec(new Runnable(){
							public void run() {
								MessageDialog.openError(Display.getDefault().getActiveShell(), "Missing Integrated Application", 
								"Couldn't find 'Events' integration. Make sure the integrated application is enabled in this TeamForge project");
							}});
						cancel = true;
						return;
					}
					
					monitor.subTask("Getting planning folder artifact list");					
					
					// Gets the list of artifacts in the planning folder.
					Collection<Artifact> pfArtifacts = sc.getPlanningFolderArtifacts(pfSite.getId(), true);
					
					// Stores the artifacts in a look up table.
					Map<String, Artifact> artfTable = new HashMap <String, Artifact>();
					// Artifacts are keyed by id, so a duplicate id keeps only the last artifact
					// returned.
					for (Artifact artf : pfArtifacts){			
						artfTable.put(artf.getId(), artf);
					}
					
					// An array of artifact ids.
					String[] artfIds = new String[artfTable.size()];
					// The array is pre-sized to the key count, so toArray fills it in place rather
					// than allocating a new one.
					artfTable.keySet().toArray(artfIds);	
					
					// Builds a query to get the commits associated to the planning folder artifacts.
					String commitsQueryStr = ReportingQueryBuilder.Create().inProject(new String[] { pfSite.getProjectId() }).associatedTo(artfIds).restrictTo(
							"commits").build();					

					monitor.subTask("Getting commit activities which are associated to planning folder artifacts");
					// This replaces any result from a previous run. If the client lookup above
					// fails, the old value remains, but cancel keeps the dialog from opening.
					commits = client.getActivities(commitsQueryStr);
					// Cleared here so the associations and artifacts of an earlier run never carry over.
					commitAssociations = null;
					artifacts = null;
					
					// Gets the repository meta-data for the associated commits.
					if (commits != null && commits.getCount() > 0){
						// Only CommitSummary items can be resolved to a repository; other activity
						// types are skipped. Each call fills sourceIdToRepoTable for the dialog.
						for( ActivitySummary c : commits.getItems()){
							if (c instanceof CommitSummary) getRepositoryData(sc, (CommitSummary)c);
						}
						commitAssociations = client.getActivities(ReportingQueryBuilder.Create().inProject(new String[] { pfSite.getProjectId() })
								.restrictTo("commits").associatedTo(artfIds).associations().build());

						// The commit queries were successful so store the artifacts at top level so they can be reused by the dialog of the current 
						// dialog if needed.
						artifacts = artfTable;
					}
				}
				catch (Exception e) {					
					// The error flag set below suppresses the results dialog after this message.
					Activator.handleError(e);
					
					Display.getDefault().syncExec(new Runnable(){
						public void run() {
							MessageDialog.openError(Display.getDefault().getActiveShell(), 
									"Collecting report data", e.getMessage());	
						}});
					error = true;
				}
			}};

		
		// fork=true runs the runnable off the UI thread; cancelable=true shows a Cancel button.
		// Exceptions the runnable does not catch itself arrive here wrapped.
		try {
			// Executes the above operation in a background thread.			
			new ProgressMonitorDialog(Display.getDefault().getActiveShell()).run(true, true, runnable);
		} catch (Exception e) {			
			MessageDialog.openError(Display.getDefault().getActiveShell(), 
					"SCM Changes", e.getMessage());
			error = true;
		}
		
		// Displays the dialog if the previous background task completes successfully and wasn't aborted.
		if (!error && !cancel && commits != null){			
			// This block runs only when the background task finished without error or abort and
			// produced a commit result.
			try {	
				// Open the dialog to display the commit information.
				ScmChangesDialog dialog = new ScmChangesDialog(Display.getDefault()
						.getActiveShell());
				
				// Sets the dialog's input data
				dialog.setInput(pfSite, commits, commitAssociations, artifacts, sourceIdToRepoTable);
				dialog.open();
			} catch (Exception e) {
				Activator.handleError(e);
				MessageDialog.openError(Display.getDefault().getActiveShell(),
						"Test", e.getMessage());
			}				
		}
	}
	
	/**
	 * Returns a reference to the Events integration client proxy. First tries to used the Events site enabled in the current project.
	 * If not found, looks for an enabled instance of the Events integration app instance in the current TeamForge Server and tries to connect
	 * to it.
	 * 
	 * @param sc
	 * 		TeamForge Web services
	 * @param pfSite
	 * 		instance of the selected planning folder site.
	 * @return
	 * 		the Events client, or null if no Events integration was found.
	 * @throws RemoteException
	 */
	private EventsClient getEventsClient(SoapClient sc, PlanningFolderSite pfSite) throws RemoteException{
    	// Lookup order: first an Events site enabled under the project, then any Events integrated
    	// app registered on the server.
    	EventsClient client = null;
    	
    	// Gets the parent project site.
    	ProjectSite prjSite = null;    	
    	IGalroToSite parent = pfSite.getParent();

    	// Walks up the site tree until it reaches a ProjectSite or the root. prjSite stays null
    	// for a folder with no project ancestor.
    	while(prjSite == null && parent != null){
    		if (parent instanceof ProjectSite){
    			prjSite = (ProjectSite)parent;
    		}
    		else{
    			parent = parent.getParent();
    		}
    	}
    	
    	// The project site was found.
    	if (prjSite != null){
    		
    		// Checks if the Events site is enabled in the project.
        	IGalroToSite[] children = prjSite.getChildren(true);
        	// The first EventsSite child found is used.
        	for (IGalroToSite child : children){
        		if (child instanceof EventsSite){
        			client = ((EventsSite)child).getApiClient();
        			break;
        		}    		
        	}
    	}
    	
    	// The events site is not enabled in the current project so we'll try to find one configured
    	// in the TeamForge Server.
    	if (client == null){
    		
    		 // Looks for a pluggable component (integrated app) which has the Events integration URL.
    		 PluggableComponentRow[] rows = sc.getConnection().getIntegratedAppClient(false).listPluggableComponents().getDataRows();
        	 // The first matching integrated app is used. Its client authenticates with the
        	 // current SOAP session id and the folder's user id.
        	 for(PluggableComponentRow row : rows){
        		 
        		 // Checks if the integration URL is the one for the Events integration.
        		 if (EventsIntegratedAppChildSiteProvider.isEventsApp(row)){
        			 
        			 //Creates a instance of the client to access the Events API.
        			 client = EventsClient.getClient(null,
        					 row.getBaseurl(),
        					 pfSite.getUserId(), //username
        					 sc.getSessionId());
        			 
        			 break;
        		 }
        	 }
    	}
    	
    	// This is null when neither the project nor the server has an Events integration.
    	return client;
    }

	/**
	 * Gets the repository meta-data using the meta-data in the commit activity. We store the repository locally so it can be reused for other
	 * search results.
	 * 
	 * @param sc
	 * 		TeamForge Web services
	 * @param commit
	 * 		reference to the CommitSummary object returned by the reporting API
	 * @return
	 * 		repository meta-data. In other words, an instance of the repository SOAP DO.
	 */
	public RepositoryDO getRepositoryData(SoapClient sc, CommitSummary commit){
		// A null commit or a commit without a source id yields null and makes no remote call.
		String sourceId = commit==null? null: commit.getSourceId();
		RepositoryDO repo = null;
		
		// Without a source id the repository can't be resolved.
		if (sourceId != null){
			
			// First try to get the repository from a local table.
			if (sourceIdToRepoTable != null && sourceIdToRepoTable.containsKey(sourceId)){
				// Only non-null repositories are stored, so a cache hit is always usable.
				repo = sourceIdToRepoTable.get(sourceId);
			}
			
			// Still couldn't find it so we use the SOAP API.
			if (repo == null && commit.getCtfItem() != null){
				String ctfId = commit.getCtfItem().getCtfId();
				
				// Two SOAP calls are needed: the commit gives the folder id, and the folder id
				// gives the repository. A failure is reported and the method returns null.
				try{
					// Obtains the repository folder id from a CommitDO object.
					if (ctfId != null){
						CommitDO commitDo = sc.getCommitData(ctfId);
						
						if (commitDo != null){
							// Obtains the repository meta-data using the folder id.
							repo = sc.getRepositoryData(commitDo.getFolderId());
							
							// Stores the repository meta-data in the local lookup table keyed by the source id.
							if (repo != null){
								if(sourceIdToRepoTable == null){
									sourceIdToRepoTable = new HashMap<String, RepositoryDO>();
								}
								// Caching by source id means commits from the same source cost the
								// two SOAP calls only once per action instance.
								sourceIdToRepoTable.put(sourceId, repo);
							}
						}
					}
				}
				catch (Exception e) {					
					Activator.handleError(e);
					Display.getDefault().syncExec(new Runnable() {
						public void run() {
							MessageDialog.openError(Display.getDefault().getActiveShell(),
									"TeamForge Repository", e.getMessage());
						}
					});
				}
			}
		}
		// This is null when the repository could not be resolved.
		return repo;
	}
}
