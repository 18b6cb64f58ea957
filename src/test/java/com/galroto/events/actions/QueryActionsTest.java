/*
 * Drives the new, edit, execute, delete and completion features for reporting queries through the
 * real dialogs. Each test first registers a HostFixture.when step for the modal shell, then runs
 * the action, then calls check so that a failure inside the step is thrown here. The step must be
 * registered before the action runs, because the dialog is modal. Queries stored along the way are
 * discarded at the end, so the shared preference node stays as the other tests expect.
 */
package com.galroto.events.actions;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galroto.desktop.IGalroToSite;
import com.galroto.ee.webclient.SoapClient;
import com.galroto.events.EventsSite;
import com.galroto.events.HostFixture;
import com.galroto.events.ReportingQuerySite;
import com.galroto.stubs.Example;

import java.io.StringReader;
import java.util.Arrays;
import java.util.List;

import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.junit.jupiter.api.Test;

class QueryActionsTest {

	@Test
	void newQueryIsStoredUnderTheNodeAndKept() throws Throwable {
		EventsSite events = events();
		HostFixture.when("New Reporting Query", shell -> {
			List<Text> texts = HostFixture.find(shell, Text.class);
			// Finish stays disabled until both the title (text 0) and the query (text 1) are
			// filled in.
			assertFalse(finish(shell).isEnabled());
			texts.get(0).setText("Login commits");
			assertFalse(finish(shell).isEnabled());
			texts.get(1).setText("associated_to [\"artf1001\"]\ncount");
			assertTrue(finish(shell).isEnabled());
			HostFixture.press(shell, "Finish");
		});
		HostFixture.run(new NewQueryAction(), events);
		HostFixture.check();

		ReportingQuerySite query = query(events, "Login commits");
		assertEquals("associated_to [\"artf1001\"]\ncount", query.getQueryString());
		assertEquals("proj1001", query.getProjectId());
		assertEquals(Example.events.getBaseUrl(), query.getServerUrl());
		List<String> stored = Arrays.asList(SoapClient.createSite(new StringReader(HostFixture.siteData()))
				.getPreferences(ReportingQuerySite.PREF_EVENTS_QUERIES_NODE).childrenNames());
		// Reads the preferences back through a freshly parsed site to show the query was
		// persisted. The node name is the title, the project id and "Events" run together.
		assertTrue(stored.contains("Login commitsproj1001Events"), stored.toString());

		HostFixture.when("New Reporting Query", shell -> {
			HostFixture.find(shell, Text.class).get(0).setText("Not kept");
			HostFixture.find(shell, Text.class).get(1).setText("count");
			HostFixture.press(shell, "Cancel");
		});
		// A cancelled dialog must store nothing.
		HostFixture.run(new NewQueryAction(), events);
		HostFixture.check();
		assertNull(query(events, "Not kept"));
		query.discard();
	}

	@Test
	void executeShowsTheAnswerOrTheServersError() throws Throwable {
		HostFixture.when("New Reporting Query", shell -> {
			List<Text> texts = HostFixture.find(shell, Text.class);
			Tree result = HostFixture.find(shell, Tree.class).get(0);
			// Text 2 is set to 0 beforehand; after Execute it reads "2", the same as the count
			// line in the result tree.
			texts.get(1).setText("in_project [\"proj1001\"]\nrestrict_to commits\nlimit 2\n");
			texts.get(2).setText("0");
			HostFixture.press(shell, "Execute");
			assertEquals("count = 2", result.getItem(0).getText());
			assertEquals("items", result.getItem(1).getText());
			assertEquals(2, result.getItem(1).getItemCount());
			assertEquals("2", texts.get(2).getText());

			// Registered inside the first step because the error dialog opens from the Execute
			// press below, while the query dialog is still open.
			HostFixture.when("Query Failed", error -> {
				assertTrue(labels(error).contains("Unsupported command: sort_by"), labels(error));
				HostFixture.press(error, "OK");
			});
			texts.get(1).setText("sort_by [\"id\",\"asc\"]");
			HostFixture.press(shell, "Execute");
			// A failed run leaves the result tree empty.
			assertEquals(0, result.getItemCount());
			HostFixture.press(shell, "Cancel");
		});
		HostFixture.run(new NewQueryAction(), events());
		HostFixture.check();
	}

