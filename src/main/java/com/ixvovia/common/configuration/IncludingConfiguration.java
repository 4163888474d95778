/*
 * Adds values from extra XML files listed in the wrapped source as "include#0", "include#1", and
 * so on. All the files are loaded once at construction. Lookups try the wrapped source first and
 * then each include in index order.
 */
package com.ixvovia.common.configuration;

import java.io.File;
import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

public class IncludingConfiguration implements SimpleConfiguration {
    private SimpleConfiguration wrappee;
    private final List<SimpleConfiguration> subConfigurations = new LinkedList<SimpleConfiguration>();

    public IncludingConfiguration(SimpleConfiguration wrappee) throws IOException {
        this.wrappee = wrappee;
        // Stops at the first missing index. Include keys inside the included files are never
        // followed, because only the wrapped source is asked.
        for(int index = 0;;index++) {
            final String include = wrappee.get("include#" + index);
            if(include == null) {
                break;
            }
            final SimpleConfiguration c = new XmlConfiguration(new File(include));
            subConfigurations.add(c);
        }
    }

    @Override
    public String get(String key) {
        String value = wrappee.get(key);
        if (value != null) {
            return value;
        }
        // The first include with a non-null value wins, so include#0 takes priority over
        // include#1.
        for (SimpleConfiguration c : subConfigurations) {
            value = c.get(key);
            if (value != null)
                return value;
        }
        return null;
    }
}
