/*
 * Fetches the signed-in user's profile from the API, builds a User from the JSON reply, and stores
 * the user and their city in the local database with createIfNotExists. It then counts the local
 * Car rows linked to that stored user. Authentication, API, parsing and database failures are
 * caught and folded into one GetUserProfileResult instead of being thrown.
 */
package com.syronia.client.interactions.net;

import com.syronia.client.SyroniaManager;
import com.syronia.client.ISyroniaInteraction;
import com.syronia.client.ISyroniaInteractionResult;
import com.syronia.client.R;
import com.syronia.client.db.SyroniaDatabaseHelper;
import com.syronia.client.db.objects.Car;
import com.syronia.client.db.objects.City;
import com.syronia.client.db.objects.User;
import com.syronia.client.exceptions.SyroniaAuthenticationRequiredException;
import com.syronia.client.exceptions.SyroniaException;
import com.syronia.client.exceptions.SyroniaSessionExpiredException;
import com.j256.ormlite.stmt.QueryBuilder;

import java.sql.SQLException;

import org.json.JSONException;
import org.json.JSONObject;

public class GetUserProfile extends BaseNetInteraction implements ISyroniaInteraction
{
	/**
	 * This is read from resources once, when the class loads, so the manager instance must already
	 * have a context by then.
	 */
	private final static String INTERNAL_ERROR = SyroniaManager.getInstance().getContext().getString(R.string.internal_error);
	
	@Override
	public ISyroniaInteractionResult run(SyroniaManager mgr) throws SyroniaSessionExpiredException
	{
		User user = null;
		boolean isAuthorizationRequired = false;
		String errorMessage = null;
		int carNumber = 0;

		try
		{
			String jString = mgr.getAPI().getUserProfile(getSessionId());
			// Parse the response JSON
			try
			{
				JSONObject o = new JSONObject(jString);
				int carCount = 0;
				// The cars object is keyed "1", "2" and so on, and counting stops at the first
				// missing key. With keys 1, 2 and 3 the loop leaves carCount at 4 and the
				// decrement gives 3. With no key "1" the result is 0.
				JSONObject jCars = o.optJSONObject("cars");
				if(jCars != null)
				{
					carCount = 1;
					if(jCars.optJSONObject(Integer.toString(carCount)) != null)
					{
						do
						{
							carCount++;
						}while(jCars.optJSONObject(Integer.toString(carCount)) != null);
					}
					carCount--;
				}
				
				JSONObject jCity = o.optJSONObject("city");
				// An empty value or the literal text "null" falls back to the session id as the
				// user's email.
				String email = o.optString("email");
				user = new User(
						(email == null || email.equals("") || email.equals("null")) ? getSessionId() : email,
						GetCities.getCity(jCity),
						optEmptyString(o, "phone"),
						optEmptyString(o, "first_name"),
						optEmptyString(o, "last_name"),
						optEmptyString(o, "username"),
						o.optInt("max_cars"),
						optEmptyString(o, "showing_name"),
						o.optInt("bonus"));
				// carNum keeps the server-side count, which is separate from carNumber below, the
				// count of local rows.
				user.carNum = carCount;
			}
			catch (JSONException e)
			{
				throw new SyroniaException("Unable to parse JSON", e);
			}

			// The city is inserted before the user, whose city field refers to it. The user
			// returned is the stored row, whether it is new or already existed.
			SyroniaDatabaseHelper dBHelper = mgr.getHelper();
			City city = user.city();
			dBHelper.getRunTimeCityDao().createIfNotExists(city);
			user = dBHelper.getRunTimeUserDao().createIfNotExists(user);
			
			// This is a count query over Car rows whose user column matches. setCountOf makes
			// countOf return the number of rows, which is narrowed to int.
			QueryBuilder<Car, Integer> qb = dBHelper.getRunTimeCarDao().queryBuilder();
			qb.where().eq("user", user);
			qb.setCountOf(true);
			carNumber = (int) dBHelper.getRunTimeCarDao().countOf(qb.prepare());
		}
		catch (SyroniaAuthenticationRequiredException authEx)
		{
			user = null;
			isAuthorizationRequired = true;
		}
		catch (SyroniaException ex)
		{
			user = null;
			errorMessage = ex.getLocalizedMessage();
		}
		catch(SQLException sql_ex)
		{
			// Unlike the other handlers, this one keeps user, so a result can carry a profile
			// together with an error message.
			errorMessage = INTERNAL_ERROR;
		}

		return new GetUserProfileResult(user, isAuthorizationRequired, errorMessage, carNumber);
	}

	@Override
	public boolean isInterruptable()
	{
		return false;
	}
}
