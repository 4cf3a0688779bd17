package com.valraria.client.scanning.gui;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.RowFilter;

/**
 * {@code RowFilter} implementation that uses a regular expression
 * to include only those entries that match.
 */
public class RegexFilter<M, I> extends RowFilter<M, I>
{
	/**
	 * A single `Matcher` is reused for every value it checks, so one instance must not filter from
	 * two threads at once.
	 */
	private Matcher matcher;

	// Creates a {@code RowFilter} that includes entries in which
	// the regular expression is found anywhere in one of the values.
	RegexFilter(Pattern pattern)
	{
		if (pattern == null)
			throw new IllegalArgumentException("Pattern must be non-null");
		matcher = pattern.matcher("");
	}

	/**
	 * Returns {@code true} if any value of the entry matches the pattern.
	 *
	 * @return {@code true} if the entry should be included in the model.
	 */
	public boolean include(Entry<? extends M, ? extends I> value)
	{
		// Checks values from last to first and stops at the first match. The order does not change
		// the result.
		for (int i = value.getValueCount() - 1; i >= 0; i--)
		{
			if (include(value, i))
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns true if the value at {@code index} of the entry matches
	 * the pattern.
	 *
	 * @return true if the value at {@code index} matches the pattern
	 */
	protected boolean include(Entry<? extends M, ? extends I> value, int index)
	{
		matcher.reset(value.getStringValue(index));
		// `find` rather than `matches`, so a match anywhere inside the value counts.
		return matcher.find();
	}
}
