/*
 * Signals that the server requires login and always reports the localized authentication text.
 */
package com.syronia.client.exceptions;

public class SyroniaAuthenticationRequiredException extends
		SyroniaException {

	private static final long serialVersionUID = 7476300698667458955L;

	/**
	 * The argument is unused; the message comes from getMessage.
	 */
	public SyroniaAuthenticationRequiredException(String errorMessage) {
	}

	@Override
	public String getMessage() {
		return AUTH_REQUIRED_ERROR;
	}
}
