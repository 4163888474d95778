/*
 * Adapts a SimpleConfiguration, where null means missing, to the full typed Configuration. The
 * methods that take a default return it for a null value. The other methods route through
 * get(key), which throws ConfigurationException with the message "Missing: " plus the key. Integer
 * and long values accept decimal size suffixes, and durations and dates are parsed by
 * ConfigurationUtils.
 */
package com.ixvovia.common.configuration;

import java.text.DateFormat;
import java.util.Date;

public final class DefaultingConfiguration implements Configuration {
    private final SimpleConfiguration wrappee;

    public DefaultingConfiguration(SimpleConfiguration wrappee) {
        this.wrappee = wrappee;
    }

    /**
     * Only an upper-case K, M or G at the end is recognised: "2K" gives 2000, "3M" gives 3000000
     * and "1G" gives 1000000000. Other text throws NumberFormatException. Long multiplication
     * wraps silently when the result exceeds the long range.
     */
    private static long parseLong(String s) {
        if(s.endsWith("K")) {
            return Long.parseLong(s.substring(0, s.length() - "K".length())) * 1000L;
        } else if(s.endsWith("M")) {
            return Long.parseLong(s.substring(0, s.length() - "M".length())) * 1000L * 1000L;
        } else if(s.endsWith("G")) {
            return Long.parseLong(s.substring(0, s.length() - "G".length())) * 1000L * 1000L * 1000L;
        } else {
            return Long.parseLong(s);
        }
    }

    @Override
    public String get(String key, String defaultValue) {
        String v = wrappee.get(key);
        if(v == null) {
            return defaultValue;
        }
        return v;
    }

    @Override
    public Integer getInt(String key, Integer defaultValue) {
        String v = wrappee.get(key);
        if(v == null) {
            return defaultValue;
        }
        // The cast keeps the low 32 bits, so "3G", which is 3000000000, becomes -1294967296.
        return (int) parseLong(v);
    }

    @Override
    public Long getLong(String key, Long defaultValue) {
        String v = wrappee.get(key);
        if(v == null) {
            return defaultValue;
        }
        return parseLong(v);
    }

    @Override
    public Double getDouble(String key, Double defaultValue) {
        String v = wrappee.get(key);
        if(v == null) {
            return defaultValue;
        }
        // No size suffix here; "2K" throws NumberFormatException.
        return Double.parseDouble(v);
    }

    @Override
    public Boolean getBoolean(String key, Boolean defaultValue) {
        String v = wrappee.get(key);
        if(v == null) {
            return defaultValue;
        }
        // Only "true", ignoring case, gives true; "yes" or "1" gives false.
        return Boolean.parseBoolean(v);
    }

    @Override
    public Double getDuration(String key, String defaultValue) {
        // The default is a duration string such as "5 seconds", parsed the same way as a stored
        // value. A missing key with a null default gives 0.0.
        return ConfigurationUtils.parseDuration(get(key, defaultValue));
    }

    @Override
    public Date getDate(String key, DateFormat format, String defaultValue) {
        // A missing key with a null default gives a null Date.
        return ConfigurationUtils.parseDate(format, get(key, defaultValue));
    }

    private static ConfigurationException missingException(String key) {
        return new ConfigurationException("Missing: " + key);
    }
    
    @Override
    public String get(String key) throws ConfigurationException {
        String v = wrappee.get(key);
        if(v == null) {
            throw missingException(key);
        }
        return v;
    }

    @Override
    public int getInt(String key) throws ConfigurationException {
        return (int)parseLong(get(key));
    }

    @Override
    public long getLong(String key) throws ConfigurationException {
        return parseLong(get(key));
    }

    @Override
    public double getDouble(String key) throws ConfigurationException {
        return Double.parseDouble(get(key));
    }

    @Override
    public boolean getBoolean(String key) throws ConfigurationException {
        return Boolean.parseBoolean(get(key));
    }

    @Override
    public double getDuration(String key) throws ConfigurationException {
        return ConfigurationUtils.parseDuration(get(key));
    }

    @Override
    public Date getDate(String key, DateFormat format) throws ConfigurationException {
        return ConfigurationUtils.parseDate(format, get(key));
    }
}
