/*
 * Converts a clock string with optional hours, then minutes and seconds of one or two digits, and
 * an optional separator plus three millisecond digits, into milliseconds. It throws
 * IllegalArgumentException when the pattern does not match.
 */
package ru.prinotix.ads.vast;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

class TimeParser {

	public static long parseTime(String time) {
		Pattern p = Pattern.compile("^((\\d{1,2})?:)?(\\d{1,2}):(\\d{1,2}).?(\\d{3,3})?$");
		Matcher m = p.matcher(time);
		if (!m.find()) {
			throw new IllegalArgumentException("Cannot parse time: " + time);
		}
		// Example: 01:02:03.500 gives 3600000 + 120000 + 3000 + 500 = 3723500 ms.
		long t = 0;
		if (m.group(2) != null) {
			// hours != null
			t += Integer.parseInt(m.group(2)) * 3600 * 1000;
		}
		// minutes
		t += Integer.parseInt(m.group(3)) * 60 * 1000;
		// seconds
		t += Integer.parseInt(m.group(4)) * 1000;
		if (m.group(5) != null) {
			// this is milliseconds
			t += Integer.parseInt(m.group(5));
		}
		return t;
	}
}
