/*
 * Deletes an expense of the current car on the server and, on success, refreshes that car's
 * expense statistics for the last 30 days in the local database. Failures of the deletion go to
 * error or to the authorization flag. Failures of the refresh only set statisticsError, so a
 * successful deletion is still reported as one.
 */
package com.syronia.client.interactions.net;

import android.content.Context;

import com.syronia.client.SyroniaManager;
import com.syronia.client.ISyroniaInteraction;
import com.syronia.client.ISyroniaInteractionResult;
import com.syronia.client.R;
import com.syronia.client.db.objects.Car;
import com.syronia.client.exceptions.SyroniaAuthenticationRequiredException;
import com.syronia.client.exceptions.SyroniaException;
import com.syronia.client.exceptions.SyroniaSessionExpiredException;
import com.syronia.client.utils.SyroniaUtils;
import com.j256.ormlite.dao.RuntimeExceptionDao;

import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

public class DeleteExpense extends BaseNetInteraction implements
		ISyroniaInteraction
{
	private final long id;
	/**
	 * The car is the one whose index is saved in the common preferences, read once when the object
	 * is built, with 1 when nothing is saved.
	 */
	private final int carId = SyroniaManager.getInstance().
														getContext().getSharedPreferences(
																	SyroniaPublicConstants.COMMON_PREFS, 
																											Context.MODE_PRIVATE).
																											getInt(SyroniaPublicConstants.CAR_INDEX, 1);

	public DeleteExpense(long id)
	{
		this.id = id;
	}

	@Override
	public ISyroniaInteractionResult run(SyroniaManager manager)
			throws SyroniaSessionExpiredException
	{
		boolean success = false;
		String error = null;
		boolean auth = false;
		String statEr = null;
		
		try
		{
			String jString =manager.getAPI().deleteExpense(carId, id, getSessionId());
			JSONObject o = new JSONObject(jString);
			if(o != null)
			{
				success = o.optBoolean("success");
			}
			
		} catch (JSONException e){
			error = SyroniaException.getError(e);
		}  catch (SyroniaAuthenticationRequiredException e) {
			auth = true;
		} catch (SyroniaException e) {
			error = e.getMessage();
		}
		
		// update statistics
		if(success)
		{
			JSONObject oExpencesStats = null;
			Calendar c = Calendar.getInstance();
			// The window ends now and starts 30 days earlier; c.add moves the same Calendar back
			// after till is taken, so these steps must stay in this order.
			String till = SyroniaUtils.getInstance().getSyroniaDateString(c.getTime());
			c.add(Calendar.DAY_OF_MONTH, -30);
			String from = SyroniaUtils.getInstance().getSyroniaDateString(c.getTime());
			String jString = null;
			try
			{
				jString = manager.getAPI().getExpenceStatistics(carId, null, from, till, getSessionId());
			} catch (SyroniaException e)
			{
				statEr = STAT_FAIL;
				e.printStackTrace();
			}
			// A failed request leaves jString null and skips the update, and a body of the text
			// null skips it as well.
			if(jString !=null && !jString.equals("null"))
			{
				try
				{
					oExpencesStats =new JSONObject(jString);
				} catch (JSONException e)
				{
					statEr = STAT_FAIL;
					e.printStackTrace();
				}
			
				// The car is loaded by id and written back even when the statistics did not parse,
				// in which case its fields are unchanged.
				RuntimeExceptionDao<Car, Integer> carDao = manager.getHelper().getRunTimeCarDao();
				Car car = carDao.queryForId(carId);
				if(oExpencesStats !=null)
					car.setExpencesStatistics(oExpencesStats.optString("till"), 
							oExpencesStats.optInt("sum_mileage"), 
							(float)oExpencesStats.optDouble("expenses_per_mileage_unit"), 
							oExpencesStats.optString("currency"), 
							oExpencesStats.optString("since"), 
							(float)oExpencesStats.optDouble("expenses_per_day"), 
							oExpencesStats.optInt("period"), 
							(float)oExpencesStats.optDouble("sum_expense"));
				carDao.update(car);	
			}
		}
		return new DeleteExpenseResult(success, error, auth, statEr);
	}
	/**
	 * Resolved when the class is first loaded, so SyroniaManager must already hold a context by
	 * then.
	 */
	private static final String STAT_FAIL =  SyroniaManager.getInstance().
										getContext().getString(R.string.statFail);

	@Override
	public boolean isInterruptable()
	{
		return false;
	}
	
}
