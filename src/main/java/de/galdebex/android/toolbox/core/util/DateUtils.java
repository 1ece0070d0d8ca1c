package de.galdebex.android.toolbox.core.util;

import android.util.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Class to handle dates.
 * <p/>
 * Use {@link DateUtils#builder(String)} to build a handler.
 *
 */

@Deprecated
public class DateUtils {

    /**
     * Create Builder.
     *
     * @param dateString
     *
     * @return new DateUtils.Builder object
     *
     */

    @Deprecated
    public static Builder builder(String dateString) {
        return new Builder(dateString);
    }

    @Deprecated
    public final static class Builder {

        private String input = null;
        private Date date = null;
        private String inputFormat = null;
        private String displayFormat = null;
        /**
         * Both locales are captured when the Builder is created.
         */
        private Locale parseLocale = Locale.getDefault();
        private Locale displayLocale = Locale.getDefault();
        private String outputFormat = null;
        private String description = null;

        @Deprecated
        private Builder(String dateString) {
            this.input = dateString;
        }

        /**
         * Set the SimpleDateFormat pattern the date string is parsed with.
         *
         * @return this Builder
         */
        @Deprecated
        public Builder setInputFormat(String inputFormat) {
            this.inputFormat = inputFormat;
            return this;
        }

        /**
         * Gets only the name form date, such as the weekday or the AM/PM text.
         * For this method, the period of the day (e.g., AM/PM) is considered to be a field, and day names are considered to be non-contiguous fields, but all day names are within the same larger day field.
         * For more detailed information of the differences in behavior, refer to the description of field numbers.
         */
        @Deprecated
        public String getDisplayName(int calendarField) {

            Date date = null;

            // A date cached by an earlier parse() is reused; otherwise parse() runs now and caches
            // its result.
            if (this.date != null) {
                date = this.date;
            } else {
                date = this.parse();
            }

            if (date == null) {
                Log.e("DateUtils", "Error while building fieldname. Could not get a valid Date object");
                return null;
            }

            // The calendar uses the default time zone and locale; displayLocale affects only the
            // returned text.
            Calendar cal = Calendar.getInstance();
            cal.setTime(date);

            // LONG form, e.g. "Monday" for DAY_OF_WEEK in an English locale; fields without text
            // names, such as YEAR, give null.
            String name = cal.getDisplayName(calendarField, Calendar.LONG, this.displayLocale);

            if (name == null) {
                Log.e("DateUtils", "Error while building fieldname. Could not get name from Calendar object.");
                return null;
            }

            return name;
        }

        /**
         * Parse DateString and return Date
         *
         * @return Date
         */
        @Deprecated
        public Date parse() {

            // Check if inputformat string is valid
            if (StringUtils.isValidString(this.inputFormat) == false) {
                // The format is checked before the input, so a missing format is reported even
                // when the input is also invalid.
                Log.e("DateUtils", "Error while building DateObject. mInputFormat is invalid: " + this.inputFormat);
                return null;
            }

            // Check if datestring is valid
            if (StringUtils.isValidString(this.input) == false) {
                Log.e("DateUtils", "Error while building DateObject. mDateString is invalid: " + this.input);
                return null;
            }

            // Try to parse dateString using SDF and inputFormat
            SimpleDateFormat simpleDateFormat = null;
            // A malformed pattern makes this constructor throw IllegalArgumentException, which
            // propagates out of parse().
            simpleDateFormat = new SimpleDateFormat(this.inputFormat, this.parseLocale);
            try {
                // SimpleDateFormat is lenient by default, so out-of-range fields roll over (month
                // 13 becomes January of the next year), and trailing text after a matching prefix
                // is ignored.
                this.date = simpleDateFormat.parse(this.input);
            } catch (ParseException e) {
                Log.e("DateUtils", "Error while building DateObject. Parsing mDateString to SDF failed");
                // On failure any previously cached date stays in this.date, but null is returned.
                return null;
            }

            return this.date;
        }
    }
}
