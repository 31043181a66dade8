/*
 * Cancels a booking or confirms a time for it, depending on whether a selection string was given,
 * and parses the time booking returned. Failures become fields of a ModifyBookingResult. An
 * authentication failure sets a flag, a file-not-found exception maps to the synchronization
 * message, and other Syronia exceptions pass on their message.
 */
package com.syronia.client.interactions.net;

import com.syronia.client.SyroniaManager;
import com.syronia.client.ISyroniaInteraction;
import com.syronia.client.ISyroniaInteractionResult;
import com.syronia.client.R;
import com.syronia.client.db.objects.TimeBooking;
import com.syronia.client.exceptions.SyroNiaFileNotFoundException;
import com.syronia.client.exceptions.SyroniaAuthenticationRequiredException;
import com.syronia.client.exceptions.SyroniaException;
import com.syronia.client.exceptions.SyroniaSessionExpiredException;

import org.json.JSONException;
import org.json.JSONObject;

public class ModifyBooking extends BaseNetInteraction implements ISyroniaInteraction
{
	/**
	 * This is read from resources once, at class load, so the manager's context must be ready by
	 * then.
	 */
	private final static String DO_SYNC = SyroniaManager.getInstance().getContext().getString(R.string.do_synchronization);
	private final int mBookingId;
	private final String mSelection;
	
	public ModifyBooking(int id, String selection)
	{
		mBookingId = id;
		mSelection = selection;
	}

	@Override
	public ISyroniaInteractionResult run(SyroniaManager mgr) throws SyroniaSessionExpiredException
	{
		TimeBooking timeBooking = null;
		boolean isAuthorizationRequired = false;
		String errorMessage = null;

		try
		{
			String jString;
			// A null selection means cancel. Any other value is passed to confirmTime with the
			// booking id.
			if(mSelection == null)
				jString = mgr.getAPI().cancelBooking(mBookingId, getSessionId());
			else
				jString = mgr.getAPI().confirmTime(mSelection, mBookingId, getSessionId());
			try
			{
				JSONObject obj = new JSONObject(jString);
				// When success is false or absent, timeBooking stays null and no error is set, so
				// callers get neither a booking nor a message.
				if(obj.optBoolean("success"))
				{
					// getJSONObject throws if the key is missing, and that becomes a
					// SyroniaException below.
					JSONObject o = obj.getJSONObject("timebooking");
						timeBooking = new TimeBooking(o);
				}
			}
			catch (JSONException e)
			{
				e.printStackTrace();
				throw new SyroniaException("Unable to parse JSON", e);
			}
		}
		catch(SyroniaAuthenticationRequiredException authEx)
		{
			timeBooking = null;
			isAuthorizationRequired = true;
		}
		catch (SyroNiaFileNotFoundException fileNotFound)
		{
			timeBooking = null;
			errorMessage = DO_SYNC;
		}
		catch(SyroniaException ex)
		{
			timeBooking = null;
			errorMessage = ex.getMessage();
		}
		return new ModifyBookingResult(isAuthorizationRequired, errorMessage, timeBooking);
	}

	@Override
	public boolean isInterruptable()
	{
		return false;
	}

}
