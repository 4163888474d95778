/*
 * Checked exception declared by normalize, distinct from the general failure.
 */
package com.ixvovia.hache;

public class IllegalException extends HacheException {

	private static final long serialVersionUID = 1L;

	public IllegalException(String msg) {
		super(msg);
	}
}
