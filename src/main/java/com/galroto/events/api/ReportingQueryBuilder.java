/*
 * Builds a line-based reporting query text through a fluent chain of calls on one builder. Each
 * command method wraps its name and argument in a brick, an inner object holding a command name
 * and a raw value, appends it to a lazily created list and returns the same builder; inProject
 * skips null or empty input. build() walks the list in insertion order and asks each brick for a
 * name/text pair, where the brick subclass decides how the value prints: quoted string, bracketed
 * array, nested array, number, formatted date or nothing. Commands are neither deduplicated nor
 * validated, so calling a method twice yields two lines.
 */
package com.galroto.events.api;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

public final class ReportingQueryBuilder
{
	/**
	 * Prints a date through EventsClient.Format; only before() and after() use it, while the
	 * TimeAgo methods build their value as a plain string.
	 */
	public class ReportingQueryDateBrick extends ReportingQueryBrick
	{
		public ReportingQueryDateBrick(String name, Date dt)
		{
			super(name, dt);
		}

		@Override
		protected String getFormattedValue()
		{
			Date dt = (Date)this.commandValue;
			try
			{
				// A ParseException is swallowed and the method falls through to return null, so
				// build() writes the bare command name, such as a line holding only before.
				return EventsClient.Format(dt);
			}
			catch (ParseException e)
			{
				// an unformattable date yields no value
			}

			return null;
		}
	}

	/**
	 * Stores a field name and its wanted values together as one KeyValuePair, so a single brick
	 * can print the nested form ["field",[values]].
	 */
	public class ReportingQueryNestedStringArrayBrick extends ReportingQueryBrick
	{
		public ReportingQueryNestedStringArrayBrick(String name, String valueKey, Object[] valueKeyValues)
		{
			super(name, new KeyValuePair<String, Object[]>(valueKey, valueKeyValues));
		}

		@Override
		protected String getFormattedValue()
		{
			Map.Entry<String, Object[]> kvp = null;
			if (this.commandValue instanceof Map.Entry<?, ?>)
			{
				kvp = (Map.Entry<String, Object[]>)this.commandValue;
			}

			if (kvp == null)
			{
				return super.getFormattedValue();
			}

			StringBuilder sb = new StringBuilder("[\"");
			sb.append(kvp.getKey());
			sb.append("\",");
			sb.append("[");
			// desiredFieldValues must be non-null, since its length is read without a check; an
			// empty array gives ["field",[]].
			int valueCount = kvp.getValue().length;
			for (int i = 0; i < valueCount; ++i)
			{
				if (i > 0)
				{
					sb.append(",");
				}
				Object value = kvp.getValue()[i];
				// Only String elements get quotes, so fieldContains("status", new Object[]{"open",
				// 3}) prints ["status",["open",3]]; a null element prints as null.
				if (value instanceof String)
				{
					sb.append(String.format("\"%1$s\"", kvp.getValue()[i]));
				}
				else
				{
					sb.append(String.format("%1$s", value));
				}
			}
			sb.append("]");
			sb.append("]");

			return sb.toString();
		}
	}

	/**
	 * The int is boxed and printed by the base toString, so limit(50) gives the line limit 50.
	 */
	public class ReportingQueryNumberBrick extends ReportingQueryBrick
	{
		public ReportingQueryNumberBrick(String name, int numValue)
		{
			super(name, numValue);
		}
	}

	public class ReportingQueryStringArrayBrick extends ReportingQueryBrick
	{
		public ReportingQueryStringArrayBrick(String name, String[] values)
		{
			super(name, values);
		}

		/**
		 * Prints a bracketed list with every element quoted, e.g. {"a","b"} becomes ["a","b"], and
		 * an empty array becomes [].
		 */
		@Override
		protected String getFormattedValue()
		{
			String[] valueArr = null;
			if (this.commandValue instanceof String[])
			{
				valueArr = (String[])this.commandValue;
			}

			// A null array fails the instanceof test, so the base method returns null and build()
			// writes the bare command name.
			if (valueArr == null)
			{
				return super.getFormattedValue();
			}

			StringBuilder sb = new StringBuilder("[");
			int valueCount = valueArr.length;
			for (int i = 0; i < valueCount; ++i)
			{
				if (i > 0)
				{
					sb.append(",");
				}
				sb.append(String.format("\"%1$s\"", valueArr[i]));
			}
			sb.append("]");

			return sb.toString();
		}
	}

	public class ReportingQueryStringBrick extends ReportingQueryBrick
	{
		public ReportingQueryStringBrick(String name, String str)
		{
			super(name, str);
		}

		@Override
		protected String getFormattedValue()
		{
			// Wraps the base text in double quotes without escaping, so hasAny("x") gives has_any
			// "x"; a null string stays null and leaves a bare command name.
			String result = super.getFormattedValue();
			if (result != null)
			{
				result = String.format("\"%1$s\"", result);
			}
			return result;
		}
	}

