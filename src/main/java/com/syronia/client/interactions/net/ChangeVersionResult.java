/*
 * Immutable outcome of a version change: the authorization flag, an error text, the success flag,
 * the updated car and any server message. accept passes it to the handler's matching handle
 * overload.
 */
package com.syronia.client.interactions.net;

import com.syronia.client.ISyroniaInteractionResult;
import com.syronia.client.ISyroniaInteractionResultHandler;
import com.syronia.client.db.objects.Car;

public class ChangeVersionResult implements ISyroniaInteractionResult
{
	public final boolean isAuthorizationRequired;
	public final String error;
	public final boolean success;
	/**
	 * Null unless the server reported success and the local update returned a car.
	 */
	public final Car car;
	public final String message;
	
	
	public ChangeVersionResult(	boolean authReq, 
										String err, 
										boolean success, 
										Car car,
										String message) 
	{
		isAuthorizationRequired = authReq;
		error = err;
		this.success = success;
		this.car = car;
		this.message = message;
	}
	
	@Override
	public void accept(ISyroniaInteractionResultHandler handler)
	{
		handler.handle(this);
	}
}
