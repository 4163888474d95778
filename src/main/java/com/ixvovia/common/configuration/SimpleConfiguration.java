/*
 * Single-method lookup shared by the sources and wrappers; the wrappers here treat a null return
 * as an absent key.
 */
package com.ixvovia.common.configuration;

public interface SimpleConfiguration {
    String get(String key);
}
