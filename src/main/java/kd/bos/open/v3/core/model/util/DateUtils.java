/*
 * Formats and parses dates with SimpleDateFormat patterns in UTC, the zone JacksonHelper writes
 * dates in. Null goes to null both ways. Parsing is strict: the whole text must match the pattern,
 * otherwise IllegalArgumentException names the text and the pattern.
 */
package kd.bos.open.v3.core.model.util;

import java.sql.Date;
import java.sql.Timestamp;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.TimeZone;

import kd.bos.dataentity.resource.ResManager;

public class DateUtils {

    private static final TimeZone UTC = TimeZone.getTimeZone("UTC");

    public static String formatDate(Date date, String format) {
        return date == null ? null : newFormat(format).format(date);
    }

    public static Date parseDate(String text, String format) {
        java.util.Date date = parse(text, format);
        return date == null ? null : new Date(date.getTime());
    }

    public static String formatDateTime(Timestamp timestamp, String format) {
        return timestamp == null ? null : newFormat(format).format(timestamp);
    }

    public static Timestamp parseTimeStamp(String text, String format) {
        java.util.Date date = parse(text, format);
        return date == null ? null : new Timestamp(date.getTime());
    }

    private static java.util.Date parse(String text, String format) {
        if (text == null) {
            return null;
        }
        ParsePosition position = new ParsePosition(0);
        java.util.Date date = newFormat(format).parse(text, position);
        if (date == null || position.getIndex() != text.length()) {
            // 日期【%1$s】不符合格式【%2$s】。
            String tips = ResManager.loadKDString("日期【%1$s】不符合格式【%2$s】。", "DateUtils_0", "bos-open-v3-core");
            throw new IllegalArgumentException(String.format(tips, text, format));
        }
        return date;
    }

    /**
     * A new instance per call, because SimpleDateFormat is not thread-safe.
     */
    private static SimpleDateFormat newFormat(String format) {
        SimpleDateFormat dateFormat = new SimpleDateFormat(format);
        dateFormat.setTimeZone(UTC);
        dateFormat.setLenient(false);
        return dateFormat;
    }
}
