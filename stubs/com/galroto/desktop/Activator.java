/*
 * Stand-in for the GalroTo Desktop host (not served by any registry): only what the plug-in calls.
 */
package com.galroto.desktop;

import org.eclipse.jface.dialogs.DialogSettings;
import org.eclipse.jface.dialogs.IDialogSettings;

/**
 * The desktop part of the host: error reporting and the dialog settings, kept for the run.
 */
public class Activator {

	private static Activator plugin = new Activator();
	private IDialogSettings dialogSettings = new DialogSettings("Workbench");

	public static Activator getDefault() {
		return plugin;
	}

	public IDialogSettings getDialogSettings() {
		return dialogSettings;
	}

	/**
	 * Reports the error on standard error.
	 */
	public static void handleError(Throwable e) {
		System.err.println("Error: " + e);
	}
}
