/*
 * Asks the server to switch a car to another version, then stores the returned car locally through
 * UpdateCar. An explicit false success gives the server's message, a true success builds a Car
 * from the car object, and any other reply leaves success false with no message. A null from
 * UpdateCar becomes the localized internal-error text.
 */
package com.syronia.client.interactions.net;

import com.syronia.client.SyroniaManager;
import com.syronia.client.ISyroniaInteraction;
import com.syronia.client.ISyroniaInteractionResult;
import com.syronia.client.R;
import com.syronia.client.db.objects.Car;
import com.syronia.client.db.objects.Mileage;
import com.syronia.client.db.objects.ServiceActivity;
import com.syronia.client.db.objects.User;
import com.syronia.client.exceptions.SyroniaAuthenticationRequiredException;
import com.syronia.client.exceptions.SyroniaException;
import com.syronia.client.exceptions.SyroniaSessionExpiredException;
import com.syronia.client.interactions.db.UpdateCar;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class ChangeVersion extends BaseNetInteraction implements 
ISyroniaInteraction
{
	private final String mVersionId;
	private final int mCarId;
	
	public ChangeVersion(String versionId, int carId)
	{
		mVersionId = versionId;
		mCarId = carId;
	}

	@Override
	public ISyroniaInteractionResult run(SyroniaManager manager)
			throws SyroniaSessionExpiredException
	{
		String err = null;
		boolean success = false, authReq = false;
		Car car = null;
		String message = null;
		
		// The car is tied to the first stored runtime user; with none stored, get(0) throws
		// IndexOutOfBoundsException, which run does not catch.
		final User u = manager.getHelper().getRunTimeUserDao().queryForAll().get(0);
		
		// The empty activity list and the fixed mileage go both to the Car constructor and to
		// UpdateCar.update.
		ArrayList<ServiceActivity> la = new ArrayList<ServiceActivity>();
		Mileage mileage = new Mileage(0, "2012-03-14");	//just a stub. 
		
		try
		{
			String jString = manager.getAPI().changeVersion(mVersionId, mCarId, getSessionId());
			
			try
			{
				JSONObject o = new JSONObject(jString);
				// Checking has first separates an explicit failure, which carries a message, from
				// a reply with no success key, which optBoolean reads as false.
				if (o.has("success") && !o.optBoolean("success"))
				{
					message = o.optString("message");
				}
				else
				{
					success = o.optBoolean("success");
					if (success)
					{
						car = new Car(o.optJSONObject("car"), mCarId, u, la, mileage);
					}
				}
			} 
			catch (JSONException e)
			{
				e.printStackTrace();
				throw new SyroniaException("Unable to parse JSON", e);
			}
			
			if (success)
			{
				// car is replaced by what update returns, so the result carries the stored car or
				// null.
				car = UpdateCar.update(manager, u, car, la, mileage);
				
				if (car == null)
					err = INTERNAL_ERROR; 
			}
		}
		catch(SyroniaAuthenticationRequiredException e)
		{
			authReq = true;
		}
		catch (SyroniaException e)
		{
			err = e.getMessage();
		}
		return new ChangeVersionResult(authReq, err, success, car, message);
	}
	
	/**
	 * Resolved once, when the class is first loaded, so SyroniaManager must already hold a
	 * context by then.
	 */
	private final static String INTERNAL_ERROR=SyroniaManager.getInstance().
										getContext().getString(R.string.internal_error);

	@Override
	public boolean isInterruptable()
	{
		return false;
	}

}
