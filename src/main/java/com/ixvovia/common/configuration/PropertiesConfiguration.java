/*
 * Answers configuration keys from one properties file, read completely in the constructor; get
 * returns null for any key the file lacks.
 */
package com.ixvovia.common.configuration;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public final class PropertiesConfiguration implements SimpleConfiguration {
    private final Properties properties = new Properties();

    public PropertiesConfiguration(final File file) throws IOException {
        // Closing in finally releases the file even when loading fails.
        final InputStream in = new FileInputStream(file);
        try {
            properties.load(in);
        } finally {
            in.close();
        }
    }

    @Override
    public String get(final String key) {
        return properties.getProperty(key);
    }
}
