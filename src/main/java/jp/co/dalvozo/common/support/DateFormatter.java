package jp.co.dalvozo.common.support;

import java.text.FieldPosition;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

public final class DateFormatter
{
	private static final String TAG = "d";

	public static final TimeZone utcZone = TimeZone.getTimeZone("GMT");

	/**
	 * These shared instances keep state between calls, as SimpleDateFormat does, so each is meant
	 * for one thread at a time.
	 */
	private static IsoDateFormat autoFormatter = null;
	private static IsoDateFormat millisFormatter = null;
	private static IsoDateFormat cachedFormatter = null;

	private DateFormatter()
	{
		// hide constructor
	}

	public static String formatCurrentTimestamp()
	{
		return StringUtils.nullToEmpty(getMillisFormatter().format(new Date()));
	}

	public static String formatDate(DateFormatType type)
	{
		Date d = new Date();

		if (type == DateFormatType.AUTO)
		{
			return StringUtils.nullToEmpty(getAutoFormatter().format(d));
		}
		else
		{
			IsoDateFormat df = new IsoDateFormat(type);
			return StringUtils.nullToEmpty(df.format(d));
		}
	}

	private static IsoDateFormat getAutoFormatter()
	{
		if (autoFormatter == null)
		{
			autoFormatter = new IsoDateFormat();
		}

		return autoFormatter;
	}

	private static IsoDateFormat getMillisFormatter()
	{
		if (millisFormatter == null)
		{
			millisFormatter = new IsoDateFormat(DateFormatType.MILLISECOND);
		}

		return millisFormatter;
	}

	private static class IsoDateFormat extends SimpleDateFormat
	{
		private final DateFormatType type;

		public IsoDateFormat()
		{
			this(DateFormatType.AUTO);
		}

		public IsoDateFormat(DateFormatType type)
		{
			super(type.pattern);
			this.type = type;
		}

		// a trailing "Z" becomes "+0000", a "+hh:mm" offset loses its colon
		private static String normalizeZone(String str)
		{
			int i = str.length();

			if (str.endsWith("Z"))
			{
				// The Z pattern letter reads only the "+hhmm" form. Example: "+09:00" becomes
				// "+0900".
				return str.substring(0, i - 1) + "+0000";
			}
			else if (i >= 3 && str.charAt(i - 3) == ':')
			{
				return str.substring(0, i - 3) + str.substring(i - 2);
			}

			return str;
		}

		/**
		 * The first type in declaration order that reads the whole text wins, so reordering the
		 * enum changes the result: the compact date-time comes before the compact date, whose last
		 * field would otherwise read the time's digits as days. A pattern that fails or leaves text
		 * unread puts p's index back, so the next pattern starts at the same spot. Each pattern
		 * sees the zone normalized only if it ends in one. The last pattern tried stays applied.
		 */
		private Date parseAuto(String str, ParsePosition p)
		{
			int start = p.getIndex();

			for (DateFormatType t : DateFormatType.values())
			{
				if (t != DateFormatType.AUTO)
				{
					setPatternFor(t);

					String text = t.hasZone ? normalizeZone(str) : str;
					Date d = super.parse(text, p);

					if (d != null && p.getIndex() == text.length())
					{
						return d;
					}

					p.setIndex(start);
				}
			}

			return null;
		}

		// writes UTC as "Z" and other offsets as "+hh:mm"
		private void fixZoneSuffix(StringBuffer b)
		{
			// The zone is the last field written, as five characters such as "+0900". It becomes
			// "+09:00", and "+0000" becomes "Z" when the calendar zone equals utcZone.
			int i = b.length();

			if (utcZone.equals(calendar.getTimeZone()))
			{
				b.replace(i - 5, i, "Z");
			}
			else
			{
				b.insert(i - 2, ':');
			}
		}

		/**
		 * Picks the shortest pattern that loses nothing. Example: 10:30:00.000 gives MINUTE, and
		 * exactly midnight gives DAY with no zone. Returns whether the chosen pattern ends in a
		 * zone.
		 */
		private boolean applyPrecision(Date d)
		{
			if (calendar == null)
			{
				calendar = new GregorianCalendar();
			}

			calendar.setTime(d);

			DateFormatType type;

			if (calendar.get(Calendar.MILLISECOND) > 0)
			{
				type = DateFormatType.MILLISECOND;
			}
			else if (calendar.get(Calendar.SECOND) > 0)
			{
				type = DateFormatType.SECOND;
			}
			else if (calendar.get(Calendar.HOUR_OF_DAY) + calendar.get(Calendar.MINUTE) > 0)
			{
				type = DateFormatType.MINUTE;
			}
			else
			{
				type = DateFormatType.DAY;
			}

			return setPatternFor(type);
		}

		private boolean setPatternFor(DateFormatType t)
		{
			applyPattern(t.pattern);
			return t.hasZone;
		}

		@Override
		public StringBuffer format(Date d, StringBuffer b, FieldPosition p)
		{
			// Only types whose pattern ends in Z get the suffix rewritten. For AUTO the type
			// chosen for this date decides.
			boolean flag = type.hasZone;

			if (type == DateFormatType.AUTO)
			{
				flag = applyPrecision(d);
			}

			super.format(d, b, p);

			if (flag)
			{
				fixZoneSuffix(b);
			}

			return b;
		}

		@Override
		public Date parse(String str, ParsePosition p)
		{
			if (type == DateFormatType.AUTO)
			{
				return parseAuto(str, p);
			}
			else
			{
				// Only a pattern that ends in a zone reads one, so a zoneless type keeps a final
				// ":ss".
				return super.parse(type.hasZone ? normalizeZone(str) : str, p);
			}
		}
	}

	public static enum DateFormatType
	{
		YYYYMMDDHHMMSS("yyyyMMddHHmmss", false),
		YYYYMMDD("yyyyMMdd", false),
		SLASH_DAY("yyyy/MM/dd", false),
		SLASH_SECOND("yyyy/MM/dd-HH:mm:ss", false),
		MILLISECOND("yyyy-MM-dd'T'HH:mm:ss.SSSZ", true),
		SECOND("yyyy-MM-dd'T'HH:mm:ssZ", true),
		MINUTE("yyyy-MM-dd'T'HH:mmZ", true),
		DAY("yyyy-MM-dd", false),
		MONTH("yyyy-MM", false),
		YEAR("yyyy", false),
		/**
		 * Its empty pattern is replaced before every format and parse, and parseAuto never tries
		 * it.
		 */
		AUTO("", true);

		private final String pattern;
		private final boolean hasZone;

		private DateFormatType(String pattern, boolean hasZone)
		{
			this.pattern = pattern;
			this.hasZone = hasZone;
		}
	}
}
