/*
 * Static helpers that parse dates and durations and walk numbered keys. DefaultingConfiguration
 * uses them for its duration and date getters.
 */
package com.ixvovia.common.configuration;

import com.ixvovia.common.util.StringUtils;

import java.text.DateFormat;
import java.text.ParseException;
import java.util.Date;

public class ConfigurationUtils {

    private ConfigurationUtils() {
    }

    /**
     * A null string gives a null Date, so a missing optional date needs no special case; a
     * ParseException is rethrown unchecked.
     */
    public static Date parseDate(DateFormat format, String date) {
        if (date == null) {
            return null;
        }
        try {
            return format.parse(date);
        } catch (ParseException e) {
            throw new RuntimeException(e);
        }
    }

    /** Parse a duration like '2 seconds' to the equivalent time in seconds, or
     * 0 if value is not specified.
     * 
     * @param time
     * @return time in second
     */
    public static double parseDuration(String time) {
        if (time == null) {
            return 0.0;
        }
        // A bare "0" is accepted without a unit, because every other input must come in
        // number-unit pairs.
        if (time.equals("0")) {
            return 0.0;
        }
        String s[] = StringUtils.split(time, ' ');
        // Tokens must alternate number and unit. For example, "1 hour 30 minutes" gives 3600 +
        // 1800 = 5400 seconds, while "5" or "1 hour 30" throws.
        if (s.length % 2 != 0) {
            throw new RuntimeException("Invalid: " + time);
        }
        double sum = 0.0;
        for (int i = 0; i < s.length; i += 2) {
            Double value = Double.parseDouble(s[i]);
            String type = s[i + 1];
            if (type.equals("days") || type.equals("day")) {
                sum += value * 24 * 60 * 60;
            } else if (type.equals("hours") || type.equals("hour")) {
                sum += value * 60 * 60;
            } else if (type.equals("minutes") || type.equals("minute")) {
                sum += value * 60;
            } else if (type.equals("seconds") || type.equals("second")) {
                sum += value;
            } else {
                // Units are matched exactly in lower case, in singular or plural; "Seconds" or
                // "secs" throws.
                throw new RuntimeException("Invalid: " + time);
            }
        }
        return sum;
    }

    /**
     * Visits path#0, path#1, and so on, and stops at the first index with no value. If "server#0"
     * and "server#1" exist but "server#2" does not, the handler runs twice, and a later "server#3"
     * is never reached.
     */
    public static void walk(Configuration configuration, String path, ConfigurationHandler handler) {
        int cfgIdx = 0;
        while (true) {
            final String subPath = path + "#" + cfgIdx;
            String value = configuration.get(subPath, null);
            if (value != null) {
                handler.handle(configuration, subPath, value);
            } else {
                break;
            }
            cfgIdx++;
        }
    }

}
