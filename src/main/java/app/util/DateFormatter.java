/*
 * Formats and parses dates with a SimpleDateFormat subclass that rewrites the numeric zone offset
 * of the zone-bearing patterns. On output, "+0900" becomes "+09:00", and "+0000" becomes "Z" when
 * the formatter's zone is GMT. On input, "Z" and colon forms are turned back into the four-digit
 * form the base parser reads. The AUTO mode swaps the applied pattern on every call. One AUTO and
 * one MILLISECOND instance are created on first use and reused by later calls.
 */
package app.util;

import java.text.FieldPosition;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

public final class DateFormatter {

	/**
	 * Compared with the formatter calendar's zone to decide whether the offset is written as "Z".
	 */
	public static final TimeZone GMT = TimeZone.getTimeZone("GMT");

	/**
	 * Each constant pairs a SimpleDateFormat pattern with whether it ends in a zone offset that
	 * format and parse rewrite.
	 */
	public enum DatePattern {
		YYYYMMDD            ("yyyyMMdd"                  , false),
		YYYYMMDDHHMMSS      ("yyyyMMddHHmmss"            , false),
		SLASH_DAY           ("yyyy/MM/dd"                , false),
		SLASH_SECOND        ("yyyy/MM/dd-HH:mm:ss"       , false),
		MILLISECOND         ("yyyy-MM-dd'T'HH:mm:ss.SSSZ", true),
		SECOND              ("yyyy-MM-dd'T'HH:mm:ssZ"    , true),
		MINUTE              ("yyyy-MM-dd'T'HH:mmZ"       , true),
		DAY                 ("yyyy-MM-dd"                , false),
		MONTH               ("yyyy-MM"                   , false),
		YEAR                ("yyyy"                      , false),
		/**
		 * AUTO has no pattern of its own; formatting picks the shortest pattern that loses no set
		 * field, and parsing tries every other pattern, each finer form before its coarser one.
		 */
		AUTO                ("",                         true),
		                        ;

		private final String pattern;
		private final boolean withZone;
		private DatePattern(String pattern, boolean withZone) {
			this.pattern = pattern;
			this.withZone = withZone;
		}
	}

	/**
	 * Keeps its DatePattern for life, but in AUTO mode each format and parse call applies a new
	 * pattern to this same instance.
	 */
	private static class ZoneAwareDateFormat extends SimpleDateFormat {

