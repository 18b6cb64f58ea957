/*
 * Opens the query wizard for each selected reporting query in turn and writes the edited title,
 * query string, project id and server URL back to that query. Each query is reloaded from its
 * owning site before editing. The old stored copy is then discarded, and the updated one is stored
 * and refreshed in the view. Parents whose child changed its title are refreshed once at the end.
 * selectionChanged must have stored a structured selection before run is called.
 */
package com.galroto.events.actions;

import com.galroto.desktop.IGalroToSite;
import com.galroto.desktop.views.GalroToSiteView;
import com.galroto.desktop.wizards.ClosableWizardDialog;
import com.galroto.ee.IGerritQueryContainer;
import com.galroto.events.IQueryContainer;
import com.galroto.events.ReportingQuerySite;
import com.galroto.events.wizards.ReportingQueryWizard;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.window.Window;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.actions.ActionDelegate;

/**
 * Edit a reporting query
 * 
 * 
 */
public class EditQueryAction extends ActionDelegate {

    /**
     * Stays null until a structured selection arrives; a non-structured selection leaves the
     * previous value in place.
     */
    private IStructuredSelection currentSelection;

    public void run(IAction action) {
        List<IGalroToSite> parents = new ArrayList<IGalroToSite>();
        for (Iterator iter = currentSelection.iterator(); iter.hasNext();) {
            Object site = iter.next();
            if (!(site instanceof ReportingQuerySite)) {
                continue;
            }
            ReportingQuerySite querySite = (ReportingQuerySite) site;
            // The wizard is seeded with this fresh copy from the owning site, while the edits are
            // applied to the selected querySite itself.
            ReportingQuerySite refreshedQuery = querySite.getOrchestrateSite()
                    .getQuery(querySite);
            // Stays null unless the parent is an IGerritQueryContainer; the wizard and storeQuery
            // then receive null.
            IQueryContainer queryContainer = null;
            if (querySite.getParent() instanceof IGerritQueryContainer) {
                queryContainer = (IQueryContainer) querySite.getParent();
            }
            ReportingQueryWizard wizard = new ReportingQueryWizard(
                    refreshedQuery, queryContainer);
            WizardDialog wizardDialog = new ClosableWizardDialog(Display
                    .getDefault().getActiveShell(), wizard);
            // Cancelling stops the whole loop, so later selected queries are not edited, but
            // parents gathered for earlier ones are still refreshed below.
            if (wizardDialog.open() == Window.CANCEL) {
                break;
            }
            // Only a title change puts the parent on the refresh list, and each parent is listed
            // once.
            if (!wizard.getQueryTitle().equals(querySite.getText()) && !parents.contains(querySite.getParent())) {
                parents.add(querySite.getParent());
            }
            // The old stored query is discarded before its fields change and it is stored again.
            querySite.discard();
            querySite.setText(wizard.getQueryTitle());
            querySite.setQueryString(wizard.getQueryString());
            querySite.setProjectId(wizard.getProjectId());
            querySite.setServerUrl(wizard.getServerUrl());
            ReportingQuerySite.storeQuery(querySite, queryContainer);
            querySite.refresh();
            GalroToSiteView.getView().refresh(querySite);
        }
        for (Iterator iter = parents.iterator(); iter.hasNext();) {
            IGalroToSite parent = (IGalroToSite) iter.next();
            parent.refresh();
            GalroToSiteView.getView().refresh(parent);
            
        }
    }

    public void selectionChanged(IAction action, ISelection sel) {
        if (sel instanceof IStructuredSelection) {
            currentSelection = (IStructuredSelection) sel;
        }
        if (action != null) {
            action.setEnabled(isEnabledForSelection());
        }
    }

    private boolean isEnabledForSelection() {
        // Becomes true once any structured selection has been received, even an empty one, and
        // stays true afterwards.
        if (currentSelection != null) {
            return true;
        }
        return false;
    }
}
