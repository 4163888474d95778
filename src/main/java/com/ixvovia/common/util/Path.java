/*
 * Represents a path as a chain of segments, each holding its name and a link to its parent, with a
 * null parent at the top. fromString builds the chain one segment at a time from a split string,
 * toString walks up the parents to print it root-first, and equals and compareTo recurse along the
 * parents.
 */
package com.ixvovia.common.util;

import java.io.Serializable;

public final class Path implements Serializable, Comparable<Path> {
	
	private static final long serialVersionUID = 1L;
	private static final char DEFAULT_SEPARATOR = '/';
	
	public final Path parent;
	
	public final String name;
	
	public Path(final Path parent, final String name) {
		this.parent = parent;
		this.name = name;
	}
	
	@Override
	public String toString() {
		return toString(DEFAULT_SEPARATOR);
	}
	
	/**
	 * Each segment becomes a child of the previous one, starting under root; e.g. "a/b" with a
	 * null root gives Path(Path(null, "a"), "b"), which prints back as "a/b".
	 */
	public static Path fromString(final Path root, final String s, final char separator) {
		Path p = root;
		for (String n : StringUtils.split(s, separator)) {
			p = new Path(p, n);
		}
		return p;
	}
	
	public static Path fromString(final String s, final char separator) {
		return fromString(null, s, separator);
	}
	
	private void toString(final StringBuilder b, final char separator) {
		if (parent != null) {
			parent.toString(b, separator);
			b.append(separator);
		}
		b.append(name);
	}
	
	public String toString(final char separator) {
		final StringBuilder b = new StringBuilder();
		toString(b, separator);
		return b.toString();
	}
	
	@Override
	public int hashCode() {
		// Uses only the last segment, so paths sharing a final name collide, and equals then tells
		// them apart through their parents.
		return name.hashCode();
	}
	
	@Override
	public boolean equals(final Object o) {
		if (o == this) {
			return true;
		}
		if (o == null) {
			return false;
		}
		if (!(o instanceof Path)) {
			return false;
		}
		final Path p = (Path) o;
		if (p.parent == null) {
			return parent == null && p.name.equals(name);
		}
		if (parent == null) {
			return false;
		}
		return p.parent.equals(parent) && p.name.equals(name);
	}

	@Override
	public int compareTo(final Path p) {
		// Parentless paths compare by name with the argument's name first, so for single segments
		// a and b, a.compareTo(b) is positive; if only the argument has no parent the result is 1,
		// and if only this one has none, -1.
		if (p.parent == null) {
			if (parent == null) {
				return p.name.compareTo(name);
			}
			return 1;
		}
		if (parent == null) {
			return -1;
		}
		int c = p.parent.compareTo(parent);
		if (c == 0) {
			return p.name.compareTo(name);
		}
		return c;
	}

}
