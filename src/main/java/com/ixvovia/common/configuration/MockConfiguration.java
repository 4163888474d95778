/*
 * In-memory Configuration for tests. Values stored with set take priority when their Java type
 * suits the getter; otherwise the call goes to a wrapped Configuration. With the no-argument
 * constructor the wrapped object is EmptyConfiguration. Its get, getInt, getLong, getDouble and
 * getBoolean overloads that take a default return that default. The ones without a default, and
 * both overloads of getDuration and getDate, throw ConfigurationKeyWasNotMocked. This makes
 * unplanned reads visible in a test.
 */
package com.ixvovia.common.configuration;

import java.text.DateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class MockConfiguration implements Configuration {

    /**
     * Values are kept as objects; each typed getter checks the stored type before using a value.
     */
    private final Map<String, Object> items;
    private final Configuration wrapee;

    /**
     * Extends RuntimeException, not ConfigurationException, so code that catches
     * ConfigurationException does not catch it.
     */
    public class ConfigurationKeyWasNotMocked extends RuntimeException {
        public ConfigurationKeyWasNotMocked(String key) {
            super("The following key was not mocked: " + key);
        }
    }

    private class EmptyConfiguration implements Configuration {

        @Override
        public String get(String key, String defaultValue) {
            return defaultValue;
        }

        @Override
        public Integer getInt(String key, Integer defaultValue) {
            return defaultValue;
        }

        @Override
        public Long getLong(String key, Long defaultValue) {
            return defaultValue;
        }

        @Override
        public Double getDouble(String key, Double defaultValue) {
            return defaultValue;
        }

        @Override
        public Boolean getBoolean(String key, Boolean defaultValue) {
            return defaultValue;
        }

        /**
         * Throws even though a default is given; on a bare mock, getDuration(key, "5 seconds")
         * fails instead of parsing the default.
         */
        @Override
        public Double getDuration(String key, String defaultValue) {
            throw new ConfigurationKeyWasNotMocked(key);
        }

        @Override
        public Date getDate(String key, DateFormat format, String defaultValue) {
            throw new ConfigurationKeyWasNotMocked(key);
        }

        @Override
        public String get(String key) throws ConfigurationException {
            throw new ConfigurationKeyWasNotMocked(key);
        }

        @Override
        public int getInt(String key) throws ConfigurationException {
            throw new ConfigurationKeyWasNotMocked(key);
        }

        @Override
        public long getLong(String key) throws ConfigurationException {
            throw new ConfigurationKeyWasNotMocked(key);
        }

        @Override
        public double getDouble(String key) throws ConfigurationException {
            throw new ConfigurationKeyWasNotMocked(key);
        }

        @Override
        public boolean getBoolean(String key) throws ConfigurationException {
            throw new ConfigurationKeyWasNotMocked(key);
        }

        @Override
        public double getDuration(String key) throws ConfigurationException {
            throw new ConfigurationKeyWasNotMocked(key);
        }

        @Override
        public Date getDate(String key, DateFormat format) throws ConfigurationException {
            throw new ConfigurationKeyWasNotMocked(key);
        }

    }

    /**
     * Keys that were never set act like an empty configuration.
     */
    public MockConfiguration() {
        this.items = new HashMap<String, Object>();
        this.wrapee = new EmptyConfiguration();
    }

    /**
     * Values set on this mock override those of the wrapped configuration.
     */
    public MockConfiguration(Configuration wrapee) {
        this.items = new HashMap<String, Object>();
        this.wrapee = wrapee;
    }

    /**
     * Replaces any earlier value for the key.
     */
    public void set(String key, Object value) {
        this.items.put(key, value);
    }

    @Override
    public String get(String key, String defaultValue) {
        if (this.items.containsKey(key)) {
            // Any stored type becomes a string by toString; set("port", 8080) makes get("port",
            // null) return "8080".
            return this.items.get(key).toString();
        }
        return wrapee.get(key, defaultValue);
    }

    @Override
    public Integer getInt(String key, Integer defaultValue) {
        if (this.items.containsKey(key)) {
            Object value = this.items.get(key);
            // Only a Number counts, and intValue truncates, so 2.9 gives 2. A stored string such
            // as "8080" falls through to the wrapped object, which for EmptyConfiguration returns
            // the default.
            if (value instanceof Number) {
                return ((Number)value).intValue();
            }
        }
        return wrapee.getInt(key, defaultValue);
    }

    @Override
    public Long getLong(String key, Long defaultValue) {
        if (this.items.containsKey(key)) {
            Object value = this.items.get(key);
            if (value instanceof Number) {
                return ((Number)value).longValue();
            }
        }
        return wrapee.getLong(key, defaultValue);
    }

    @Override
    public Double getDouble(String key, Double defaultValue) {
        if (this.items.containsKey(key)) {
            Object value = this.items.get(key);
            if (value instanceof Number) {
                return ((Number)value).doubleValue();
            }
        }
        return wrapee.getDouble(key, defaultValue);
    }

    @Override
    public Boolean getBoolean(String key, Boolean defaultValue) {
        if (this.items.containsKey(key)) {
            Object value = this.items.get(key);
            // Only a Boolean counts; a stored string "true" falls through to the wrapped object.
            if (value instanceof Boolean) {
                return ((Boolean)value).booleanValue();
            }
        }
        return wrapee.getBoolean(key, defaultValue);
    }

    @Override
    public Double getDuration(String key, String defaultValue) {
        if (this.items.containsKey(key)) {
            Object value = this.items.get(key);
            // A stored Number is returned directly as seconds without parsing: set("timeout", 30)
            // gives 30.0. A stored string such as "30 seconds" falls through, and on a bare mock
            // that throws.
            if (value instanceof Number) {
                return ((Number)value).doubleValue();
            }
        }
        return wrapee.getDuration(key, defaultValue);
    }

    @Override
    public Date getDate(String key, DateFormat format, String defaultValue) {
        if (this.items.containsKey(key)) {
            Object value = this.items.get(key);
            // Returns the stored Date instance and ignores the format.
            if (value instanceof Date) {
                return ((Date)value);
            }
        }
        return wrapee.getDate(key, format, defaultValue);
    }

    @Override
    public String get(String key) throws ConfigurationException {
        if (this.items.containsKey(key)) {
            // Any stored object is returned as its toString; the wrapped object is asked only for
            // unset keys.
            return this.items.get(key).toString();
        }
        return wrapee.get(key);
    }

    @Override
    public int getInt(String key) throws ConfigurationException {
        if (this.items.containsKey(key)) {
            Object value = this.items.get(key);
            // A value of the wrong type falls through to the wrapped object, which on a bare mock
            // throws ConfigurationKeyWasNotMocked rather than returning a number.
            if (value instanceof Number) {
                return ((Number)value).intValue();
            }
        }
        return wrapee.getInt(key);
    }

    @Override
    public long getLong(String key) throws ConfigurationException {
        if (this.items.containsKey(key)) {
            Object value = this.items.get(key);
            if (value instanceof Number) {
                return ((Number)value).longValue();
            }
        }
        return wrapee.getLong(key);
    }

    @Override
    public double getDouble(String key) throws ConfigurationException {
        if (this.items.containsKey(key)) {
            Object value = this.items.get(key);
            if (value instanceof Number) {
                return ((Number)value).doubleValue();
            }
        }
        return wrapee.getDouble(key);
    }

    @Override
    public boolean getBoolean(String key) throws ConfigurationException {
        if (this.items.containsKey(key)) {
            Object value = this.items.get(key);
            // Same fallthrough: a non-Boolean stored value reaches the wrapped object.
            if (value instanceof Boolean) {
                return ((Boolean)value).booleanValue();
            }
        }
        return wrapee.getBoolean(key);
    }

    @Override
    public double getDuration(String key) throws ConfigurationException {
        if (this.items.containsKey(key)) {
            Object value = this.items.get(key);
            // A stored Number is used as seconds directly, as in the overload that takes a
            // default.
            if (value instanceof Number) {
                return ((Number)value).doubleValue();
            }
        }
        return wrapee.getDuration(key);
    }

    @Override
    public Date getDate(String key, DateFormat format) throws ConfigurationException {
        if (this.items.containsKey(key)) {
            Object value = this.items.get(key);
            // The format is used only when the call falls through to the wrapped object.
            if (value instanceof Date) {
                return ((Date)value);
            }
        }
        return wrapee.getDate(key, format);
    }

}
