/*
 * Reads one file twice: into the dotted-path tree with no filter, and into an XPath-queryable DOM,
 * closing each stream in finally. Keys starting with '/' go to XPath. Other keys map to a value
 * attribute, so 'db.port' reads value from <configuration><db><port value=...>.
 */
package com.ixvovia.common.configuration;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class XmlConfiguration implements SimpleConfiguration {
    private final SimpleXml xml;
    private final SimpleXpath xpath;

    public XmlConfiguration(final File file) throws IOException {
        xml = new SimpleXml();
        xpath = new SimpleXpath();
        InputStream in = new FileInputStream(file);
        try {
            xml.parse(in, null);
        } finally {
            in.close();
        }
        in = new FileInputStream(file);
        try {
            xpath.parse(in);
        } finally {
            in.close();
        }
    }

    @Override
    public String get(final String key) {
        if (key.startsWith("/")) {
            return xpath.get(key);
        }
        return xml.get("configuration." + key + ".value");
    }
}
