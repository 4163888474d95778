/*
 * Memoizes lookups on a wrapped source in an unbounded HashMap, so each distinct key reaches the
 * wrapped source at most once for each instance.
 */
package com.ixvovia.common.configuration;

import java.util.HashMap;
import java.util.Map;

public class CachingConfiguration implements SimpleConfiguration {
    private SimpleConfiguration wrappee;
    // TODO shouldn't this be a LRU cache?
    private final Map<String, String> cache = new HashMap<String, String>();

    public CachingConfiguration(SimpleConfiguration wrappee) {
        this.wrappee = wrappee;
    }

    @Override
    public String get(String key) {
        // Uses containsKey rather than a null check, so a null answer is cached too and a missing
        // key is not asked of the wrapped source again.
        if (cache.containsKey(key)) {
            return cache.get(key);
        }
        String value = this.wrappee.get(key);
        cache.put(key, value);
        return value;
    }
}
