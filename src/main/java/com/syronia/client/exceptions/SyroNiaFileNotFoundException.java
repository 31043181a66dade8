/*
 * Signals a missing server resource and always reports the localized server error text.
 */
package com.syronia.client.exceptions;

public class SyroNiaFileNotFoundException extends SyroniaException {
	
	private static final long serialVersionUID = 7550757061111492856L;

	/**
	 * Neither argument is stored; the message comes only from getMessage.
	 */
	public SyroNiaFileNotFoundException(String errorMessage) {
	}

	/**
	 * The cause is not attached, so getCause returns null.
	 */
	public SyroNiaFileNotFoundException(String errorMessage, Throwable cause) {
	}

	@Override
	public String getMessage() {
		return SERVER_ERROR;
	}

}
