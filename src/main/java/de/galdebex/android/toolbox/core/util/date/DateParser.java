/*
 * Wraps a possibly null Calendar and renders it as text with SimpleDateFormat. A null calendar, a
 * null pattern and an invalid pattern are each logged and reported by returning null instead of
 * throwing. toString formats with DateFactory's default pattern and locale.
 */
package de.galdebex.android.toolbox.core.util.date;

import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class DateParser {

    private Calendar calendar;

    DateParser(Calendar calendar) {
        this.calendar = calendar;
    }

    public String format(String destFormat) {
        return format(destFormat, DateFactory.defaultLocale);
    }

    public String format(String destFormat, Locale destLocale) {

        if (this.calendar == null) {
            Log.e("DateParser", "Error while parsing to String: originCalendar is null");
            return null;
        }

        StringBuilder builder;
        String message;
        try {
            // A null destFormat surfaces as NullPointerException and an invalid pattern as
            // IllegalArgumentException; both branches set builder and message, so the log line
            // below runs only after one of those failures.
            return new SimpleDateFormat(destFormat, destLocale).format(calendar.getTime());
        } catch (NullPointerException e) {
            builder = new StringBuilder();
            builder.append("Error while parsing to String: NullPinterException\n");
            message = e.getMessage();
        } catch (IllegalArgumentException e) {
            builder = new StringBuilder();
            builder.append("Error while parsing to String: IllegalArgumentException\n");
            message = e.getMessage();
        }
        Log.e("DateParser", builder.append(message).toString());
        return null;
    }

    @Override
    public String toString() {
        // Returns null when the calendar is null.
        return format(DateFactory.defaultFormat, DateFactory.defaultLocale);
    }
}
