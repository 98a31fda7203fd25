/*
 * Turns a string of one to three digits followed by %, such as 25%, into that number as a float,
 * and throws IllegalArgumentException for anything else.
 */
package ru.prinotix.ads.vast;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

class PercentParser {

	public static float parsePercent(String percent) {
		Pattern p = Pattern.compile("^(\\d{1,3})%$");
		Matcher m = p.matcher(percent);
		if (!m.find()) {
			throw new IllegalArgumentException("Cannot parse percent: " + percent);
		}
		return Float.parseFloat(m.group(1));
	}
}
