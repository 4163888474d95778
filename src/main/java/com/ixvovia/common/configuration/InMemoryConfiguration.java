/*
 * Serves keys from a given map first and falls back to the wrapped source for any key the map
 * lacks.
 */
package com.ixvovia.common.configuration;

import java.util.HashMap;

public class InMemoryConfiguration implements SimpleConfiguration {
	/**
	 * The initializer is always replaced by the constructor argument. The caller's map is kept,
	 * not copied, so later changes to it are seen.
	 */
	private HashMap<String, String> map = new HashMap<String, String>();
	private SimpleConfiguration wrappee;
	
	public InMemoryConfiguration(HashMap<String, String> map,
			SimpleConfiguration wrappee) {
		this.map = map;
		this.wrappee = wrappee;
	}

	@Override
	public String get(String key) {
		// Uses containsKey, so a key mapped to null returns null without reaching the wrapped
		// source.
		if (map.containsKey(key)) {
			return map.get(key);
		}
		return wrappee.get(key);
	}

}