	/**
	 * Carries no value, so build() prints only the name, as for associations and count.
	 */
	public class ReportingQueryValuelessBrick extends ReportingQueryBrick
	{
		public ReportingQueryValuelessBrick(String name)
		{
			super(name, null);
		}
	}

	public static ReportingQueryBuilder Create()
	{
		return new ReportingQueryBuilder();
	}

	/**
	 * Writes one "name value" line per command, or the bare name for a command without a value,
	 * each ending with the platform line separator.
	 */
	public String build()
	{
		StringBuilder sb = new StringBuilder();
		// A builder without commands gives an empty query.
		if (this.bricks == null)
		{
			return sb.toString();
		}

		for (ReportingQueryBrick brick : this.bricks)
		{
			KeyValuePair<String, String> kvp = brick.getKeyValuePair();
			// Commands print in the order their methods were called; a null value drops the
			// separating space.
			sb.append(kvp.getValue() == null ? kvp.getKey() : String.format("%1$s %2$s", kvp.getKey(), kvp.getValue()));
			sb.append(System.getProperty("line.separator"));
		}

		return sb.toString();
	}

	public ReportingQueryBuilder restrictTo(String activityType)
	{
		// Uses the base brick, so the activity type is printed without quotes, unlike hasAny or
		// returnGroupByField.
		ReportingQueryBrick brick = new ReportingQueryBrick(EventsConstants.COMMAND__RESTRICT_TO, activityType);
		this.addBrick(brick);
		return this;
	}

	public ReportingQueryBuilder associatedTo(String[] itemArray)
	{
		ReportingQueryBrick brick = new ReportingQueryStringArrayBrick(EventsConstants.COMMAND__ASSOCIATED_TO,
				itemArray);
		this.addBrick(brick);
		return this;
	}

	public ReportingQueryBuilder associations()
	{
		ReportingQueryBrick brick = new ReportingQueryValuelessBrick(EventsConstants.COMMAND__ASSOCIATIONS);
		this.addBrick(brick);
		return this;
	}

	public ReportingQueryBuilder inProject(String[] projectIds)
	{
		// A null or empty project list adds no line at all, unlike associatedTo and taggedAs,
		// which still add a bare command line for a null array.
		if (projectIds != null && projectIds.length > 0)
		{
			ReportingQueryBrick brick = new ReportingQueryStringArrayBrick(EventsConstants.COMMAND__IN_PROJECT,
				projectIds);
			this.addBrick(brick);
		}
		return this;
	}

	public ReportingQueryBuilder sortBy(String field, boolean ascending)
	{
		ReportingQueryBrick brick = new ReportingQueryStringArrayBrick(EventsConstants.COMMAND__SORT_BY,
				new String [] {field, ascending ? EventsConstants.COMMAND_VALUE__SORT_BY_ASC : EventsConstants.COMMAND_VALUE__SORT_BY_DESC});
		this.addBrick(brick);
		return this;
	}

	public ReportingQueryBuilder hasAny(String orchestrateType)
	{
		ReportingQueryBrick brick = new ReportingQueryStringBrick(EventsConstants.COMMAND__HAS_ANY, orchestrateType);
		this.addBrick(brick);
		return this;
	}

	public ReportingQueryBuilder hasNone(String orchestrateType)
	{
		ReportingQueryBrick brick = new ReportingQueryStringBrick(EventsConstants.COMMAND__HAS_NONE, orchestrateType);
		this.addBrick(brick);
		return this;
	}

	public ReportingQueryBuilder limit(int maxResultCount)
	{
		ReportingQueryBrick brick = new ReportingQueryNumberBrick(EventsConstants.COMMAND__LIMIT, maxResultCount);
		this.addBrick(brick);
		return this;
	}

	public ReportingQueryBuilder offset(int startFrom)
	{
		ReportingQueryBrick brick = new ReportingQueryNumberBrick(EventsConstants.COMMAND__OFFSET, startFrom);
		this.addBrick(brick);
		return this;
	}

	public ReportingQueryBuilder before(Date dt)
	{
		return this.chainDateCommand(EventsConstants.COMMAND__BEFORE, dt);
	}

	public ReportingQueryBuilder after(Date dt)
	{
		return this.chainDateCommand(EventsConstants.COMMAND__AFTER, dt);
	}

	/**
	 * Builds a relative time phrase, e.g. afterTimeAgo(3, "days") gives the line after 3.days.ago,
	 * printed unquoted; time and unit are not checked.
	 */
	public ReportingQueryBuilder afterTimeAgo(int time, String timeUnit)
	{
		ReportingQueryBrick brick = new ReportingQueryBrick(EventsConstants.COMMAND__AFTER, new StringBuilder(
				String.valueOf(time)).append(".").append(timeUnit).append(".ago").toString());
		this.addBrick(brick);
		return this;
	}

