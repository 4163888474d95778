/*
 * Two-source lookup: the overriding source's value is used unless it is null, and then the base is
 * asked.
 */
package com.ixvovia.common.configuration;

public class OverrideConfiguration implements SimpleConfiguration {

    private SimpleConfiguration overriding;
    private SimpleConfiguration base;

    public OverrideConfiguration(SimpleConfiguration overriding, SimpleConfiguration base) {
        this.overriding = overriding;
        this.base = base;
    }

    @Override
    public String get(String key) {
        String value = this.overriding.get(key);
        // Only null falls through; an empty string from the overriding source is returned as it
        // is.
        if (value == null) {
            return this.base.get(key);
        }
        return value;
    }

}
