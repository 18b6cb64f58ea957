/*
 * Holds the string constants of the events API as public static final fields of a final class:
 * activity type names, the command words, return-type words and command values that
 * ReportingQueryBuilder writes into query text, build status names and two activity property keys.
 */
package com.galroto.events.api;

public final class EventsConstants
{
	public static final String ACTIVITY_TYPE__COMMIT = "CommitSummary";
	public static final String ACTIVITY_TYPE__BUILD = "BuildSummary";
	public static final String ACTIVITY_TYPE__WORK_ITEM = "WorkItemSummary";
	public static final String ACTIVITY_TYPE__REVIEW_REQUEST = "ReviewRequestSummary";
	public static final String ACTIVITY_TYPE__CUSTOM = "CustomSummary";

	/**
	 * Each COMMAND__ string is written verbatim as the first word of a query line by
	 * ReportingQueryBuilder.build(), so editing one changes the query text produced for every
	 * caller of the matching builder method.
	 */
	public static final String COMMAND__AFTER = "after";
	public static final String COMMAND__ASSOCIATED_TO = "associated_to";
	public static final String COMMAND__ASSOCIATIONS = "associations";
	public static final String COMMAND__BEFORE = "before";
	public static final String COMMAND__FIELD_CONTAINS = "field_contains";
	public static final String COMMAND__HAS_ANY = "has_any";
	public static final String COMMAND__HAS_NONE = "has_none";
	public static final String COMMAND__IN_PROJECT = "in_project";
	public static final String COMMAND__LIMIT = "limit";
	public static final String COMMAND__OFFSET = "offset";
	public static final String COMMAND__RESTRICT_TO = "restrict_to";
	public static final String COMMAND__SORT_BY = "sort_by";
	public static final String COMMAND__TAGGED_AS = "tagged_as";

	/**
	 * Return types are written just like commands; returnCount() for instance adds a line holding
	 * only count, while returnFields adds fields followed by a quoted array.
	 */
	public static final String RETURN_TYPE__COUNT = "count";
	public static final String RETURN_TYPE__FIELDS = "fields";
	public static final String RETURN_TYPE__GROUP_BY_FIELD = "group_by_field";
	public static final String RETURN_TYPE__TIMESERIES = "timeseries";

	public static final String COMMAND_VALUE__BUILDS = "builds";
	public static final String COMMAND_VALUE__COMMITS = "commits";
	public static final String COMMAND_VALUE__CUSTOM = "custom";
	public static final String COMMAND_VALUE__REVIEWS = "reviews";
	public static final String COMMAND_VALUE__WORK_ITEMS = "work_items";

	/**
	 * sortBy places one of these after the field name, so sortBy("date", false) yields the line
	 * sort_by ["date","desc"].
	 */
	public static final String COMMAND_VALUE__SORT_BY_ASC = "asc";
	public static final String COMMAND_VALUE__SORT_BY_DESC = "desc";

	public static final String BUILD_STATUS__SUCCESS = "SUCCESS";
	public static final String BUILD_STATUS__FAILURE = "FAILURE";
	public static final String BUILD_STATUS__UNSTABLE = "UNSTABLE";
	public static final String BUILD_STATUS__ABORTED = "ABORTED";

	public static final String ACTIVITIY_PROPERTY_SOURCEID = "source_id";
	public static final String ACTIVITIY_PROPERTY_SETTLED = "settled";
}
