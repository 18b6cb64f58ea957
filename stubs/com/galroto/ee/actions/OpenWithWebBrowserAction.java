/*
 * Stand-in for the GalroTo Desktop host (not served by any registry): only what the plug-in calls.
 */
package com.galroto.ee.actions;

import com.galroto.ee.SourceForgeSite;

/**
 * Opens TeamForge pages. There is no browser here: it prints the URL it would open.
 */
public class OpenWithWebBrowserAction {

	public static void OpenSsoUrl(SourceForgeSite site, String url, boolean internal) {
		System.out.println("Open " + url);
	}
}
