package com.galroto.events;

import com.galroto.desktop.IGalroToSite;
import com.galroto.desktop.views.GalroToSiteView;
import com.galroto.stubs.Example;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IActionDelegate;

/**
 * Starts the host as the example does, once per test run (Events server on a free port,
 * preferences in a temporary folder), and drives modal dialogs from timers.
 */
public class HostFixture {

	public interface ShellAction {
		void run(Shell shell) throws Exception;
	}

	private static GalroToSiteView view;

	public static synchronized GalroToSiteView view() throws Exception {
		if (view == null) {
			System.setProperty("galroto.prefs", Files.createTempDirectory("galroto-prefs").toString());
			view = Example.open(Display.getDefault(), 0);
		}
		return view;
	}

	/**
	 * The sample TeamForge data, its Events application pointing at the running stand-in.
	 */
	public static String siteData() throws Exception {
		view();
		return new String(Example.class.getResourceAsStream("/teamforge-sample.json").readAllBytes(), StandardCharsets.UTF_8)
				.replace("${EVENTS_URL}", Example.events.getBaseUrl());
	}

	/**
	 * Finds a node of the site tree by the texts of its path from the TeamForge site down.
	 */
	public static IGalroToSite node(String... path) throws Exception {
		IGalroToSite node = (IGalroToSite) ((Object[]) view().getViewer().getInput())[0];
		for (String text : path) {
			IGalroToSite next = null;
			for (IGalroToSite child : node.getChildren(true)) {
				if (text.equals(child.getText())) {
					next = child;
				}
			}
			if (next == null) {
				throw new AssertionError("No node " + text + " under " + node.getText());
			}
			node = next;
		}
		return node;
	}

	/**
	 * Selects the nodes in the tree and runs the action on them as the context menu does.
	 */
	public static void run(IActionDelegate delegate, Object... nodes) throws Exception {
		view().getViewer().refresh();
		for (Object node : nodes) {
			view().getViewer().reveal(node);
		}
		view().getViewer().setSelection(new StructuredSelection(nodes));
		Action action = new Action() {
		};
		delegate.selectionChanged(action, view().getSelection());
		delegate.run(action);
	}

	/**
	 * Once a shell with this title shows, runs the step on it. A step's failure is kept and thrown
	 * by check(); after 20 s without the shell every dialog is closed, so the action returns.
	 */
	public static void when(final String title, final ShellAction step) {
		final Display display = Display.getDefault();
		final long deadline = System.currentTimeMillis() + 20000;
		display.timerExec(50, new Runnable() {
			public void run() {
				for (Shell shell : display.getShells()) {
					if (shell.isVisible() && title.equals(shell.getText())) {
						try {
							step.run(shell);
						} catch (Throwable e) {
							failures.add(e);
							shell.close();
						}
						return;
					}
				}
				if (System.currentTimeMillis() < deadline) {
					display.timerExec(50, this);
				} else {
					failures.add(new AssertionError("No window '" + title + "' was shown"));
					for (Shell shell : display.getShells()) {
						if (shell != view.getShell()) {
							shell.close();
						}
					}
				}
			}
		});
	}

	private static List<Throwable> failures = new ArrayList<Throwable>();

	/**
	 * Throws the first failure of a step since the last check.
	 */
	public static void check() throws Throwable {
		if (!failures.isEmpty()) {
			Throwable failure = failures.get(0);
			failures.clear();
			throw failure;
		}
	}

	/**
	 * Returns the controls of the type under the composite, in creation order.
	 */
	public static <T extends Control> List<T> find(Composite composite, Class<T> type) {
		List<T> result = new ArrayList<T>();
		for (Control child : composite.getChildren()) {
			if (type.isInstance(child)) {
				result.add(type.cast(child));
			}
			if (child instanceof Composite) {
				result.addAll(find((Composite) child, type));
			}
		}
		return result;
	}

	/**
	 * Presses the button with this label (mnemonics aside), or ticks the check box.
	 */
	public static void press(Composite composite, String label) {
		for (Button button : find(composite, Button.class)) {
			if (label.equals(button.getText().replace("&", ""))) {
				if ((button.getStyle() & SWT.CHECK) != 0) {
					button.setSelection(!button.getSelection());
				}
				button.notifyListeners(SWT.Selection, new Event());
				return;
			}
		}
		throw new AssertionError("No button " + label);
	}
}
