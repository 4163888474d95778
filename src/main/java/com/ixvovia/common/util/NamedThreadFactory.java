/*
 * Names each thread prefix + name + '#' + sequence, counting from 0 per factory; e.g. new
 * NamedThreadFactory("io") yields ">io#0", then ">io#1". newThread is synchronized so the numbers
 * do not repeat, and a null prefix is left out.
 */
package com.ixvovia.common.util;

import java.util.concurrent.ThreadFactory;

public final class NamedThreadFactory implements ThreadFactory {

	public static final String PREFIX = ">";
	private final String prefix, name;
	private int count = 0;
	
	public NamedThreadFactory(final String prefix, final String name) {
		this.prefix = prefix;
		this.name = name;
	}
	
	public NamedThreadFactory(final String name) {
		this(PREFIX, name);
	}
	
	@Override
	public synchronized Thread newThread(final Runnable r) {
		final Thread t = new Thread(r);
		t.setName((prefix == null ? "" : prefix) + name + '#' + count);
		++count;
		return t;
	}
	
}
