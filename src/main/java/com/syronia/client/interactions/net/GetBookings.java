/*
 * Downloads the bookings for the current session as a JSON array and builds a TimeBooking from
 * each element. An authentication failure sets a flag, and any other failure, including a parse
 * error, sets an error message. In both cases the list is null.
 */
package com.syronia.client.interactions.net;

import com.syronia.client.SyroniaManager;
import com.syronia.client.ISyroniaInteraction;
import com.syronia.client.ISyroniaInteractionResult;
import com.syronia.client.db.objects.TimeBooking;
import com.syronia.client.exceptions.SyroniaAuthenticationRequiredException;
import com.syronia.client.exceptions.SyroniaException;
import com.syronia.client.exceptions.SyroniaSessionExpiredException;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetBookings extends BaseNetInteraction implements
		ISyroniaInteraction {

	@Override
	public ISyroniaInteractionResult run(SyroniaManager manager) throws SyroniaSessionExpiredException {
		boolean isAuthenticationRequired = false;
		String error = null;
		JSONObject jTimeBooking;
		ArrayList<TimeBooking> timeBookings = null;
		try {
			String jString = manager.getAPI().getBookings(getSessionId());
			// Parse failures are rethrown as SyroniaException, so the outer catch reports them
			// as "Unable to parse JSON".
			try {
				final JSONArray jArray = new JSONArray(jString);
				// The list is created only after the array parses. If a later element fails, the
				// partial list is discarded by the outer catch.
				timeBookings = new ArrayList<TimeBooking>();
				for (int i = 0; i < jArray.length(); i++) {
					jTimeBooking = jArray.getJSONObject(i);
					timeBookings.add(new TimeBooking(jTimeBooking));
				}
			} catch (JSONException e) {
				e.printStackTrace();
				throw new SyroniaException("Unable to parse JSON", e);
			}
		} catch (SyroniaAuthenticationRequiredException e) {
			timeBookings = null;
			isAuthenticationRequired = true;
		} catch (SyroniaException e) {
			// Nulling here drops any bookings already added before a parse failure.
			timeBookings = null;
			error = e.getMessage();
		}
		return new GetBookingsResult(isAuthenticationRequired, error,
				timeBookings);
	}

	@Override
	public boolean isInterruptable() {
		return true;
	}
}
