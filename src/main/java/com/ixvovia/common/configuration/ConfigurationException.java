/*
 * Unchecked error for configuration problems such as a missing required key.
 */
package com.ixvovia.common.configuration;

public class ConfigurationException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public ConfigurationException(String message) {
		super(message);
	}
}
