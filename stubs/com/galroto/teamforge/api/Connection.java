/*
 * Stand-in for the GalroTo Desktop host (not served by any registry): only what the plug-in calls.
 */
package com.galroto.teamforge.api;

import com.galroto.teamforge.api.pluggable.IntegratedAppClient;
import com.galroto.teamforge.api.wiki.WikiClient;

/**
 * A connection to the TeamForge server, giving its service clients.
 */
public class Connection {

	private IntegratedAppClient integratedAppClient;
	private WikiClient wikiClient = new WikiClient();

	public Connection(IntegratedAppClient integratedAppClient) {
		this.integratedAppClient = integratedAppClient;
	}

	public IntegratedAppClient getIntegratedAppClient(boolean forceNew) {
		return integratedAppClient;
	}

	public WikiClient getWikiClient() {
		return wikiClient;
	}
}
