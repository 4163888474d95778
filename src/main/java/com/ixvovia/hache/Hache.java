/*
 * A map of string keys to string values that passes every key and value through the native
 * normalize before storing or looking it up, so equivalent spellings land on one entry. toString
 * joins all entries into one comma-separated text and normalizes it as a whole, and toId feeds
 * that text to the native compute to get a long. Both natives come from a library loaded once when
 * the class initializes. Checked exceptions from the natives are rethrown as
 * IllegalArgumentException from every Map method.
 */
package com.ixvovia.hache;

import com.ixvovia.common.log.Log;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public final class Hache implements Map<String, String> {

	static {
		try {
			System.loadLibrary("jhache");
		} catch (Throwable t) {
			if (Log.log().isErrorEnabled()) {
				Log.log().error("Could not instantiate library", t);
			}
		}
	}

	/**
	 * Holds only normalized keys and values, and every lookup normalizes its argument first so
	 * that it can match.
	 */
	private final Map<String, String> hacheMap = new HashMap<>();

	public Hache() {
		this(null);
	}

	public Hache(final String businessId) {
		// A null id gives an empty map.
		if (businessId == null) {
			return;
		}
		// Parses "a=1,b=2". Pieces without exactly one "=" are skipped, so "a=1,b,c=2=3" keeps
		// only a. Entries are normalized as put stores them.
		String[] parts = businessId.split(",");
		for (String part : parts) {
			String[] sides = part.split("=");
			if (sides.length == 2) {
				put(sides[0], sides[1]);
			}
		}
	}

	public static native long compute(final String hache) throws NoNormException, HacheFailException;

	public static native String normalize(final String hache) throws IllegalException, HacheFailException;

	@Override
	public String toString() {
		// Each entry gets a leading comma, so entries a=1 and b=2 give ",a=1,b=2" in HashMap order
		// before the whole text is normalized. An empty map passes the empty string.
		StringBuilder hache = new StringBuilder();
		for (Entry<String, String> part : hacheMap.entrySet()) {
			hache.append(",").append(part.getKey()).append("=").append(part.getValue());
		}
		try {
			return normalize(hache.toString());
		} catch (IllegalException | HacheFailException e) {
			// toString cannot declare checked exceptions, so they are wrapped.
			throw new IllegalArgumentException("Unable to hache", e);
		}
	}

	public long toId() throws NoNormException, HacheFailException {
		return compute(this.toString());
	}

	public static String normalizeKey(String key) throws IllegalException, HacheFailException {
		// The key is wrapped as a one-pair text so the native normalizer accepts it. The first
		// character of the result is dropped, and the text before the first "=" is kept.
		String fakeHache = key + "=x";
		String fakeHacheNormalized = Hache.normalize(fakeHache);
		return fakeHacheNormalized.substring(1).split("=")[0];
	}

	public static String normalizeValue(String value) throws IllegalException, HacheFailException {
		// Same trick as normalizeKey, but the text after the "=" is kept.
		String fakeHache = "x=" + value;
		String fakeHacheNormalized = Hache.normalize(fakeHache);
		return fakeHacheNormalized.substring(1).split("=")[1];
	}

	@Override
	public int size() {
		return hacheMap.size();
	}

	@Override
	public boolean isEmpty() {
		return hacheMap.isEmpty();
	}

	@Override
	public boolean containsKey(Object key) {
		// A key that is not a String, null included, throws instead of returning false.
		if (key instanceof String) {
			try {
				return hacheMap.containsKey(normalizeKey((String) key));
			} catch (IllegalException | HacheFailException e) {
				throw new IllegalArgumentException(e);
			}
		}
		throw new IllegalArgumentException("Invalid key type given");
	}

	@Override
	public boolean containsValue(Object value) {
		if (value instanceof String) {
			try {
				return hacheMap.containsValue(normalizeValue((String) value));
			} catch (IllegalException | HacheFailException e) {
				throw new IllegalArgumentException(e);
			}
		}
		throw new IllegalArgumentException("Invalid value type given");
	}

	@Override
	public String get(Object key) {
		if (key instanceof String) {
			try {
				return hacheMap.get(normalizeKey((String) key));
			} catch (IllegalException | HacheFailException e) {
				throw new IllegalArgumentException(e);
			}
		}
		throw new IllegalArgumentException("Invalid key type given");
	}

	@Override
	public String put(String key, String value) {
		try {
			// Both sides are normalized first, so a key that normalizes to an existing one
			// replaces that entry and returns its old value.
			return hacheMap.put(normalizeKey(key), normalizeValue(value));
		} catch (HacheFailException | IllegalException e) {
			throw new IllegalArgumentException(e);
		}
	}

	@Override
	public String remove(Object key) {
		if (key instanceof String) {
			try {
				return hacheMap.remove(normalizeKey((String) key));
			} catch (IllegalException | HacheFailException e) {
				throw new IllegalArgumentException(e);
			}
		}
		throw new IllegalArgumentException("Invalid key type given");
	}

	@Override
	public void putAll(Map<? extends String, ? extends String> m) {
		// Each entry goes through put, so it is normalized like the others.
		for (Entry<? extends String, ? extends String> entry : m.entrySet()) {
			put(entry.getKey(), entry.getValue());
		}
	}

	@Override
	public void clear() {
		hacheMap.clear();
	}

	@Override
	public Set<String> keySet() {
		// The backing map's own views are returned, so entries changed through them are not
		// normalized.
		return hacheMap.keySet();
	}

	@Override
	public Collection<String> values() {
		return hacheMap.values();
	}

	@Override
	public Set<Entry<String, String>> entrySet() {
		return hacheMap.entrySet();

	}

}
