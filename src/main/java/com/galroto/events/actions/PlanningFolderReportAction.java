package com.galroto.events.actions;

import com.galroto.desktop.Activator;
import com.galroto.desktop.IGalroToSite;
import com.galroto.ee.PlanningFolderSite;
import com.galroto.ee.ProjectSite;
import com.galroto.ee.model.Artifact;
import com.galroto.ee.webclient.SoapClient;
import com.galroto.events.EventsIntegratedAppChildSiteProvider;
import com.galroto.events.EventsSite;
import com.galroto.events.api.EventsClient;
import com.galroto.events.api.ReportingQueryBuilder;
import com.galroto.events.api.model.ActivityHelper;
import com.galroto.events.api.model.CommitSummary;
import com.galroto.events.api.model.WorkItemSummary;
import com.galroto.events.dialogs.pf.WorkItemsDialog;
import com.galroto.teamforge.api.pluggable.PluggableComponentRow;
import com.galroto.teamforge.api.scm.CommitDO;
import com.galroto.teamforge.api.scm.RepositoryDO;

import java.lang.reflect.InvocationTargetException;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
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
 * Collects the commits associated with the selected planning folder's artifacts and their work
 * item associations, then shows them in a WorkItemsDialog.
 */
public class PlanningFolderReportAction extends ActionDelegate{

	/**
	 * Reference to the collection of sites selected in the right-click.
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
	 * The object which holds the result of the reports in memory.
	 */
	private WorkItemsDialog.Data data;
	/**
	 * Instance of the selected planning folder
	 */
	private PlanningFolderSite pfSite;
	/**
	 * Table of TeamForge repository meta-data so they can be reused.
	 * The repositories are indexed by the events integration source id.
	 */
	Map<String, RepositoryDO> repositories;
	
	
	@Override
	public void run(IAction action) {
		IRunnableWithProgress runnable = new IRunnableWithProgress(){

			public void run(IProgressMonitor monitor)
					throws InvocationTargetException, InterruptedException {
				// UNKNOWN shows an indeterminate progress bar.
				monitor.beginTask("Collecting data", IProgressMonitor.UNKNOWN);
				
				// The action instance is reused, so the flags are reset before each run.
				error = false;
				cancel = false;				
				// The action assumes the first selected element is a PlanningFolderSite; any other
				// element type fails this cast.
				pfSite = (PlanningFolderSite) fSelection.getFirstElement();
				SoapClient sc = SoapClient.getSoapClient(pfSite.getSourceForgeSite());
				
				try {
					EventsClient client = getEventsClient(sc, pfSite);
					
					if (client == null){
						// The runnable runs off the UI thread, so the error dialog is opened
						// through syncExec on the display thread.
						Display.getDefault().syncExec(new Runnable(){
							public void run() {
								MessageDialog.openError(Display.getDefault().getActiveShell(), "Missing Integrated Application", 
								"Couldn't find 'Events' integration. Make sure the integrated application is enabled in this TeamForge project");
							}});
						cancel = true;
						return;
					}
					
					monitor.subTask("Getting artifacts");					
					Collection<Artifact> pfArtifacts = sc.getPlanningFolderArtifacts(pfSite.getId(), true);
					Map<String, Artifact> artfTable = new HashMap <String, Artifact>();
					for (Artifact artf : pfArtifacts){
						// Artifacts are keyed by id, so a duplicate id keeps only the last one.
						artfTable.put(artf.getId(), artf);
					}
					
					String[] artfIds = new String[artfTable.size()];
					artfTable.keySet().toArray(artfIds);					
					// Each run starts from a fresh Data object, discarding earlier results. If the
					// client lookup above fails, the old object remains, but cancel blocks the
					// dialog.
					data = new WorkItemsDialog.Data();					

					String commitsQueryStr = ReportingQueryBuilder.Create().inProject(new String[] { pfSite.getProjectId() }).restrictTo(
							"commits").associatedTo(artfIds).build();
					monitor.subTask("Getting associated commits");
					data.commits = client.getActivities(commitsQueryStr);
					
					// With no commits, the associations and artifacts stay unset and the dialog
					// receives only the commit result.
					if (data.commits!=null && data.commits.getCount() > 0){

						// We requests the work item associations of the commits which are related to the planning folder artifacts
						String commitAssociationsQueryStr = ReportingQueryBuilder.Create().inProject(new String[] { pfSite.getProjectId() }).restrictTo(
								"commits").associatedTo(artfIds).associations().build();
						monitor.subTask("Getting commit associations");
						data.commitAssociations = client.getActivities(commitAssociationsQueryStr);
						
						// Creates a list of artifact objects so they can be passed to WorkItemsDialog object
						WorkItemSummary[] wiSummaries = ActivityHelper.getActivitySummaries(data.commitAssociations.getItems(), WorkItemSummary.class);	
						List<Artifact> artfList = new ArrayList<Artifact>();
						for (WorkItemSummary wiSummary : wiSummaries){
							// Work items are matched to planning folder artifacts by remote id.
							// Associations pointing outside the folder are dropped.
							Artifact artifact = artfTable.get(wiSummary.getRemoteId());
							if (artifact != null){
								artfList.add(artifact);
							}
						}
						Artifact[] artfArray = new Artifact[artfList.size()];
						artfList.toArray(artfArray);
						data.artifacts = artfArray;
						data.getWorkItemData();
					}					
				}
				catch (Exception e) {					
					Activator.handleError(e);
					
					// The error flag set below suppresses the results dialog.
					Display.getDefault().syncExec(new Runnable(){
						public void run() {
							MessageDialog.openError(Display.getDefault().getActiveShell(), 
									"Getting planning folder artifact list", e.getMessage());	
						}});
					error = true;
				}				
			}};
		
		// fork=true keeps the UI responsive during the remote calls; exceptions the runnable does
		// not catch itself arrive here.
		try {
			// Executes the above operation in a background thread.
			new ProgressMonitorDialog(Display.getDefault().getActiveShell()).run(true, true, runnable);
		} catch (Exception e) {			
			MessageDialog.openError(Display.getDefault().getActiveShell(), 
					"Planning Folder Events", e.getMessage());
			error = true;
		}
		
		// Displays the dialog if the previous background task completes successfully
		// and wasn't aborted.
		if (!error && !cancel && data != null){			
			try {	
				// Open the dialog to display the commit information.
				WorkItemsDialog dialog = new WorkItemsDialog(Display.getDefault()
						.getActiveShell(), data, pfSite, repositories);
				dialog.open();
			} catch (Exception e) {
				Activator.handleError(e);
				MessageDialog.openError(Display.getDefault().getActiveShell(),
						"Test", e.getMessage());
			}				
		}
	}

