/*
 * Holds the bookings from GetBookings, or null with either the authorization flag or an error
 * message, and passes itself to the handler's matching handle overload.
 */
package com.syronia.client.interactions.net;

import com.syronia.client.ISyroniaInteractionResult;
import com.syronia.client.ISyroniaInteractionResultHandler;
import com.syronia.client.db.objects.TimeBooking;

import java.util.ArrayList;

public class GetBookingsResult implements ISyroniaInteractionResult {

	public final String error;
	/**
	 * Set when the request raised SyroniaAuthenticationRequiredException; the list is then null.
	 */
	public final boolean isAuthorizationRequired;
	public final ArrayList<TimeBooking> timeBookings;

	public GetBookingsResult(boolean isAuthorizationRequired, String error,
			ArrayList<TimeBooking> timeBookings) {
		this.error = error;
		this.isAuthorizationRequired = isAuthorizationRequired;
		this.timeBookings = timeBookings;
	}

	@Override
	public void accept(ISyroniaInteractionResultHandler handler) {
		handler.handle(this);
	}
}
