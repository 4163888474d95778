/*
 * Checked failure from JSONTools when a key is missing, null or of the wrong type.
 */
package com.ixvovia.common.json;

public class BadValueException extends Exception {
   private static final long serialVersionUID = 8681941997992369393L;

   public BadValueException(String message) {
        super(message);
    }
}