	@Override
	public void selectionChanged(IAction action, ISelection sel) {
		if (sel != null && sel instanceof IStructuredSelection){
			fSelection = (IStructuredSelection)sel;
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
    	EventsClient client = null;
    	
    	// Gets the parent project site.
    	ProjectSite prjSite = null;    	
    	IGalroToSite parent = pfSite.getParent();

    	// Walks up the site tree to the nearest ProjectSite; prjSite stays null if the root is
    	// reached first.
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
        	 // The first matching integrated app is used, authenticated with the current SOAP
        	 // session id.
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
		// A null commit or missing source id returns null without any remote call.
		String sourceId = commit==null? null: commit.getSourceId();
		RepositoryDO repo = null;
		
		// Without a source id the repository can't be resolved.
		if (sourceId != null){
			
			// First try to get the repository from a local table.
			if (repositories != null && repositories.containsKey(sourceId)){
				repo = repositories.get(sourceId);
			}
			
			// Still couldn't find it so we use the SOAP API.
			if (repo == null && commit.getCtfItem() != null){
				String ctfId = commit.getCtfItem().getCtfId();
				
				// The commit's folder id is needed to look up the repository. Errors are reported
				// and null is returned.
				try{
					// Obtains the repository folder id from a CommitDO object.
					if (ctfId != null){
						CommitDO commitDo = sc.getCommitData(ctfId);
						
						if (commitDo != null){
							// Obtains the repository meta-data using the folder id.
							repo = sc.getRepositoryData(commitDo.getFolderId());
							
							// Stores the repository meta-data in the local lookup table keyed by the source id.
							if (repo != null){
								if(repositories == null){
									repositories = new HashMap<String, RepositoryDO>();
								}
								// Only non-null repositories are cached, keyed by source id, so
								// repeat lookups skip both SOAP calls.
								repositories.put(sourceId, repo);
							}
						}
					}
				}
				catch (Exception e) {					
					Activator.handleError(e);
					MessageDialog.openError(Display.getDefault().getActiveShell(),
							"TeamForge Repository", e.getMessage());
				}
			}
		}
		return repo;
	}
}