		private final DatePattern mode;
		private static final DatePattern[] AUTO_ORDER = {
				DatePattern.YYYYMMDDHHMMSS, DatePattern.YYYYMMDD, DatePattern.SLASH_SECOND, DatePattern.SLASH_DAY,
				DatePattern.MILLISECOND, DatePattern.SECOND, DatePattern.MINUTE, DatePattern.DAY,
				DatePattern.MONTH, DatePattern.YEAR };
		public ZoneAwareDateFormat() {
			this(DatePattern.AUTO);
		}
		public ZoneAwareDateFormat(DatePattern datePattern) {
			super(datePattern.pattern, Locale.JAPAN);
			mode = datePattern;
		}
		/**
		 * Switches this formatter to the given pattern and reports whether that pattern's offset
		 * needs rewriting.
		 */
		private boolean applyMode(DatePattern mode) {
			applyPattern(mode.pattern);
			return mode.withZone;
		}
		/**
		 * Reads the date in the formatter's own calendar and zone and picks the coarsest pattern
		 * that drops no nonzero field. For example, 10:30:00.000 has zero seconds and milliseconds
		 * but a nonzero hour plus minute, so MINUTE is chosen. Exact midnight falls through to
		 * DAY, whose false zone flag means no suffix fix.
		 */
		private boolean chooseMode(Date date) {
			if (calendar == null) {
				calendar = new GregorianCalendar();
			}
			calendar.setTime(date);
			return applyMode(
					calendar.get(Calendar.MILLISECOND) > 0 ? DatePattern.MILLISECOND :
					calendar.get(Calendar.SECOND) > 0 ? DatePattern.SECOND :
					calendar.get(Calendar.HOUR_OF_DAY) + calendar.get(Calendar.MINUTE) > 0 ? DatePattern.MINUTE :
					DatePattern.DAY);
		}
		/**
		 * Tries the patterns in AUTO_ORDER, so the compact digit forms are tried before the
		 * ISO forms and each finer form before its coarser one, and returns the first non-null result.
		 */
		private Date parseAuto(String text, ParsePosition pos) {
			for (DatePattern mode : AUTO_ORDER) {
				if (mode != DatePattern.AUTO) {
					// Zone normalization follows the pattern just applied, so each candidate sees
					// the text in the form it expects.
					String source = applyMode(mode) ? normalizeZone(text) : text;
					// On failure the base parse returns null and leaves pos at its start index, so
					// the next pattern starts from the same place.
					Date ret = super.parse(source, pos);
					if (ret != null) {
						return ret;
					}
				}
			}
			return null;
		}
		/**
		 * Works only on the end of the buffer, so text already in it is kept. The base Z output is
		 * a sign and four digits: GMT's "+0000" is swapped for "Z", and "+0900" becomes "+09:00".
		 */
		private void fixZoneSuffix(StringBuffer ret) {
			int len = ret.length();
			if (GMT.equals(calendar.getTimeZone())) {
				ret.replace(len - 5, len, "Z");
			} else {
				ret.insert(len - 2, ':');      
			}
		}
		/**
		 * Reverse of fixZoneSuffix: a trailing "Z" becomes "+0000" and a colon in the third-last
		 * place is dropped, so "+09:00" becomes "+0900". Other text is returned as is.
		 */
		private static String normalizeZone(String source) {
			int len = source.length();
			if (source.endsWith("Z")) {
				return source.substring(0, len - 1) + "+0000";
			} else if (len >= 3 && source.charAt(len - 3) == ':') {
				return source.substring(0, len - 3) + source.substring(len - 2);
			}
			return source;
		}
		@Override
		public StringBuffer format(Date date, StringBuffer toAppendTo, FieldPosition fieldPosition) {
			boolean needsFix = false;
			if (mode == DatePattern.AUTO) {
				// The pattern must be chosen before the base class formats, since it formats with
				// whatever pattern is applied.
				needsFix = chooseMode(date);    
			} else {
				needsFix = mode.withZone;
			}
			super.format(date, toAppendTo, fieldPosition);
			if (needsFix) {
				fixZoneSuffix(toAppendTo);
			}
			return toAppendTo;
		}
		@Override
		public Date parse(String text, ParsePosition pos) {
			// After an AUTO parse the formatter keeps the last pattern it tried.
			if (mode == DatePattern.AUTO) {
				return parseAuto(text, pos);
			}
			if (mode.withZone) {
				text = normalizeZone(text);
			}
			return super.parse(text, pos);
		}
	}

	/**
	 * Shared AUTO formatter behind formatNow; its applied pattern changes on each use.
	 */
	private static ZoneAwareDateFormat autoFormat = null;

	private static ZoneAwareDateFormat getAutoFormat() {
		if (autoFormat == null) {
			autoFormat = new ZoneAwareDateFormat();
		}
		return autoFormat;
	}

	private static ZoneAwareDateFormat cachedFormat = null;

	/**
	 * Only AUTO reuses a cached formatter. Any other pattern gets a fresh instance per call, so
	 * MILLISECOND here does not use the instance behind formatNowMillis.
	 */
	public static String formatNow(DatePattern datePattern) {
		Date now = new Date();
		return StringUtils.nullToEmpty(
				datePattern == DatePattern.AUTO
					? getAutoFormat().format(now)
					: new ZoneAwareDateFormat(datePattern).format(now));
	}

	/**
	 * Same output as formatNow with MILLISECOND, but through the cached instance.
	 */
	public static String formatNowMillis() {
		return StringUtils.nullToEmpty(getMillisFormat().format(new Date()));
	}

	/**
	 * Created on first use by getMillisFormat.
	 */
	private static ZoneAwareDateFormat millisFormat = null;

	private static ZoneAwareDateFormat getMillisFormat() {
		if (millisFormat == null) {
			millisFormat = new ZoneAwareDateFormat(DatePattern.MILLISECOND);
		}
		return millisFormat;
	}
}
