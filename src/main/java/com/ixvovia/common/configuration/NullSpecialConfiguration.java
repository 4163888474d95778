/*
 * Turns the literal string "null" into a real null. A higher-priority source that sets a key to
 * "null" therefore wins the override, and the key is then reported as missing.
 */
package com.ixvovia.common.configuration;

public class NullSpecialConfiguration implements SimpleConfiguration {
	private final SimpleConfiguration wrappee;
	
	public NullSpecialConfiguration(SimpleConfiguration wrappee) {
		this.wrappee = wrappee;
	}

	@Override
	public String get(String key) {
		String v = wrappee.get(key);
		if(v == null) {
			return null;
		} else if(v.equals("null")) {
			return null;
		}
		return v;
	}
}
