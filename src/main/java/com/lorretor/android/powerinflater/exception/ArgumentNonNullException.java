package com.lorretor.android.powerinflater.exception;

/**
 * Thrown by the Bundler when an argument breaks its non-null constraint.
 */
public class ArgumentNonNullException extends RuntimeException {
	public ArgumentNonNullException(String message) {
		super(message);
	}
}