	@Test
	void ctrlSpaceProposesTheOperatorsOfTheLineAndSelectsThePlaceholder() throws Throwable {
		HostFixture.when("New Reporting Query", shell -> {
			Text query = HostFixture.find(shell, Text.class).get(1);
			String nl = System.getProperty("line.separator");
			// A caret at 9 sits just after "sort_by [" on the first line, so the proposals come
			// from that line's operator.
			query.setText("sort_by [" + nl + "limit COUNT");
			query.setSelection(9);
			key(query, ' ', SWT.CTRL);
			Table proposals = proposals(shell);
			// Two proposals for that line; the first is the full sort_by template.
			assertEquals(2, proposals.getItemCount());
			assertEquals("sort_by [\"FIELDNAME\",\"asc\"]", proposals.getItem(0).getText());
			key(query, SWT.CR, 0);
			// Enter puts the first proposal in place of the partial line, leaves the next line
			// untouched and selects the FIELDNAME placeholder.
			assertEquals("sort_by [\"FIELDNAME\",\"asc\"]" + nl + "limit COUNT", query.getText());
			assertEquals("FIELDNAME", query.getSelectionText());
			HostFixture.press(shell, "Cancel");
		});
		HostFixture.run(new NewQueryAction(), events());
		HostFixture.check();
	}

	@Test
	void warnsWhenTheLastLineIsNoReturnType() throws Throwable {
		HostFixture.when("New Reporting Query", shell -> {
			WizardPage page = (WizardPage) ((WizardDialog) shell.getData()).getCurrentPage();
			List<Text> texts = HostFixture.find(shell, Text.class);
			texts.get(0).setText("Builds");
			// Each case pairs query text with the expected message. A last non-blank line that is
			// not count or group_by_field gives a warning, and trailing blank lines are ignored.
			// In every case Finish stays enabled, so the warning does not block saving.
			String[][] cases = { { "restrict_to builds", "warning" }, { "restrict_to builds\ncount\n\n", "none" },
					{ "count\nlimit 5", "warning" }, { "restrict_to builds\ngroup_by_field \"status\"", "none" } };
			for (String[] c : cases) {
				texts.get(1).setText(c[0]);
				assertEquals(c[1].equals("warning") ? IMessageProvider.WARNING : IMessageProvider.NONE, page.getMessageType(), c[0]);
				assertTrue(finish(shell).isEnabled());
			}
			HostFixture.press(shell, "Cancel");
		});
		HostFixture.run(new NewQueryAction(), events());
		HostFixture.check();
	}

	@Test
	void editReplacesTheStoredQueryAndDoubleClickOpensIt() throws Throwable {
		EventsSite events = events();
		// Stored directly, without the dialog, so only the edit path is under test.
		store(events, "Old title", "restrict_to builds\ncount");
		ReportingQuerySite query = query(events, "Old title");

		HostFixture.when("Edit Reporting Query", shell -> {
			List<Text> texts = HostFixture.find(shell, Text.class);
			assertEquals("restrict_to builds\ncount", texts.get(1).getText());
			texts.get(0).setText("New title");
			HostFixture.press(shell, "Finish");
		});
		HostFixture.run(new EditQueryAction(), query);
		HostFixture.check();
		// Renaming replaces the entry: the old title is gone from both the node's children and the
		// preference node names.
		assertNull(query(events, "Old title"));
		ReportingQuerySite edited = query(events, "New title");
		assertEquals("restrict_to builds\ncount", edited.getQueryString());
		assertFalse(Arrays.asList(events.getSourceForgeSite().getPreferences(ReportingQuerySite.PREF_EVENTS_QUERIES_NODE)
				.childrenNames()).contains("Old titleproj1001Events"));

		HostFixture.when("Edit Reporting Query", shell -> {
			assertEquals("New title", HostFixture.find(shell, Text.class).get(0).getText());
			HostFixture.find(shell, Text.class).get(0).setText("Cancelled title");
			HostFixture.press(shell, "Cancel");
		});
		HostFixture.view().getViewer().reveal(edited);
		HostFixture.view().getViewer().setSelection(new org.eclipse.jface.viewers.StructuredSelection(edited));
		// A double-click opens the same edit dialog; cancelling it must leave the title and the
		// query unchanged.
		edited.doubleClick(HostFixture.view().getViewer());
		HostFixture.check();
		assertEquals("restrict_to builds\ncount", query(events, "New title").getQueryString());
		edited.discard();
	}

