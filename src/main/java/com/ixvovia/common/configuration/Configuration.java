/*
 * Typed read access to configuration values in two families. Methods that take a default value
 * return it for a missing key, while the others declare ConfigurationException, which
 * DefaultingConfiguration throws when a key is missing. Create builds the standard stack of
 * SimpleConfiguration wrappers and puts DefaultingConfiguration on the outside to supply these
 * typed methods.
 */
package com.ixvovia.common.configuration;

import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.util.Date;

public interface Configuration {
    String get(String key, String defaultValue);

    Integer getInt(String key, Integer defaultValue);

    Long getLong(String key, Long defaultValue);

    Double getDouble(String key, Double defaultValue);

    Boolean getBoolean(String key, Boolean defaultValue);

    Double getDuration(String key, String defaultValue);

    Date getDate(String key, DateFormat format, String defaultValue);

    String get(String key) throws ConfigurationException;

    int getInt(String key) throws ConfigurationException;

    long getLong(String key) throws ConfigurationException;

    double getDouble(String key) throws ConfigurationException;

    boolean getBoolean(String key) throws ConfigurationException;

    /**
     * Static factory holder; the private constructor keeps it from being instantiated.
     */
    public static final class Create {
        private Create() {
        }

        public static Configuration create(File xml, File properties) throws IOException {
            // Lookups pass from the outside in: synchronization, then the literal "null" is turned
            // into null, then the cache, then include files, then the layered sources. Because
            // caching sits inside the null filter, the cache stores the raw string "null" and the
            // conversion happens again on each read.
            return new DefaultingConfiguration(new SynchronizedConfiguration(new NullSpecialConfiguration(new CachingConfiguration(new IncludingConfiguration(new BasicConfiguration(xml, properties))))));
        }

        public static Configuration create(String xmlPath, String propertiesPath) throws IOException {
            return new DefaultingConfiguration(new SynchronizedConfiguration(new NullSpecialConfiguration(new CachingConfiguration(new IncludingConfiguration(new BasicConfiguration(xmlPath, propertiesPath))))));
        }

        public static Configuration create() throws IOException {
            return new DefaultingConfiguration(new SynchronizedConfiguration(new NullSpecialConfiguration(new CachingConfiguration(new IncludingConfiguration(new BasicConfiguration())))));
        }
    }

    public double getDuration(String key) throws ConfigurationException;

    public Date getDate(String key, DateFormat format) throws ConfigurationException;
}
