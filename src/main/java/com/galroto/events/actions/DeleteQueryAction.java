/*
 * Deletes every saved reporting query in the current selection, then refreshes each distinct
 * parent of those queries in the model and in the view. The workbench calls selectionChanged
 * before run and stores the structured selection that run later walks. Items that are not
 * ReportingQuerySite are skipped.
 */
package com.galroto.events.actions;

import com.galroto.desktop.IGalroToSite;
import com.galroto.desktop.views.GalroToSiteView;
import com.galroto.events.ReportingQuerySite;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.ui.IActionDelegate;
import org.eclipse.ui.IObjectActionDelegate;
import org.eclipse.ui.IWorkbenchPart;

/**
 * Delete the selected saved queries and refresh their parents in the
 * galroto view.
 * 
 * 
 */
public class DeleteQueryAction extends Action implements
		IObjectActionDelegate, IActionDelegate {
	/**
	 * Starts as EMPTY and is reset to EMPTY for non-structured selections, so it is never null.
	 */
	StructuredSelection currentSelection = StructuredSelection.EMPTY;

	public void run(IAction action) {
		List<IGalroToSite> parents = new ArrayList<IGalroToSite>();
		IStructuredSelection selection = currentSelection;
		for (Iterator<Object> iter = selection.iterator(); iter.hasNext();) {
			Object selectedItem = iter.next();
			if (selectedItem instanceof ReportingQuerySite) {
				ReportingQuerySite querySite = (ReportingQuerySite) selectedItem;
				// Each parent is recorded once, so a folder holding several deleted queries is
				// refreshed only once.
				if (!parents.contains(querySite.getParent())) {
					parents.add(querySite.getParent());
				}
				querySite.discard();
			}
		}
		// If the view is not open, the queries are still discarded but no parent is refreshed.
		if (GalroToSiteView.getView() != null) {
			for (IGalroToSite parent: parents) {
				parent.refresh();
				GalroToSiteView.getView().refresh(parent);
			}
		} else {
			return;
		}
	}

	public void selectionChanged(IAction action, ISelection selection) {
		currentSelection = selection instanceof StructuredSelection ? (StructuredSelection) selection
				: StructuredSelection.EMPTY;
		if (action != null) {
			action.setEnabled(isEnabledForSelection());
		}
	}

	public void setActivePart(IAction action, IWorkbenchPart targetPart) {
		action.isEnabled();
	}

	/**
	 * Returns true if there is a current selection.
	 */
	private boolean isEnabledForSelection() {
		// The field is never null, so this returns true for every selection, empty ones included.
		if (currentSelection != null) {
			return true;
		}
		return false;
	}

}
