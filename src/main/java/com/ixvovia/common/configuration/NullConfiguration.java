/*
 * Source with no keys: every lookup returns null, which the wrappers read as missing.
 */
package com.ixvovia.common.configuration;

public final class NullConfiguration implements SimpleConfiguration {
    @Override
    public String get(String key) {
        return null;
    }
}
