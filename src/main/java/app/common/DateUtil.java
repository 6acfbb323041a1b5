/*
 * Formats and parses ISO-8601 style timestamps and turns them into display strings or comparisons
 * with the current time. Each call builds a fresh IsoDateFormat from a DateFormatType pattern.
 * That subclass rewrites the zone offset after formatting and before parsing, so text carries
 * offsets like +09:00 or Z while SimpleDateFormat itself sees +0900 or +0000. The parsing helpers
 * swallow ParseException and fall back to false or 0, but formatDisplayDate passes it to the
 * caller.
 */
package app.common;

import android.content.Context;
import android.text.format.DateUtils;

import java.text.FieldPosition;
import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public final class DateUtil {

    private static final TimeZone UTC_ZONE = TimeZone.getTimeZone("GMT");

    public static String currentIsoTimestamp() {
        return StringUtils.nullToEmpty(new IsoDateFormat(DateFormatType.MILLISECOND).format(new Date()));
    }

    @Deprecated
    private static boolean isBeforeNow(Date date) {
        return date.before(new Date());
    }

    /**
     * Returns false both for a time not yet reached and for text that fails the seconds pattern,
     * so false alone does not prove the timestamp was valid.
     */
    public static boolean isPastTimestamp(String timestamp) {
        try {
            Date expiration = new IsoDateFormat(DateFormatType.SECOND).parse(timestamp);
            return isBeforeNow(expiration);
        } catch (ParseException ignore) {
            // never mind noticing the exception.
        }
        return false;
    }

    /**
     * Inclusive on both ends: 5 is in range for bounds 5 and 10, and if lower exceeds upper no
     * value is in range.
     */
    public static boolean isInRange(long target, long lower, long upper) {
        return (lower <= target) && (target <= upper);
    }

    @Deprecated
    public static boolean isAfterNow(Date date) {
        return date.after(new Date());
    }

    public static boolean isFutureTimestamp(String expirationTime) {
        try {
            Date expirationDate = new IsoDateFormat(DateFormatType.SECOND).parse(expirationTime);
            return isAfterNow(expirationDate);
        } catch (ParseException pe) {
            // never mind noticing the exception.
        }
        return false;
    }

    /**
     * Unlike the other parsers this one throws ParseException to the caller; the year is always
     * shown.
     */
    public static String formatDisplayDate(Context ctx, String isoTimestamp) throws ParseException {
        Date date = new IsoDateFormat(DateFormatType.SECOND).parse(isoTimestamp);
        return DateUtils.formatDateTime(ctx, date.getTime(), DateUtils.FORMAT_SHOW_YEAR);
    }

    public static String formatDisplayDateTime(Context context, Date date, boolean displayTime) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        // the year is left out only for dates of the current year
        int flags = (!displayTime && calendar.get(Calendar.YEAR) == Calendar.getInstance().get(Calendar.YEAR))
                ? DateUtils.FORMAT_SHOW_DATE
                : DateUtils.FORMAT_SHOW_YEAR;
        // With time shown the year flag chosen above is kept, so the year appears even for dates
        // in the current year.
        if (displayTime) {
            flags |= DateUtils.FORMAT_SHOW_TIME;
        }
        return StringUtils.nullToEmpty(DateUtils.formatDateTime(context, date.getTime(), flags));
    }

    /**
     * Returns epoch milliseconds, or 0 when parsing fails, which a caller cannot tell apart from a
     * real epoch-zero value.
     */
    public static long parseToMillis(String s) {
        try {
            Date date = new IsoDateFormat(DateFormatType.SECOND).parse(s);
            return date.getTime();
        } catch (ParseException ignore) {
            // never mind noticing the exception.
        }
        return 0;
    }

    private static class IsoDateFormat extends SimpleDateFormat {
        private final DateFormatType formatType;

        IsoDateFormat(DateFormatType type) {
            super(type.pattern);
            formatType = type;
        }

        /**
         * Runs on the buffer right after super.format, so its last five characters are the Z
         * letter's offset such as +0900; that becomes Z when the calendar zone equals UTC_ZONE,
         * and +09:00 otherwise.
         */
        private void insertColonInZone(StringBuffer dateTimeStringBuffer) {
            int lengthWithoutTimezoneColon = dateTimeStringBuffer.length();
            if (UTC_ZONE.equals(this.calendar.getTimeZone())) {
                dateTimeStringBuffer.replace(lengthWithoutTimezoneColon - 5, lengthWithoutTimezoneColon, "Z");
            } else {
                dateTimeStringBuffer.insert(lengthWithoutTimezoneColon - 2, ':');
            }
        }

        /**
         * Inverse of insertColonInZone: a trailing Z becomes +0000, +09:00 becomes +0900 by
         * dropping the colon three characters from the end, and other strings pass through
         * unchanged.
         */
        private static String stripColonFromOffset(String dateTimeStr) {
            int lengthWithColonOffset = dateTimeStr.length();
            if (dateTimeStr.endsWith("Z")) {
                return dateTimeStr.substring(0, lengthWithColonOffset - 1) + "+0000";
            }
            if (lengthWithColonOffset < 3 || dateTimeStr.charAt(lengthWithColonOffset - 3) != ':') {
                return dateTimeStr;
            } else {
                return dateTimeStr.substring(0, lengthWithColonOffset - 3) + dateTimeStr.substring(lengthWithColonOffset - 2);
            }
        }

        @Override
        public StringBuffer format(Date date, StringBuffer dateStringBuffer, FieldPosition pos) {
            // Only the patterns marked useUtc end in the Z letter, so only their output gets the
            // offset rewritten.
            boolean needFixColonInOffset = formatType.useUtc;
            super.format(date, dateStringBuffer, pos);
            if (needFixColonInOffset) {
                insertColonInZone(dateStringBuffer);
            }
            return dateStringBuffer;
        }

        @Override
        public Date parse(String dateTimeStr, ParsePosition pos) {
            // DateFormat.parse(String) routes through this overload, so every parse in this class
            // sees the colonless offset.
            return super.parse(stripColonFromOffset(dateTimeStr), pos);
        }
    }

    private enum DateFormatType {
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
        private final boolean useUtc;

        DateFormatType(String pattern, boolean useUtc) {
            this.pattern = pattern;
            this.useUtc = useUtc;
        }
    }
}
