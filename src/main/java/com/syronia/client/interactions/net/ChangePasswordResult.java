/*
 * Immutable outcome of a password change: the authentication flag, the success flag, a general
 * error text and the per-field messages. accept passes it to the handler's matching handle
 * overload.
 */
package com.syronia.client.interactions.net;

import com.syronia.client.ISyroniaInteractionResult;
import com.syronia.client.ISyroniaInteractionResultHandler;

import java.util.Map;

public class ChangePasswordResult implements ISyroniaInteractionResult {
	
	public final boolean isAuthenticationRequired, success;
	public final String error;
	/**
	 * Keys are label resource ids as decimal text or raw server field names; null when the change
	 * succeeded or the reply did not parse.
	 */
	public final Map<String, String> inputErrors;


	public ChangePasswordResult(	boolean isAuthenticationRequired, 
												boolean success,
												String error, 
												Map<String, String> inputErrors) {
		this.isAuthenticationRequired = isAuthenticationRequired;
		this.success = success;
		this.error = error;
		this.inputErrors = inputErrors;

	}

	@Override
	public void accept(ISyroniaInteractionResultHandler handler) {
		handler.handle(this);

	}	

}
