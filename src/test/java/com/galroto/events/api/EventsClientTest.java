/*
 * Runs the Events client end to end against a local server started once on a free port from sample
 * data, under the /orc context. The shared client covers typed activity parsing, count answers,
 * server errors and report-tree navigation. The version test builds its own client so that the
 * probing state starts fresh. The version-one test runs a small HttpServer that sends back a fixed
 * body.
 */
package com.galroto.events.api;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galroto.events.api.model.Activities;
import com.galroto.events.api.model.ActivityHelper;
import com.galroto.events.api.model.ActivitySummary;
import com.galroto.events.api.model.BuildSummary;
import com.galroto.events.api.model.CommitSummary;
import com.galroto.events.api.model.CustomSummary;
import com.galroto.events.api.model.ReportNode;
import com.galroto.events.api.model.ReviewRequestSummary;
import com.galroto.events.api.model.WorkItemSummary;
import com.galroto.stubs.events.EventsServer;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;

import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The client jobs through EventsClient, against the Events server stand-in on a free port.
 */
class EventsClientTest {

	private static EventsServer server;

	private static EventsClient client;

	@BeforeAll
	static void startServer() throws Exception {
		server = EventsServer.start(0, "/orc", new InputStreamReader(
				EventsClientTest.class.getResourceAsStream("/events-sample.json"), StandardCharsets.UTF_8));
		client = new EventsClient(null, server.getBaseUrl(), "admin", "session-1");
	}

	@AfterAll
	static void stopServer() {
		server.stop();
	}

	private static String[] ids(ActivitySummary[] items) {
		List<String> result = new ArrayList<String>();
		for (ActivitySummary item : items) {
			result.add(item.getId());
		}
		// Passing a zero-length array lets toArray create a new String array of the right size.
		return result.toArray(new String[0]);
	}

	private static Date date(String iso) {
		// Parses ISO-8601 instants with a Z offset, so expected times are compared as UTC
		// instants.
		return Date.from(Instant.parse(iso));
	}

	@Test
	void versionProbeSettlesOnTwoAndSetApiVersionChangesIt() throws Exception {
		EventsClient probing = new EventsClient(null, server.getBaseUrl(), "admin", "session-1");
		// Before any request the version is unknown; asking for the API URL probes the server and
		// settles on 2.
		assertNull(probing.getApiVersion());
		assertEquals(server.getBaseUrl() + "/api/2/", probing.getApiUrl());
		assertEquals("2", probing.getApiVersion());

		probing.setApiVersion("1");
		assertEquals(server.getBaseUrl() + "/api/1/", probing.getApiUrl());
		// With the version forced to 1, a query against this server fails.
		assertThrows(Exception.class, () -> probing.run("limit 1"));

		// Clearing the version makes the next call probe again.
		probing.setApiVersion(null);
		assertEquals(1, probing.getActivities("limit 1").getCount());
		assertEquals("2", probing.getApiVersion());
	}

