/*
 * Checked failure declared by both the native normalize and compute.
 */
package com.ixvovia.hache;

public class HacheFailException extends HacheException {

	private static final long serialVersionUID = 1L;

	public HacheFailException(String msg) {
		super(msg);
	}
}
