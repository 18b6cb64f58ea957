/*
 * Creates a reporting query under the first selected element, which must be a query container and
 * also a site in the galroto tree. The wizard opens empty for that container. On OK, the new query
 * takes the wizard's title, query string, project id and server URL, is attached to the container
 * as its parent, and is stored. The container is then refreshed so the new child shows up.
 * Cancelling the wizard changes nothing.
 */
package com.galroto.events.actions;

import com.galroto.desktop.IGalroToSite;
import com.galroto.desktop.views.GalroToSiteView;
import com.galroto.desktop.wizards.ClosableWizardDialog;
import com.galroto.events.IQueryContainer;
import com.galroto.events.ReportingQuerySite;
import com.galroto.events.wizards.ReportingQueryWizard;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.window.Window;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IActionDelegate;
import org.eclipse.ui.IObjectActionDelegate;
import org.eclipse.ui.IWorkbenchPart;

/**
 * Create a new reporting query in the selected query container.
 * 
 * 
 */
public class NewQueryAction extends Action implements IObjectActionDelegate,
		IActionDelegate {
	/**
	 * Never null: non-structured selections reset it to EMPTY.
	 */
	StructuredSelection currentSelection = StructuredSelection.EMPTY;

	/**
	 * Create a new query and add it to the GalroTo View.
	 */
	public void run(IAction action) {
		// Only the first selected element is used. It must be an IQueryContainer and also an
		// IGalroToSite, because of the casts below.
		IQueryContainer queryContainer = (IQueryContainer) currentSelection
				.getFirstElement();

		// Passing null as the query makes the wizard start with no existing values.
		ReportingQueryWizard wizard = new ReportingQueryWizard(null,
				queryContainer);
		WizardDialog wizardDialog = new ClosableWizardDialog(Display
				.getDefault().getActiveShell(), wizard);
		if (wizardDialog.open() == Window.OK) {
			ReportingQuerySite querySite = new ReportingQuerySite(wizard
					.getQueryTitle(), wizard.getQueryString());
			querySite.setProjectId(wizard.getProjectId());
			querySite.setServerUrl(wizard.getServerUrl());
			// Links the new query to its container in the tree.
			querySite.setParent((IGalroToSite) queryContainer);
			ReportingQuerySite.storeQuery(querySite, queryContainer);
			GalroToSiteView view = GalroToSiteView.getView();
			// If the view is not open, the query is still stored and only the refresh is skipped.
			if (view != null) {
				((IGalroToSite) queryContainer).refresh();
				view.refresh(queryContainer);
			}
		}
	}

	public void selectionChanged(IAction action, ISelection selection) {
		this.currentSelection = selection instanceof StructuredSelection ? (StructuredSelection) selection
				: StructuredSelection.EMPTY;
	}

	public void setActivePart(IAction action, IWorkbenchPart targetPart) {
		action.isEnabled();
	}
}
