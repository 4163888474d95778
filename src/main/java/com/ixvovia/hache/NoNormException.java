/*
 * Checked exception declared by compute, alongside the general failure exception.
 */
package com.ixvovia.hache;

public class NoNormException extends HacheException {

	private static final long serialVersionUID = 1L;

	public NoNormException(String msg) {
		super(msg);
	}
}
