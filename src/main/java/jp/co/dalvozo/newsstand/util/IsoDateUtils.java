/*
 * Parses and formats ISO-8601 style timestamps through a SimpleDateFormat subclass that converts
 * zone offsets. On parse it rewrites Z and +09:00 into +0000 and +0900 for the Z pattern letter,
 * and on format it turns the numeric offset back into Z or +09:00. The helpers build a new
 * formatter on every call, using the SECOND or MILLISECOND pattern, and compare parsed dates with
 * the current time. On unparsable input parseMillis returns 0 and isPast and isFuture return
 * false.
 */
package jp.co.dalvozo.newsstand.util;

import android.content.Context;
import android.text.format.DateUtils;

import java.text.FieldPosition;
import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public final class IsoDateUtils {
	/**
	 * GMTのタイムゾーン。書式化の際は "Z" と表記する。
	 */
	private static final TimeZone GMT_ZONE = TimeZone.getTimeZone("GMT");

	private static class IsoDateFormat extends SimpleDateFormat {
		private static final long serialVersionUID = 1L;
		private final DatePattern pattern;

		IsoDateFormat(DatePattern pattern) {
			super(pattern.pattern);
			this.pattern = pattern;
		}

		// ISO 8601形式のタイムゾーン(Z, +09:00)をSimpleDateFormatで解析できる形式(+0000, +0900)に変換する
		private static String normalizeOffset(String offsetString) {
			// A trailing Z becomes +0000 and "+09:00" becomes "+0900". Only the third-last
			// character is checked, so any text with a colon there loses it. Text shorter than
			// three characters, including "", is returned unchanged.
			int length = offsetString.length();

			if (offsetString.endsWith("Z")) {
				return offsetString.substring(0, length - 1) + "+0000";
			} else if (length >= 3) {
				if (offsetString.charAt(length - 3) == ':') {
					return offsetString.substring(0, length - 3) + offsetString.substring(length - 2);
				}
			}

			return offsetString;
		}

		// 末尾のタイムゾーンをISO 8601形式(Z, +09:00)にする
		private void appendZone(StringBuffer buffer) {
			// Expects the buffer to end with a five-character offset such as +0900; for the GMT
			// zone those five characters become Z, otherwise a colon is inserted to give +09:00.
			int length = buffer.length();
			if (GMT_ZONE.equals(calendar.getTimeZone())) {
				buffer.replace(length - 5, length, "Z");
			} else {
				buffer.insert(length - 2, ':');
			}
		}

		@Override
		public StringBuffer format(Date date, StringBuffer toAppendTo, FieldPosition pos) {
			// Only the three patterns ending in Z set hasZone; running the rewrite on the others
			// would alter their last digits.
			boolean hasZone = pattern.hasZone;

			super.format(date, toAppendTo, pos);

			if (hasZone) {
				appendZone(toAppendTo);
			}

			return toAppendTo;
		}

		@Override
		public Date parse(String text, ParsePosition pos) {
			// The whole text is normalized before the base parse, so pos indexes refer to the
			// normalized string.
			text = normalizeOffset(text);
			return super.parse(text, pos);
		}
	}

	private enum DatePattern {
		YYYYMMDD("yyyyMMdd", false),
		YYYYMMDDHHMMSS("yyyyMMddHHmmss", false),
		SLASH_DAY("yyyy/MM/dd", false),
		SLASH_SECOND("yyyy/MM/dd-HH:mm:ss", false),
		MILLISECOND("yyyy-MM-dd'T'HH:mm:ss.SSSZ", true),
		SECOND("yyyy-MM-dd'T'HH:mm:ssZ", true),
		MINUTE("yyyy-MM-dd'T'HH:mmZ", true),
		DAY("yyyy-MM-dd", false),
		MONTH("yyyy-MM", false),
		YEAR("yyyy", false);

		private final String pattern;
		private final boolean hasZone;

		DatePattern(String pattern, boolean hasZone) {
			this.pattern = pattern;
			this.hasZone = hasZone;
		}
	}

	/**
	 * DateFormat.parse(String) calls the overridden parse(String, ParsePosition), so offsets are
	 * normalized here too; 0 on failure cannot be told apart from the epoch.
	 */
	public static long parseMillis(String s) {
		try {
			IsoDateFormat format = new IsoDateFormat(DatePattern.SECOND);
			return format.parse(s).getTime();
		} catch (ParseException e) {
			return 0;
		}
	}

	public static String nowAsIso() {
		// Formats in the formatter's default zone, so an offset of +0900 comes out as +09:00.
		IsoDateFormat format = new IsoDateFormat(DatePattern.MILLISECOND);
		Date now = new Date();
		return StringUtils.nullToEmpty(format.format(now));
	}

	/**
	 * Unlike the other parsers, this one lets a ParseException propagate to the caller.
	 */
	public static String formatIsoDateTime(Context context, String isoDateTime) throws ParseException {
		IsoDateFormat format = new IsoDateFormat(DatePattern.SECOND);
		long time = format.parse(isoDateTime).getTime();
		String formattedDateTime = DateUtils.formatDateTime(context, time, DateUtils.FORMAT_SHOW_YEAR);
		return formattedDateTime;
	}

	public static String formatDateTime(Context context, Date dateTime, boolean showYear) {
		Calendar target = Calendar.getInstance();
		target.setTime(dateTime);

		int flags = DateUtils.FORMAT_SHOW_DATE;
		// The flags start as FORMAT_SHOW_DATE; when showYear is set or the year differs from the
		// current year, they are replaced by FORMAT_SHOW_YEAR alone.
		if (showYear || target.get(Calendar.YEAR) != Calendar.getInstance().get(Calendar.YEAR)) {
			flags = DateUtils.FORMAT_SHOW_YEAR;
		}
		String formattedDateTime = DateUtils.formatDateTime(context, dateTime.getTime(), flags);
		return StringUtils.nullToEmpty(formattedDateTime);
	}

	public static boolean isInRange(long current, long start, long end) {
		// Both ends are inclusive; when start is after end, the result is false.
		return start <= current && current <= end;
	}

	/**
	 * 対象日時が現在日時(ミリ秒単位まで)より後であるかを返します
	 * @param fieldDate 対象の日時
	 */
	@Deprecated
	public static boolean isAfterNow(Date fieldDate) {
		return fieldDate.after(new Date());
	}

	/**
	 * An unparsable string gives false here and in isFuture, so it counts as neither past nor
	 * future.
	 */
	public static boolean isPast(String s) {
		try {
			IsoDateFormat format = new IsoDateFormat(DatePattern.SECOND);

			Date past = format.parse(s);
			return isBeforeNow(past);
		} catch (ParseException e) {
			return false;
		}
	}

	/**
	 * 対象日時が現在日時(ミリ秒単位まで)より前であるかを返します
	 *
	 * @param date 対象の日時
	 */
	@Deprecated
	private static boolean isBeforeNow(Date date) {
		return date.before(new Date());
	}

	public static boolean isFuture(String s) {
		try {
			IsoDateFormat format = new IsoDateFormat(DatePattern.SECOND);

			Date future = format.parse(s);
			return isAfterNow(future);
		} catch (ParseException ignored) {
			return false;
		}
	}
}
