package com.obmetra.callbacks;

/**
 * Receives the outcome of an operation: its result, or what made it fail.
 */
public interface AsyncCallbackInterface<T> {
	public void notifySuccess(T result);

	public void notifyFailure(Throwable t);
}
