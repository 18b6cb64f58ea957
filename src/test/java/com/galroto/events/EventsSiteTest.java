/*
 * Checks when a project node gets an Events child, and which stored reporting queries that child
 * lists. The tests read the shared host tree through HostFixture, or parse a site from edited
 * sample data, and then filter the children by class. The query test writes to the shared
 * preferences and removes everything in a finally block, so later tests start from the same store.
 */
package com.galroto.events;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.galroto.desktop.IGalroToSite;
import com.galroto.ee.SourceForgeSite;
import com.galroto.ee.webclient.SoapClient;
import com.galroto.stubs.Example;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.osgi.service.prefs.Preferences;

class EventsSiteTest {

	@Test
	void showsAnEventsNodeForTheLinkedEventsApp() throws Exception {
		// Galaxy has the linked app, so it gets exactly one Events node; Nebula gets none.
		List<EventsSite> galaxy = eventsSites(HostFixture.node("Galaxy"));
		assertEquals(1, galaxy.size());
		assertEquals("Events", galaxy.get(0).getText());
		assertEquals(Example.events.getBaseUrl(), galaxy.get(0).getServerUrl());
		assertEquals("https://teamforge.example.com/sf/pluggable/do/viewPluggableComponent/projects.galaxy/pia1001",
				galaxy.get(0).getSiteUrl());
		assertEquals(0, eventsSites(HostFixture.node("Nebula")).size());
	}

	@Test
	void showsNoEventsNodeForADisabledAppOrAnotherBaseUrl() throws Exception {
		String url = Example.events.getBaseUrl();
		// A trailing slash on the app's base URL still matches. An app marked disabled gives no
		// node, and so does a base URL with an extra path segment.
		assertEquals(1, eventsSites(variant(1, url + "/", "true")).size());
		assertEquals(0, eventsSites(variant(2, url, "false")).size());
		assertEquals(0, eventsSites(variant(3, url + "/api", "true")).size());
	}

	@Test
	void listsTheQueriesOfItsProjectAndServer() throws Exception {
		EventsSite events = eventsSites(HostFixture.node("Galaxy")).get(0);
		String url = events.getServerUrl();
		List<ReportingQuerySite> stored = new ArrayList<ReportingQuerySite>();
		stored.add(store(events, "Mine", "proj1001", url));
		// Written straight to preferences with a description and a server URL but no project id;
		// the assertion below expects it to be listed.
		Preferences anyProject = events.getSourceForgeSite().getPreferences(ReportingQuerySite.PREF_EVENTS_QUERIES_NODE).node("anyProject");
		anyProject.put(ReportingQuerySite.NODE_DESCRIPTION, "Any project");
		anyProject.put(ReportingQuerySite.NODE_SERVER_URL, url);
		stored.add(store(events, "Nebula's", "proj1002", url));
		// Same project but a different server, so the Events node must not list this query.
		stored.add(store(events, "Other server", "proj1001", "http://127.0.0.1:1/orc"));
		try {
			events.refresh();
			List<String> listed = new ArrayList<String>();
			for (IGalroToSite child : events.getChildren(true)) {
				listed.add(child.getText());
				assertSame(events, child.getParent());
			}
			// Sorted because the listing order is not part of the check. The two queries left out
			// are "Nebula's", stored under proj1002, and "Other server".
			assertEquals(List.of("Any project", "Mine"), listed.stream().sorted().toList());
		} finally {
			for (ReportingQuerySite query : stored) {
				query.discard();
			}
			anyProject.removeNode();
			events.refresh();
		}
	}

	private static ReportingQuerySite store(EventsSite events, String title, String projectId, String serverUrl) {
		ReportingQuerySite query = new ReportingQuerySite(title, "count");
		query.setProjectId(projectId);
		query.setServerUrl(serverUrl);
		query.setParent(events);
		ReportingQuerySite.storeQuery(query, events);
		return query;
	}

	/**
	 * The project Galaxy of a copy of the sample site on its own connection URL, with the Events
	 * app at the given base URL, enabled or not.
	 */
	private static IGalroToSite variant(int n, String eventsUrl, String enabled) throws Exception {
		// Gives each variant its own connection URL and replaces the app's base URL and enabled
		// flag. The second replace changes the text only when the sample contains that exact
		// fragment.
		String data = HostFixture.siteData()
				.replace("\"connectionUrl\": \"https://teamforge.example.com\"", "\"connectionUrl\": \"https://tf" + n + ".example.com\"")
				.replace("\"" + Example.events.getBaseUrl() + "\", \"enabled\": true", "\"" + eventsUrl + "\", \"enabled\": " + enabled);
		SourceForgeSite site = SoapClient.createSite(new StringReader(data));
		for (IGalroToSite child : site.getChildren(true)) {
			if ("Galaxy".equals(child.getText())) {
				return child;
			}
		}
		throw new AssertionError("No project Galaxy");
	}

	private static List<EventsSite> eventsSites(IGalroToSite project) {
		List<EventsSite> result = new ArrayList<EventsSite>();
		for (IGalroToSite child : project.getChildren(true)) {
			if (child instanceof EventsSite) {
				result.add((EventsSite) child);
			}
		}
		return result;
	}
}
