/*
 * Wraps another configuration so that each get runs while holding this wrapper's monitor, one
 * caller at a time.
 */
package com.ixvovia.common.configuration;

public class SynchronizedConfiguration implements SimpleConfiguration {
    private final SimpleConfiguration wrappee;

    public SynchronizedConfiguration(final SimpleConfiguration wrappee) {
        this.wrappee = wrappee;
    }

    @Override
    public synchronized String get(final String key) {
        return wrappee.get(key);
    }
}
