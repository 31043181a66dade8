/*
 * Outcome of ModifyBooking. timeBooking is set only when the server reported success, error holds
 * the failure message, and isAuthorizationRequired marks an authentication failure. accept hands
 * it to the matching handler overload.
 */
package com.syronia.client.interactions.net;

import com.syronia.client.ISyroniaInteractionResult;
import com.syronia.client.ISyroniaInteractionResultHandler;
import com.syronia.client.db.objects.TimeBooking;

public class ModifyBookingResult implements ISyroniaInteractionResult
{

	public final boolean isAuthorizationRequired;

	public final TimeBooking timeBooking;

	public final String error;

	public ModifyBookingResult(boolean isAuthorizationRequired, String error, TimeBooking booking)
	{
		this.error = error;
		this.isAuthorizationRequired = isAuthorizationRequired;
		this.timeBooking = booking;
	}

	@Override
	public void accept(ISyroniaInteractionResultHandler handler)
	{
		handler.handle(this);
	}
}