	@Test
	void getActivitiesTurnsEachTypeIntoItsClass() throws Exception {
		Activities activities = client.getActivities(
				ReportingQueryBuilder.Create().inProject(new String[] { "proj1001" }).build());
		ActivitySummary[] items = activities.getItems();
		// The count and the item array both give 12.
		assertEquals(12, activities.getCount());
		assertEquals(12, items.length);

		// Each lookup finds the item by id and names the class it must have been parsed into.
		CommitSummary svn = ActivityHelper.getActivitySummary(items, "commit-1", CommitSummary.class);
		assertEquals("CommitSummary", svn.getType());
		assertEquals("src-svn", svn.getSourceId());
		assertEquals("1234", svn.getRevisionNumber());
		assertEquals("alice", svn.getCreatedBy());
		assertEquals("Fix login with long passwords [artf1001]", svn.getMessage());
		assertTrue(svn.isSettled());
		assertEquals(date("2026-11-10T09:15:00Z"), svn.getCreatedAt());
		assertEquals(date("2026-11-10T09:15:00Z"), svn.getTimeCreated());
		// Associated ids come back in answer order, split into linked item ids and the ids of
		// other activities.
		assertArrayEquals(new String[] { "artf1001", "cmmt1001" }, svn.getAssociatedCtfIds());
		assertArrayEquals(new String[] { "review-1", "build-1", "workitem-1" }, svn.getAssociatedActivitySummaryIds());
		assertEquals(2, svn.getPathChanges().length);
		assertEquals("trunk/src/PasswordPolicy.java", svn.getPathChanges()[1].getPath());
		// Index 1 is the second path change, an added file.
		assertEquals("added", svn.getPathChanges()[1].getType());
		assertEquals("ci-1", svn.getCtfItem().getId());
		assertEquals("cmmt1001", svn.getCtfItem().getCtfId());
		assertEquals("artf1001", svn.getCtfItem().getCtfAssociations()[0].getCtfId());

		// Offsets with and without milliseconds, and "item_id" standing in for "ctf_id".
		assertEquals(date("2026-11-12T13:02:31Z"),
				ActivityHelper.getActivitySummary(items, "commit-2", CommitSummary.class).getCreatedAt());
		CommitSummary git = ActivityHelper.getActivitySummary(items, "commit-3", CommitSummary.class);
		assertEquals(date("2026-11-14T13:45:10.250Z"), git.getCreatedAt());
		assertEquals("cmmt1003", git.getCtfItem().getCtfId());

		ReviewRequestSummary review = ActivityHelper.getActivitySummary(items, "review-1", ReviewRequestSummary.class);
		assertEquals("42", review.getRemoteId());
		assertEquals("bob", review.getCreatedBy());
		assertEquals("https://reviews.example.com/r/42", review.getLink());
		assertEquals("Review login fix", review.getSummary());
		// The opaque id is a separate field from the remote id.
		assertEquals("rb-42", review.getOpaqueId());

		BuildSummary passed = ActivityHelper.getActivitySummary(items, "build-1", BuildSummary.class);
		assertEquals("SUCCESS", passed.getStatus().getType());
		assertEquals("https://ci.example.com/job/galaxy/101", passed.getBuildUrl());
		assertEquals(340, passed.getDuration());
		assertEquals(128, passed.getTestResults().getPassedCount());
		assertEquals(2, passed.getTestResults().getIgnoredCount());
		assertEquals("https://ci.example.com/job/galaxy/101/tests", passed.getTestResults().getUrl());
		BuildSummary failed = ActivityHelper.getActivitySummary(items, "build-2", BuildSummary.class);
		assertEquals("FAILURE", failed.getStatus().getType());
		assertEquals(3, failed.getTestResults().getFailedCount());
		assertEquals(121, failed.getTestResults().getPassedCount());
		assertEquals("https://ci.example.com/job/galaxy/102/tests", failed.getTestResults().getUrl());

		WorkItemSummary workItem = ActivityHelper.getActivitySummary(items, "workitem-2", WorkItemSummary.class);
		assertEquals("WorkItemSummary", workItem.getType());
		assertEquals("artf1002", workItem.getRemoteId());
		assertEquals("Add password reset", workItem.getSummary());
		assertEquals("Users can reset a forgotten password by mail.", workItem.getDescription());
		assertEquals("Closed", workItem.getRemoteStatusId());

		CustomSummary linked = ActivityHelper.getActivitySummary(items, "custom-1", CustomSummary.class);
		assertEquals("DOC-7", linked.getRemoteId());
		// The link URL comes back verbatim, with its token still in it.
		assertEquals("%CTF_GO_URL%/artf1002", linked.getLinkToURL());
		assertEquals("https://docs.example.com/galaxy/install",
				ActivityHelper.getActivitySummary(items, "custom-2", CustomSummary.class).getLinkToURL());

		// Display data is keyed by source id: six sources, and the src-ci entry's id equals its
		// key.
		assertEquals(6, activities.getSourceDisplayData().size());
		assertEquals("src-ci", activities.getSourceDisplayData().get("src-ci").getId());
		assertEquals("Galaxy CI", activities.getSourceDisplayData().get("src-ci").getName());
		// Work item URLs are keyed by activity id; there are three entries.
		assertEquals(3, activities.getWorkItemUrls().size());
		assertEquals("https://teamforge.example.com/sf/go/artf1002", activities.getWorkItemUrls().get("workitem-2"));
	}

