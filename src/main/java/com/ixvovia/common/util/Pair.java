/*
 * Holds two values of any types, possibly null, with value-based equality and hashing.
 */
package com.ixvovia.common.util;

public final class Pair<T, U> {

	public Pair(final T first, final U second) {
		super();
		this.first = first;
		this.second = second;
	}

	public final T first;
	public final U second;
	
	@Override
	public int hashCode() {
		// Nulls hash as 1 and 31 and the parts are multiplied; e.g. (null, null) hashes to 31, and
		// a part hashing to 0 makes the whole hash 0.
		final int hFirst = first == null ? 1 : first.hashCode();
		final int hSecond = second == null ? 31 : 31 * second.hashCode();
		
		return hFirst * hSecond;
	}

	@SuppressWarnings("unchecked")
	@Override
	public boolean equals(final Object obj) {
		boolean equals;
		if (obj instanceof Pair<?, ?>) {
			final Pair<U, T> other = (Pair<U, T>) obj;
			// Each side matches when both references are the same, including both null, or when
			// equals says so.
			equals = (first == other.first || (first != null && first.equals(other.first))) && (second == other.second || (second != null && second.equals(other.second)));
		} else {
			equals = false;
		}

		return equals;
	}

	@Override
	public String toString() {
		return "{ " + first + ", " + second + " }";
	}

}
