/*
 * Stand-in for the maker's framework jraf, which no registry serves: only what this project calls.
 */
package cn.welnetor.jraf.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Dates as text; a null pattern is "yyyy-MM-dd HH:mm:ss".
 */
public final class DatetimeUtil {

	private static SimpleDateFormat format(String pattern) {
		return new SimpleDateFormat(null == pattern ? "yyyy-MM-dd HH:mm:ss" : pattern);
	}

	public static String getNow(String pattern) {
		return formatDate(System.currentTimeMillis(), pattern);
	}

	public static String formatDate(long millis, String pattern) {
		return format(pattern).format(new Date(millis));
	}

	/** The date's milliseconds since the epoch. */
	public static long parseDate(String date, String pattern) throws ParseException {
		return format(pattern).parse(date).getTime();
	}
}
