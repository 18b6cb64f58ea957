/*
 * Stand-in for the GalroTo Desktop host (not served by any registry): only what the plug-in calls.
 */
package com.galroto.desktop.views;

import com.galroto.desktop.Activator;
import com.galroto.desktop.IGalroToSite;
import com.galroto.ee.AbstractSourceForgeSite;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IActionDelegate;

/**
 * The site tree of the desktop, in a window of its own. Its context menu lists the actions that
 * plug-ins contribute for the class of the selected node, and Delete where the node has a delete
 * action; a double-click goes to the node.
 */
public class GalroToSiteView {

	private static GalroToSiteView view;
	/**
	 * Object class, label and action class of each contributed action.
	 */
	private static List<String[]> contributions = new ArrayList<String[]>();
	private Shell shell;
	private TreeViewer viewer;

	public static GalroToSiteView getView() {
		return view;
	}

	public static void addObjectAction(String objectClass, String label, String actionClass) {
		contributions.add(new String[] { objectClass, label, actionClass });
	}

	public GalroToSiteView(Display display, IGalroToSite root) {
		shell = new Shell(display);
		shell.setText("GalroTo Sites");
		shell.setLayout(new FillLayout());
		shell.setSize(500, 600);
		viewer = new TreeViewer(shell, SWT.MULTI | SWT.BORDER);
		viewer.setContentProvider(new ITreeContentProvider() {
			public Object[] getElements(Object input) {
				return (Object[]) input;
			}

			public Object[] getChildren(Object parent) {
				return ((IGalroToSite) parent).getChildren(true);
			}

			public Object getParent(Object element) {
				return ((IGalroToSite) element).getParent();
			}

			public boolean hasChildren(Object element) {
				return ((IGalroToSite) element).hasChildren();
			}

			public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
			}

			public void dispose() {
			}
		});
		viewer.setLabelProvider(new LabelProvider() {
			public String getText(Object element) {
				return ((IGalroToSite) element).getText();
			}

			public Image getImage(Object element) {
				return ((IGalroToSite) element).getImage();
			}
		});
		viewer.setInput(new Object[] { root });
		viewer.addDoubleClickListener(new IDoubleClickListener() {
			public void doubleClick(DoubleClickEvent event) {
				Object element = ((IStructuredSelection) event.getSelection()).getFirstElement();
				if (element instanceof AbstractSourceForgeSite) {
					((AbstractSourceForgeSite) element).doubleClick(viewer);
				}
			}
		});
		MenuManager menuManager = new MenuManager();
		menuManager.setRemoveAllWhenShown(true);
		menuManager.addMenuListener(new IMenuListener() {
			public void menuAboutToShow(IMenuManager manager) {
				fillMenu(manager);
			}
		});
		viewer.getTree().setMenu(menuManager.createContextMenu(viewer.getTree()));
		view = this;
	}

	public Shell getShell() {
		return shell;
	}

	public TreeViewer getViewer() {
		return viewer;
	}

	public ISelection getSelection() {
		return viewer.getSelection();
	}

	public void refresh(Object element) {
		viewer.refresh(element);
	}

	private void fillMenu(IMenuManager manager) {
		Object element = ((IStructuredSelection) getSelection()).getFirstElement();
		for (final String[] contribution : contributions) {
			try {
				if (Class.forName(contribution[0]).isInstance(element)) {
					manager.add(new Action(contribution[1]) {
						public void run() {
							runDelegate(contribution[2], this);
						}
					});
				}
			} catch (ClassNotFoundException e) {
				Activator.handleError(e);
			}
		}
		if (element instanceof AbstractSourceForgeSite) {
			final IActionDelegate deleteAction = ((AbstractSourceForgeSite) element).getDeleteAction();
			if (deleteAction != null) {
				manager.add(new Action("Delete") {
					public void run() {
						deleteAction.run(this);
					}
				});
			}
		}
	}

	/**
	 * Makes the contributed action delegate and hands it the selection before running it.
	 */
	private void runDelegate(String actionClass, IAction action) {
		try {
			IActionDelegate delegate = (IActionDelegate) Class.forName(actionClass).getDeclaredConstructor().newInstance();
			delegate.selectionChanged(action, getSelection());
			delegate.run(action);
		} catch (Exception e) {
			Activator.handleError(e);
		}
	}
}
