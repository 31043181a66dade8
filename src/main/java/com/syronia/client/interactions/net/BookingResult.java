/*
 * Immutable outcome of a booking: the authentication flag, an error text, the booked slot if the
 * reply carried one, the success flag and the per-field server messages. accept passes it to the
 * handler's matching handle overload.
 */
package com.syronia.client.interactions.net;

import com.syronia.client.ISyroniaInteractionResult;
import com.syronia.client.ISyroniaInteractionResultHandler;
import com.syronia.client.db.objects.TimeBooking;

import java.util.List;
import java.util.Map;

public class BookingResult implements ISyroniaInteractionResult 
{
	public final boolean isAuthenticationRequired;
	public final String error;
	public final TimeBooking timeBooking;
	public final boolean success;
	/**
	 * Null unless the reply parsed and reported failure; its keys are the server's field names.
	 */
	public final Map<String, List<String>> errors;
	
	public BookingResult(	boolean auth,
									String err, 
									TimeBooking tb, 
									boolean success,
									Map<String, List<String>> errors) 
	{
		isAuthenticationRequired = auth;
		error = err;
		timeBooking = tb;
		this.success = success;
		this.errors = errors;
	}

	@Override
	public void accept(ISyroniaInteractionResultHandler handler) 
	{
		handler.handle(this);
	}

}
