/*
 * Base checked exception for these hashing failures, carrying only a message.
 */
package com.ixvovia.hache;

public class HacheException extends Exception {

	private static final long serialVersionUID = 1L;

	public HacheException(String msg) {
		super(msg);
	}

}
