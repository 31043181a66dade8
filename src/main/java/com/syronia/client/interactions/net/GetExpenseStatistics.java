/*
 * Requests expense statistics for one car, for a type filter and a from-till range, and copies the
 * fields of the JSON reply into a GetExpenseStatisticsResult. The car id comes from the CAR_INDEX
 * preference read in the constructor. A null or "null" reply becomes the no-statistics message and
 * a parse failure becomes the network error message. Other failures give their own message or set
 * the authentication flag.
 */
package com.syronia.client.interactions.net;

import android.content.Context;

import com.syronia.client.SyroniaManager;
import com.syronia.client.ISyroniaInteraction;
import com.syronia.client.ISyroniaInteractionResult;
import com.syronia.client.R;
import com.syronia.client.exceptions.SyroniaAuthenticationRequiredException;
import com.syronia.client.exceptions.SyroniaException;
import com.syronia.client.exceptions.SyroniaSessionExpiredException;

import org.json.JSONException;
import org.json.JSONObject;

public class GetExpenseStatistics extends BaseNetInteraction implements
		ISyroniaInteraction {

	/**
	 * Both messages are resolved when the class loads, so SyroniaManager needs a context before
	 * first use.
	 */
	private static final String NO_STATS = SyroniaManager.getInstance().getContext().getString(R.string.noExpenceStatistics);
	private static final String NETWORK_ERROR = SyroniaManager.getInstance().getContext().getString(R.string.network_error);
	/**
	 * These three values are passed to the API unchanged.
	 */
	private final String mTypes, mFrom, mTill;
	private final int carId;
	
	public GetExpenseStatistics(final String types, final String from, final String till) {
		mTypes = types;
		mFrom = from;
		mTill = till;
		// Read once here with a default of 1, so the car is fixed when the interaction is created,
		// not when it runs.
		carId = SyroniaManager
				.getInstance()
				.getContext()
				.getSharedPreferences("Global", Context.MODE_PRIVATE)
				.getInt("CAR_INDEX", 1);
	}

	@Override
	public ISyroniaInteractionResult run(SyroniaManager manager) throws SyroniaSessionExpiredException {
		String err = null;
		boolean auth = false;
		JSONObject oExpencesStats = null;
		try {
			String jString = manager.getAPI().getExpenceStatistics(carId, mTypes, mFrom, mTill, getSessionId());
			// The literal text "null" is checked as well, so that such a body is reported as no
			// statistics rather than reaching new JSONObject, which would throw on it.
			if (jString != null && !jString.equals("null")) {
				oExpencesStats = new JSONObject(jString);
			} else {
				err = NO_STATS;
			}
		} catch (JSONException e) {
			e.printStackTrace();
			// Malformed JSON is shown with the network error text instead of the parser's message.
			err = NETWORK_ERROR;
		} catch (SyroniaAuthenticationRequiredException e) {
			auth = true;
		} catch (SyroniaException ex) {
			ex.printStackTrace();
			err = ex.getMessage();
		}
		// Missing keys fall back to an empty string from optString and 0 from optInt. optDouble
		// gives NaN, which the float casts keep; for example, a reply without sum_expense gives
		// sumExpence NaN.
		return oExpencesStats != null ?
			new GetExpenseStatisticsResult(oExpencesStats.optString("till"),
					oExpencesStats.optInt("sum_mileage"),
					(float)oExpencesStats.optDouble("expenses_per_mileage_unit"),
					oExpencesStats.optString("currency"),
					oExpencesStats.optString("since"),
					(float)oExpencesStats.optDouble("expenses_per_day"),
					oExpencesStats.optInt("period"),
					(float)oExpencesStats.optDouble("sum_expense")) :
			new GetExpenseStatisticsResult(err, auth);
	}

	@Override
	public boolean isInterruptable() {
		return true;
	}
}
