/*
 * Subclasses are counted just by being built and finalized: the constructor adds one under the
 * runtime class and finalize subtracts one, both through a shared synchronized map.
 */
package com.ixvovia.common.util;

import com.ixvovia.common.log.Log;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps a per-class count of live instances and logs it on each change.
 */
public class LoggedObject {
	
	private static Map<Class<?>, Integer> countAll = new HashMap<Class<?>, Integer>();
	
	/**
	 * The map changes under its own lock, and an entry is removed at zero so only classes with a
	 * nonzero count stay; logging happens after the lock is released.
	 */
	private static void incCountAll(final Class<?> instanceClass, final int inc) {
		int count;
		synchronized (countAll) {
			final Integer c = countAll.get(instanceClass);
			if (c == null) {
				count = 0;
			} else {
				count = c;
			}
			count += inc;
			if (count == 0) {
				countAll.remove(instanceClass);
			} else {
				countAll.put(instanceClass, count);
			}
		}
		if (Log.log().isDebugEnabled()) {
			Log.log().debug("#" + instanceClass.getName() + ": " + count);
		}
	}
	
	public LoggedObject() {
		incCountAll(getClass(), 1);
	}
	
	/**
	 * Runs on the finalizer thread, so a count drops only once the collector finalizes the object,
	 * not when it becomes unreachable.
	 */
	@Override
	protected void finalize() throws Throwable {
		incCountAll(getClass(), -1);
		super.finalize();
	}

}