	public ReportingQueryBuilder afterDaysAgo(int days)
	{
		return this.afterTimeAgo(days, "days");
	}

	public ReportingQueryBuilder afterMonthsAgo(int months)
	{
		return this.afterTimeAgo(months, "months");
	}

	public ReportingQueryBuilder beforeTimeAgo(int time, String timeUnit)
	{
		ReportingQueryBrick brick = new ReportingQueryBrick(EventsConstants.COMMAND__BEFORE, new StringBuilder(
				String.valueOf(time)).append(".").append(timeUnit).append(".ago").toString());
		this.addBrick(brick);
		return this;
	}

	public ReportingQueryBuilder beforeDaysAgo(int days)
	{
		return this.beforeTimeAgo(days, "days");
	}

	/**
	 * Shared by before() and after() so both print their date through the date brick.
	 */
	private ReportingQueryBuilder chainDateCommand(String command, Date dt)
	{
		ReportingQueryBrick brick = new ReportingQueryDateBrick(command, dt);
		this.addBrick(brick);
		return this;
	}

	public ReportingQueryBuilder taggedAs(String[] tags)
	{
		ReportingQueryBrick brick = new ReportingQueryStringArrayBrick(EventsConstants.COMMAND__TAGGED_AS, tags);
		this.addBrick(brick);
		return this;
	}

	public ReportingQueryBuilder fieldContains(String field, Object[] desiredFieldValues)
	{
		ReportingQueryBrick brick = new ReportingQueryNestedStringArrayBrick(EventsConstants.COMMAND__FIELD_CONTAINS,
				field, desiredFieldValues);
		this.addBrick(brick);
		return this;
	}

	public ReportingQueryBuilder returnCount()
	{
		ReportingQueryBrick brick = new ReportingQueryValuelessBrick(EventsConstants.RETURN_TYPE__COUNT);
		this.addBrick(brick);
		return this;
	}

	public ReportingQueryBuilder returnFields(String[] fields)
	{
		ReportingQueryBrick brick = new ReportingQueryStringArrayBrick(EventsConstants.RETURN_TYPE__FIELDS, fields);
		this.addBrick(brick);
		return this;
	}

	public ReportingQueryBuilder returnGroupByField(String field)
	{
		ReportingQueryBrick brick = new ReportingQueryStringBrick(EventsConstants.RETURN_TYPE__GROUP_BY_FIELD, field);
		this.addBrick(brick);
		return this;
	}

	/**
	 * The parameter is printed raw after timeseries, without quotes; a null parameter leaves a
	 * bare timeseries line.
	 */
	public ReportingQueryBuilder returnTimeSeries(String returnTypeCommandParameter)
	{
		ReportingQueryBrick brick = new ReportingQueryBrick(EventsConstants.RETURN_TYPE__TIMESERIES, returnTypeCommandParameter);
		this.addBrick(brick);
		return this;
	}

	/**
	 * The list is created on the first command, which is why build() must treat a null list as an
	 * empty query.
	 */
	private void addBrick(ReportingQueryBrick brick)
	{
		if (this.bricks == null)
		{
			this.bricks = new ArrayList<ReportingQueryBrick>();
		}

		this.bricks.add(brick);
	}

	/**
	 * Null until the first command is added; holds bricks in call order, which is the line order
	 * of build().
	 */
	private List<ReportingQueryBrick> bricks;

	/**
	 * Keeps the command name and raw value, and getKeyValuePair pairs the name with whatever text
	 * the subclass formats, a null text meaning the name stands alone.
	 */
	private class ReportingQueryBrick
	{
		public ReportingQueryBrick(String name, Object commandValue)
		{
			this.commandName = name;
			this.commandValue = commandValue;
		}

		public KeyValuePair<String, String> getKeyValuePair()
		{
			return new KeyValuePair<String, String>(this.commandName, this.getFormattedValue());
		}

		protected String getFormattedValue()
		{
			return this.commandValue == null ? null : this.commandValue.toString();
		}

		protected String commandName;
		protected Object commandValue;
	}

	/**
	 * Minimal Map.Entry holding a key and value; it carries both a brick's printed pair and the
	 * nested brick's field and value array.
	 */
	private class KeyValuePair<K, V> implements Map.Entry<K, V>
	{
		private KeyValuePair(K key, V value)
		{
			this.key = key;
			this.value = value;
		}

		@Override
		public K getKey()
		{
			return this.key;
		}

		@Override
		public V getValue()
		{
			return this.value;
		}

		@Override
		public V setValue(V value)
		{
			this.value = value;
			return value;
		}

		K key;
		V value;
	}
}
