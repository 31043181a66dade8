/*
 * Fetches one page of expenses for the car chosen in the app's preferences and turns the returned
 * JSON array into Expense objects inside a GetExpensesResult. A data manager sets offset, limit
 * and the bottom flag through setDataInfo, and the sort order through setSorting, before run is
 * called. run asks the API for one row more than the limit and uses that extra row only to decide
 * whether the end of the list was reached.
 */
package com.syronia.client.interactions.net;

import android.content.Context;
import android.content.SharedPreferences;

import com.syronia.client.SyroniaManager;
import com.syronia.client.DataManager;
import com.syronia.client.ISyroniaInteractionResult;
import com.syronia.client.db.objects.Expense;
import com.syronia.client.exceptions.SyroniaAuthenticationRequiredException;
import com.syronia.client.exceptions.SyroniaException;
import com.syronia.client.exceptions.SyroniaSessionExpiredException;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetExpenses extends BaseNetInteraction implements DataManager.DataInteraction {
	public static final int LIMIT = 30;
	
	private volatile int mOffset;
	private volatile int mLimit;
	private volatile boolean mIsBottom;
	
	private final String mSince;
	private final String mTill;
	private final String mTypes;
	private final int carId;
	private Sorting mSorting = Sorting.date;

	/**
	 * Maps each sort choice to the key sent to the API; the default, date, sends "-date".
	 * setSorting picks a constant by ordinal, so st must be 0 to 5, and reordering the constants
	 * changes which index means which sort.
	 */
	public enum Sorting {
		price("value"), 
		reversePrice("-value"), 
		type("type"), 
		reverseType("-type"),
		date("-date"), 
		reverseDate("date");
		
		public final String str;
		
		private Sorting(String s) {
			str = s;
		}
	}

	public GetExpenses() {
		mSince = null;
		mTill = null;
		mTypes = null;
		mLimit = LIMIT;
		carId = getCarId();
	}

	/**
	 * The limit starts at 0 here, so unless setDataInfo supplies one, run requests a single row;
	 * if one comes back it counts as the extra row, and the result is an empty list with the end
	 * not reached.
	 */
	public GetExpenses(String types, String since, String till) {
		mTypes = types;
		mSince = since;
		mTill = till;
		mLimit = 0;
		carId = getCarId();
	}
	
	/**
	 * Read once at construction, so a later change to CAR_INDEX does not affect this instance; 1
	 * is used when the key is missing.
	 */
	private int getCarId() {
			SharedPreferences prefs = SyroniaManager
					.getInstance()
					.getContext()
					.getSharedPreferences("Global", Context.MODE_PRIVATE);
			return prefs.getInt("CAR_INDEX", 1);
	}

	@Override
	public ISyroniaInteractionResult run(SyroniaManager mgr)
			throws SyroniaSessionExpiredException {
		ArrayList<Expense> expences = new ArrayList<Expense>();
		boolean auth = false;
		String error = null;
		boolean end = true;

		try {
			String jString = mgr.getAPI().getExpences(
					carId,
					mTypes,
					mSince,
					mTill,
					mLimit + 1,
					mOffset,
					mSorting.str,
					getSessionId());

			JSONArray a = new JSONArray(jString);
			// With limit 30, 31 rows are requested: if 31 come back, end is false and only 30 are
			// parsed; if 12 come back, end is true and all 12 are parsed.
			end = a.length() < mLimit + 1;

			int length = end ? a.length() : a.length() - 1;

			for (int i = 0; i < length; i++) {
				JSONObject ob = a.optJSONObject(i);
				if (ob != null) {
					float l = 0;
					try {
						JSONObject extra = ob.optJSONObject("extra_info");
						if (extra != null) {
							l = (float)extra
									.optDouble("liters");
						}
						expences.add(new Expense(ob.optString("note"),
								ob.optString("currency"), ob.optString("title"),
								ob.optString("date"), l,
								ob.optString("type"), (float) ob
										.optDouble("value"), ob
										.optInt("mileage_value"), ob
										.optLong("id")));
					} catch (IllegalArgumentException iae) {
						iae.printStackTrace();
					}
				}
			}

		} catch (JSONException e) {
			// The list keeps the rows parsed before the failure, unlike the two cases below, which
			// set it to null.
			error = SyroniaException.getError(e);
		} catch (SyroniaAuthenticationRequiredException e) {
			expences = null;
			auth = true;
		} catch (SyroniaException e) {
			expences = null;
			error = e.getMessage();
		}

		return new GetExpensesResult(auth, error, expences, mLimit, end, mIsBottom);
	}

	@Override
	public boolean isInterruptable() {
		return true;
	}

	@Override
	public void setDataInfo(int offset, int limit, boolean isBottom) {
		mIsBottom = isBottom;
		mOffset = offset;
		mLimit = limit;
	}

	@Override
	public DataManager.DataInteraction setSorting(int st) {
		synchronized (this) {
			mSorting = Sorting.values()[st];
			return this;
		}
	}

}
