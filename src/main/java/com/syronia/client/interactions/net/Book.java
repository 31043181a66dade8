/*
 * Sends a booking request through the API and turns the reply into a BookingResult. When the
 * reply's success flag is false, the errors object becomes an unmodifiable map from field name to
 * its list of messages. Any timebooking object in a parsed reply becomes a TimeBooking, whatever
 * the flag says. An authentication-required exception sets a flag, while JSON and other
 * SyroniaException failures become the error string.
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
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Book extends BaseNetInteraction implements ISyroniaInteraction 
{ 
	private final int mStart, mEnd, mServiceType, mServiceId, mCarId;
	private final String mDate, mName, mPhone, mCode, mWork;
	
	@Override
	public ISyroniaInteractionResult run(SyroniaManager manager) 
													throws SyroniaSessionExpiredException 
	{
		String err = null;
		boolean auth = false;
		boolean success = false;
		Map<String, List<String>> errorMap = null;
		JSONObject o = null;
		TimeBooking tb = null;
		
		try 
		{
			// Arguments follow the API's order, which puts the car id before the service id and
			// the session id last, whereas the constructor takes the service id before the car id.
			String postingResult = manager.getAPI().book(	mStart, mEnd, mDate, mName, 
																		mPhone, mCode,	mServiceType, 
																		mWork, mCarId, mServiceId, getSessionId());
			
			o = new JSONObject(postingResult);
			success = o.optBoolean("success");
		    if (!success)
			{
				// The errors value is read as a string and parsed again, so a missing errors key
				// gives an empty string, whose parse throws a JSONException that is reported as
				// err.
				JSONObject errors = new JSONObject(o.optString("errors"));
				errorMap = new HashMap<String, List<String>>();
				Iterator<?> i = errors.keys();
				while (i.hasNext())
				{
					List<String> errorList = new ArrayList<String>();
					String field = (String)i.next();
					JSONArray a = errors.optJSONArray(field);
					if (a == null)
					{
						// A field whose value is not an array is skipped; the scan goes on.
						continue;
					}
					
					for (int j = 0; j < a.length(); j++)
						errorList.add(a.optString(j));
					
					errorMap.put(field, Collections.unmodifiableList(errorList));
				}
			}
		}
		catch (SyroniaAuthenticationRequiredException e)
		{
			auth = true;
		}
		catch (JSONException e)
		{
			err = e.getMessage();
		}
		catch (SyroniaException e) 
		{
			err = e.getMessage();
		}
		// o is set as soon as the reply parses, even if building the error map fails afterwards,
		// so a timebooking is still read in that case.
		if (o != null)
		{
			JSONObject t = o.optJSONObject("timebooking");
			if (t != null)
				tb = new TimeBooking(t);
		}
		// The map stays null when the booking succeeded or the reply never parsed; wrapping it
		// makes the map itself read-only on top of its already read-only lists.
		return new BookingResult(	auth, 
											err,
											tb, 
											success,
											errorMap == null ? null : Collections.unmodifiableMap(errorMap));
	}

	public Book(	int start, 
						int end, 
						String date, 
						String name,	String phone,
						String verificationCode, 
						int serviceType, 
						String work,
						int serviceId,
						int carId) 
	{
		mStart = start;
		mEnd = end;
		mDate = date;
		mName = name;
		mPhone = phone;
		mCode = verificationCode;
		mServiceType = serviceType;
		mWork = work;
		mServiceId = serviceId;
		mCarId = carId;
	}

	@Override
	public boolean isInterruptable() {
		return false;
	}
	
}
