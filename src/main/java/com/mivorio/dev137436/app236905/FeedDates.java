package com.mivorio.dev137436.app236905;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Dates as the feed tables store them: text that sorts as the dates do.
 */
final class FeedDates {
    private static final String FORMAT = "yyyy-MM-dd HH:mm:ss";

    private FeedDates() {
    }

    static String currentDateString() {
        return new SimpleDateFormat(FORMAT, Locale.US).format(new Date());
    }

    /**
     * Null when the text is not such a date.
     */
    static Date parseDate(String date) {
        try {
            return new SimpleDateFormat(FORMAT, Locale.US).parse(date);
        } catch (ParseException e) {
            return null;
        }
    }
}