	@Test
	void deleteRemovesTheSelectedQueries() throws Exception {
		EventsSite events = events();
		store(events, "First", "count");
		store(events, "Second", "count");
		store(events, "Third", "count");
		ReportingQuerySite first = query(events, "First");
		// Deletes two of the three at once. Exactly one preference child must remain, so no other
		// stored query may be left over from earlier tests.
		HostFixture.run(first.getDeleteAction(), first, query(events, "Second"));
		assertNull(query(events, "First"));
		assertNull(query(events, "Second"));
		assertEquals(1, events.getSourceForgeSite().getPreferences(ReportingQuerySite.PREF_EVENTS_QUERIES_NODE).childrenNames().length);
		query(events, "Third").discard();
	}

	@Test
	void storesATitleWithASlashUnderAnEscapedNodeName() throws Exception {
		EventsSite events = events();
		ReportingQuerySite query = store(events, "Builds/failed", "count");
		// Preference node names cannot contain a slash, so the slash is stored as %slash%, while
		// the shown text keeps the slash.
		assertEquals("Builds%slash%failedproj1001Events", query.getNode().name());
		assertEquals("Builds/failed", query(events, "Builds/failed").getText());
		query.discard();
	}

	@Test
	void queriesAreEqualWhenParentTitleProjectAndServerMatch() throws Exception {
		EventsSite events = events();
		ReportingQuerySite query = site(events, "Q", "proj1001", "url");
		// Equality needs the same parent, title, project id and server URL; a null field differs
		// from a set one.
		assertTrue(query.equals(site(events, "Q", "proj1001", "url")));
		assertFalse(query.equals(site(events, "Other", "proj1001", "url")));
		assertFalse(query.equals(site(events, "Q", "proj1002", "url")));
		assertFalse(query.equals(site(events, "Q", null, "url")));
		assertFalse(query.equals(site(events, "Q", "proj1001", null)));
		// The project node is a different parent, so the same fields under it are not equal.
		assertFalse(query.equals(site(events.getParent(), "Q", "proj1001", "url")));
		// Two queries whose project id and server URL are both null do match.
		assertTrue(site(events, "Q", null, null).equals(site(events, "Q", null, null)));
	}

	private static ReportingQuerySite site(IGalroToSite parent, String title, String projectId, String serverUrl) {
		ReportingQuerySite query = new ReportingQuerySite(title, "count");
		query.setProjectId(projectId);
		query.setServerUrl(serverUrl);
		query.setParent(parent);
		return query;
	}

	private static ReportingQuerySite store(EventsSite events, String title, String queryString) {
		// Uses proj1001 and the Events node's own server URL, so the node lists the stored query
		// once refresh has run.
		ReportingQuerySite query = site(events, title, "proj1001", events.getServerUrl());
		query.setQueryString(queryString);
		ReportingQuerySite.storeQuery(query, events);
		events.refresh();
		return query;
	}

	private static EventsSite events() throws Exception {
		return (EventsSite) HostFixture.node("Galaxy", "Events");
	}

	/**
	 * The query of that title listed under the node, or null.
	 */
	private static ReportingQuerySite query(EventsSite events, String title) {
		// Matches on the shown text and returns the first hit; null lets the tests assert that a
		// query was removed.
		for (IGalroToSite child : events.getChildren(true)) {
			if (child.getText().equals(title)) {
				return (ReportingQuerySite) child;
			}
		}
		return null;
	}

	private static Button finish(Shell shell) {
		for (Button button : HostFixture.find(shell, Button.class)) {
			// Strips & so a mnemonic in the label does not break the match.
			if (button.getText().replace("&", "").equals("Finish")) {
				return button;
			}
		}
		throw new AssertionError("No Finish button");
	}

	private static String labels(Shell shell) {
		StringBuilder text = new StringBuilder();
		for (Label label : HostFixture.find(shell, Label.class)) {
			text.append(label.getText()).append('\n');
		}
		return text.toString();
	}

	/**
	 * Sends the key straight to the widget's listeners; keyCode is set to the character, which for
	 * Enter is SWT.CR.
	 */
	private static void key(Text text, char character, int stateMask) {
		Event event = new Event();
		event.character = character;
		event.keyCode = character;
		event.stateMask = stateMask;
		text.notifyListeners(SWT.KeyDown, event);
	}

	/**
	 * The table of the proposal popup, the one shell besides the dialog that holds a table.
	 */
	private static Table proposals(Shell dialog) {
		// The first other shell that holds a table is taken as the popup.
		for (Shell shell : Display.getDefault().getShells()) {
			if (shell != dialog && !HostFixture.find(shell, Table.class).isEmpty()) {
				return HostFixture.find(shell, Table.class).get(0);
			}
		}
		throw new AssertionError("No proposals shown");
	}
}
