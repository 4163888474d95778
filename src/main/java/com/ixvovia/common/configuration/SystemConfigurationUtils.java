package com.ixvovia.common.configuration;

public final class SystemConfigurationUtils {
    private SystemConfigurationUtils() {
    }

    /**
     * The system property key, or defaultValue when it is not set.
     */
    public static String get(final String key, final String defaultValue) {
        return System.getProperty(key, defaultValue);
    }
}
