/*
 * Immutable outcome of a login: a session id on success or an error message on failure, either of
 * which may be null. accept hands this object to the handler's handle overload for
 * AuthorizationResult.
 */
package com.syronia.client.interactions.net;

import com.syronia.client.ISyroniaInteractionResult;
import com.syronia.client.ISyroniaInteractionResultHandler;

public class AuthorizationResult implements ISyroniaInteractionResult 
{
	public final String sessionId;
	public final String error;
	
	public AuthorizationResult(	String sessionId, 
											String errMsg) 
	{
		
		this.sessionId = sessionId;
		this.error = errMsg;
	}

	@Override
	public void accept(ISyroniaInteractionResultHandler handler) 
	{
		handler.handle(this);
	}	
 
}
