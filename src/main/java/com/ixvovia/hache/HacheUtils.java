/*
 * Hashes a raw string by normalizing it and then computing a long, and rethrows any failure
 * unchecked.
 */
package com.ixvovia.hache;

public final class HacheUtils {

	private HacheUtils() {
	}

	public static long hache(String virtualId) {
		if (virtualId == null) {
			throw new NullPointerException();
		}
		try {
			return Hache.compute(Hache.normalize(virtualId));
		} catch (Throwable e) {
			throw new RuntimeException(e);
		}
	}

}
