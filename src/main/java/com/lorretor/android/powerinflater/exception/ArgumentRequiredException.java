package com.lorretor.android.powerinflater.exception;

/**
 * Thrown by the Bundler when an argument breaks its required constraint.
 */
public class ArgumentRequiredException extends RuntimeException {
	public ArgumentRequiredException(String message) {
		super(message);
	}
}