	@Test
	void readsACountAnswer() throws Exception {
		Activities counted = client.getActivities(
				ReportingQueryBuilder.Create().restrictTo("work_items").returnCount().build());
		assertEquals(3, counted.getCount());
		// A count answer fills the count and leaves the item array null.
		assertNull(counted.getItems());
	}

	@Test
	void runFailsWithTheServerMessageAndReportTreeWalksAPath() throws Exception {
		Exception e = assertThrows(Exception.class,
				() -> client.run(ReportingQueryBuilder.Create().sortBy("created_at", false).build()));
		// The exception message is the server's own error text.
		assertEquals("Unsupported command: sort_by", e.getMessage());

		String json = client.run("restrict_to builds\nlimit 1");
		ReportNode root = client.getReportTree(json);
		// The root's first child is the count property; items are nested one level down, each item
		// named {}.
		assertEquals("count", root.getChildren().get(0).getPropertyName());
		assertEquals("{}", root.getChild("items").getChildren().get(0).getPropertyName());
		// The path is slash-separated keys walked from the root; a missing key yields null.
		ReportNode source = client.getReportTree(json, "source_display_data/src-ci");
		assertEquals("\"Galaxy CI\"", source.getChild("name").getPropertyValue());
		// Leaf values keep their JSON quotes.
		assertEquals("\"application/json\"", client.getReportTree(json, "source_display_data/src-ci/_links/self/type")
				.getPropertyValue());
		assertNull(client.getReportTree(json, "source_display_data/src-svn"));
	}

	@Test
	void versionOneAnswersAreParsedGroupedAndFlat() throws Exception {
		// Builds a grouped answer from real version-two items: an object keyed by group, commits
		// first and then builds.
		String commits = JsonParser.parseString(client.run("restrict_to commits\nlimit 2")).getAsJsonObject()
				.get("items").toString();
		String builds = JsonParser.parseString(client.run("restrict_to builds")).getAsJsonObject()
				.get("items").toString();
		// A one-element array, so the handler lambda sees the later change to the body.
		final String[] answer = { "{\"commits\":" + commits + ",\"builds\":" + builds + "}" };
		HttpServer v1 = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// The context is the base /v1 plus api/1/reporting; the client ends up on version 1, as
		// asserted below.
		v1.createContext("/v1/api/1/reporting", exchange -> {
			byte[] body = answer[0].getBytes(StandardCharsets.UTF_8);
			// The content length is the byte length of the UTF-8 body, not the string length.
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		v1.start();
		try {
			EventsClient old = new EventsClient(null, "http://127.0.0.1:" + v1.getAddress().getPort() + "/v1",
					"admin", "session-1");
			Map<Object, ActivitySummary[]> grouped = old.getGroupedActivitySummaries("restrict_to builds");
			assertEquals("1", old.getApiVersion());
			// Group keys keep the order of the answer.
			assertArrayEquals(new Object[] { "commits", "builds" }, grouped.keySet().toArray());
			assertArrayEquals(new String[] { "build-1", "build-2", "build-3" }, ids(grouped.get("builds")));
			// The grouped answer counts as five activities: two commits plus three builds.
			assertEquals(5, old.getActivities("restrict_to builds").getCount());

			// Switches the same server to a bare array, to check the flat form.
			answer[0] = builds;
			ActivitySummary[] flat = old.getActivitySummaries("restrict_to builds");
			assertArrayEquals(new String[] { "build-1", "build-2", "build-3" }, ids(flat));
			// Flat items still get their typed class, so the cast to BuildSummary holds.
			assertEquals("FAILURE", ((BuildSummary) flat[1]).getStatus().getType());
		} finally {
			// Stops the server whether or not the checks pass.
			v1.stop(0);
		}
	}
}
