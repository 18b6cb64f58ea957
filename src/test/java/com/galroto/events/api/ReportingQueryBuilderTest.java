/*
 * Checks that ReportingQueryBuilder writes one line per chained call, in call order, each ending
 * in the platform line separator, and drops an empty or null project list.
 */
package com.galroto.events.api;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.text.SimpleDateFormat;

import org.junit.jupiter.api.Test;

class ReportingQueryBuilderTest {

	@Test
	void buildsOneLinePerCommandInCallOrder() throws Exception {
		// The date has an explicit +0000 offset, so the expected UTC before line holds in any
		// default time zone; sortBy with false is expected as desc.
		String query = ReportingQueryBuilder.Create()
				.inProject(new String[] { "proj1001", "proj1002" })
				.restrictTo("commits")
				.associatedTo(new String[] { "artf1001" })
				.fieldContains("status", new Object[] { "open", 3 })
				.hasAny("builds")
				.afterDaysAgo(3)
				.before(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSZ").parse("2026-11-10 09:15:00.250+0000"))
				.sortBy("created_at", false)
				.associations()
				.limit(5)
				.returnCount()
				.build();

		String nl = System.getProperty("line.separator");
		assertEquals("in_project [\"proj1001\",\"proj1002\"]" + nl
				+ "restrict_to commits" + nl
				+ "associated_to [\"artf1001\"]" + nl
				+ "field_contains [\"status\",[\"open\",3]]" + nl
				+ "has_any \"builds\"" + nl
				+ "after 3.days.ago" + nl
				+ "before 2026-11-10T09:15:00.250Z" + nl
				+ "sort_by [\"created_at\",\"desc\"]" + nl
				+ "associations" + nl
				+ "limit 5" + nl
				+ "count" + nl, query);
	}

	@Test
	void leavesOutAnEmptyProjectList() {
		assertEquals("", ReportingQueryBuilder.Create().build());
		// Both an empty array and null add no in_project line.
		assertEquals("limit 1" + System.getProperty("line.separator"),
				ReportingQueryBuilder.Create().inProject(new String[0]).inProject(null).limit(1).build());
	}
}
