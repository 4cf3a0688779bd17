// Stand-in for the model3 utility library: only the members the project calls.
package net.model3.lang;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;

public class StringX {

	/** True for null, empty or whitespace only. */
	public static boolean isBlank(String s) {
		return s == null || s.trim().isEmpty();
	}

	public static boolean isNotBlank(String s) {
		return !isBlank(s);
	}

	/** The items joined with the separator; null items are left out. */
	public static String join(Collection<?> items, String separator) {
		StringBuilder sb = new StringBuilder();
		for (Object item : items) {
			if (item == null)
				continue;
			if (sb.length() > 0)
				sb.append(separator);
			sb.append(item);
		}
		return sb.toString();
	}

	public static List<String> lines(String text) {
		return Arrays.asList(text.split("\\r?\\n", -1));
	}

	/** Puts the indent before every line. */
	public static String indent(String text, String indent) {
		return indent + String.join("\n" + indent, lines(text));
	}

	/** Pads with spaces on the right up to the length. */
	public static String padRight(String s, int length) {
		StringBuilder sb = new StringBuilder(s);
		while (sb.length() < length)
			sb.append(' ');
		return sb.toString();
	}

	/** The substring from begin to end, end cut to the length; empty when end is not after begin. */
	public static String safeSubstring(String s, int begin, int end) {
		end = Math.min(end, s.length());
		return end <= begin ? "" : s.substring(begin, end);
	}

	/** Removes the trailing whitespace; null stays null. */
	public static String trimRight(String s) {
		return s == null ? null : s.replaceAll("\\s+$", "");
	}
}
