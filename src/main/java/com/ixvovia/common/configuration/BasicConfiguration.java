/*
 * Builds a layered key lookup in which values from SystemConfiguration override the properties
 * file, and the properties file overrides the XML file. The get method only delegates to that
 * chain. The constructors build the same chain and differ only in how the two files are chosen:
 * given directly, given as paths, or from default names.
 */
package com.ixvovia.common.configuration;

import java.io.File;
import java.io.IOException;

public class BasicConfiguration implements SimpleConfiguration {
    private final SimpleConfiguration configuration;

    private static final String CONFIGURATION_NAME = "configuration";
    private static final String XML_EXTENSION = ".xml";

    private static final String PROPERTIES_EXTENSION = ".properties";

    /**
     * Opens the given files as they are, with no lookup through SystemConfigurationUtils.
     */
    public BasicConfiguration(File xmlFile, File propertiesFile) throws IOException {
        this.configuration = new OverrideConfiguration(new SystemConfiguration(),
                new OverrideConfiguration(new PropertiesConfiguration(propertiesFile),
                    new XmlConfiguration(xmlFile)));
    }

    public BasicConfiguration(String xmlPath, String propertiesPath) throws IOException {
        // The caller's path goes to SystemConfigurationUtils.get under the name "configuration",
        // and the file opened is whatever path that call returns; the properties path is handled
        // the same way under "properties".
        final File xmlFile = new File(SystemConfigurationUtils.get(CONFIGURATION_NAME, xmlPath));
        final File propertiesFile = new File(SystemConfigurationUtils.get("properties", propertiesPath));
        this.configuration = new OverrideConfiguration(new SystemConfiguration(),
                new OverrideConfiguration(new PropertiesConfiguration(propertiesFile),
                        new XmlConfiguration(xmlFile)));
    }

    public BasicConfiguration() throws IOException {
        // The default paths are "configuration.xml" and "configuration.properties". They go
        // through the same SystemConfigurationUtils lookup as the path-based constructor.
        final File xmlFile = new File(SystemConfigurationUtils.get(CONFIGURATION_NAME, CONFIGURATION_NAME + XML_EXTENSION));
        final File propertiesFile = new File(SystemConfigurationUtils.get("properties", CONFIGURATION_NAME + PROPERTIES_EXTENSION));
        this.configuration = new OverrideConfiguration(new SystemConfiguration(),
                new OverrideConfiguration(new PropertiesConfiguration(propertiesFile),
                        new XmlConfiguration(xmlFile)));
    }

    @Override
    public String get(String key) {
        return configuration.get(key);
    }
}
