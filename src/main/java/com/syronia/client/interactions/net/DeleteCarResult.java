/*
 * Outcome of deleting a car: an error text, null when nothing was caught, and whether the server
 * required authorization; accept passes it to the handler's matching handle overload.
 */
package com.syronia.client.interactions.net;

import com.syronia.client.ISyroniaInteractionResult;
import com.syronia.client.ISyroniaInteractionResultHandler;

public class DeleteCarResult implements ISyroniaInteractionResult
{
	public final String error;
	public final boolean isAuthorizationRequired;
	
	public DeleteCarResult(boolean auth, String err) 
	{
		error = err;
		isAuthorizationRequired = auth;
	}
	
	@Override
	public void accept(ISyroniaInteractionResultHandler handler) 
	{
		handler.handle(this);
	}
	
}
