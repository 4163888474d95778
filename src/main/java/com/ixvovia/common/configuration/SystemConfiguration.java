/*
 * Reads JVM system properties named 'override:' plus the key, such as -Doverride:db.url.
 */
package com.ixvovia.common.configuration;

public class SystemConfiguration implements SimpleConfiguration {
    @Override
    public String get(final String key) {
        return System.getProperty("override:" + key);
    }
}
