/*
 * Outcome of OrderAccessory. success and inputErrors come from the server reply, error comes from
 * a failed call or parse, and isAuthenticationRequired comes from an authentication failure.
 * inputErrors is only set when success is false.
 */
package com.syronia.client.interactions.net;

import com.syronia.client.ISyroniaInteractionResult;
import com.syronia.client.ISyroniaInteractionResultHandler;

import java.util.Map;

public class OrderAccessoryResult implements ISyroniaInteractionResult
{

	public final boolean isAuthenticationRequired;

	public final boolean success;

	public final String error;

	public final Map<String, String> inputErrors;

	public OrderAccessoryResult(boolean isAuthenticationRequired, boolean success, String error, Map<String, String> inputErrors)
	{
		this.isAuthenticationRequired = isAuthenticationRequired;
		this.success = success;
		this.error = error;
		this.inputErrors = inputErrors;
	}

	@Override
	public void accept(ISyroniaInteractionResultHandler handler)
	{
		handler.handle(this);
	}
}
