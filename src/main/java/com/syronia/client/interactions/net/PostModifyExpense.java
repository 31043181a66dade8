/*
 * Sends an edit of an existing expense, identified by its long id, for a car. When the server
 * accepts it, builds the returned Expense, refreshes the car's 30-day expense statistics and
 * stores the entered mileage as a new reading when it is above every saved one. Everything goes
 * into a PostModifyExpenseResult along with the login flag, the request error and a separate
 * statistics error. Apart from the returned Expense, the steps follow PostExpense's flow.
 */
package com.syronia.client.interactions.net;

import android.database.SQLException;

import com.syronia.client.SyroniaManager;
import com.syronia.client.ISyroniaInteraction;
import com.syronia.client.ISyroniaInteractionResult;
import com.syronia.client.R;
import com.syronia.client.db.objects.Car;
import com.syronia.client.db.objects.Expense;
import com.syronia.client.db.objects.Mileage;
import com.syronia.client.exceptions.SyroniaAuthenticationRequiredException;
import com.syronia.client.exceptions.SyroniaException;
import com.syronia.client.exceptions.SyroniaSessionExpiredException;
import com.syronia.client.utils.SyroniaUtils;
import com.j256.ormlite.dao.RuntimeExceptionDao;

import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class PostModifyExpense extends BaseNetInteraction implements
		ISyroniaInteraction {

	private static final String NETWORK_ERROR = SyroniaManager
			.getInstance().getContext().getString(R.string.network_error);
	private static final String STAT_FAIL = SyroniaManager.getInstance()
			.getContext().getString(R.string.statFail);

	private final int mCarId;
	private final long mId;
	private final String mType, mDate, mValue, mLiters, mMileage, mNote;

	public PostModifyExpense(int carId, String type, String date, String value,
			String liters, String mileage, String note, long id) {
		mCarId = carId;
		mType = type;
		mDate = date;
		mValue = value;
		// Commas become dots, e.g. 40,2 becomes 40.2; liters must be non-null.
		mLiters = liters.replace(',', '.');
		mMileage = mileage;
		mNote = note;
		mId = id;
	}

	@Override
	public ISyroniaInteractionResult run(SyroniaManager manager)
			throws SyroniaSessionExpiredException {
		String er = null;
		String jString = null;
		boolean auth = false;
		boolean success = false;
		String statEr = null;
		Expense expense = null;

		try {
			// jString stays null on any failure, which is then reported with the error's message, or
			// as NETWORK_ERROR when only authorisation was required.
			jString = manager.getAPI().postModifyExpense(mCarId, mType, mDate,
					mValue, mLiters, mMileage, mNote, mId, getSessionId());
		} catch (SyroniaAuthenticationRequiredException e) {
			auth = true;
		} catch (SyroniaException e) {
			e.printStackTrace();
			er = e.getMessage();
		}
		if (jString != null) {
			try {
				final JSONObject response = new JSONObject(jString);
				success = response.optBoolean("success");
				// er takes the reply's errors text, whatever success says.
				er = response.optString("errors");
				if (success) {
					// A successful reply must carry an expense object for the fields below to be
					// read.
					final JSONObject expenseObject = response
							.optJSONObject("expense");
					// Litres stay 0 when extra_info is absent; an extra_info without liters gives
					// NaN from optDouble.
					float liters = 0;
					try {
						final JSONObject extra = expenseObject
								.optJSONObject("extra_info");
						if (extra != null) {
							liters = (float) extra.optDouble("liters");
						}
						// Only IllegalArgumentException from building the Expense is caught, which
						// leaves expense null while success stays true.
						expense = new Expense(expenseObject.optString("note"),
								expenseObject.optString("currency"),
								expenseObject.optString("title"),
								expenseObject.optString("date"), liters,
								expenseObject.optString("type"),
								(float) expenseObject.optDouble("value"),
								expenseObject.optInt("mileage_value"),
								expenseObject.optLong("id"));
					} catch (IllegalArgumentException e) {
						e.printStackTrace();
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
				er = e.getMessage();
				success = false;
			}
			if (success) { // statistics
				final Calendar calendar = Calendar.getInstance();
				final String till = SyroniaUtils.getInstance()
						.getSyroniaDateString(calendar.getTime());
				// from is 30 days before till, so a day 31 goes back to day 1 of the same month.
				calendar.add(Calendar.DAY_OF_MONTH, -30);
				final String from = SyroniaUtils.getInstance()
						.getSyroniaDateString(calendar.getTime());
				JSONObject oExpencesStats;
				try {
					jString = manager.getAPI().getExpenceStatistics(mCarId,
							null, from, till, getSessionId());
				} catch (SyroniaException e) {
					jString = null;
					statEr = STAT_FAIL;
					e.printStackTrace();
				}
				// A reply of the literal text null counts as no statistics, so the car is neither
				// loaded nor saved.
				if (jString != null && !jString.equals("null")) {
					try {
						oExpencesStats = new JSONObject(jString);
					} catch (JSONException e) {
						oExpencesStats = null;
						statEr = STAT_FAIL;
						e.printStackTrace();
					}

					final RuntimeExceptionDao<Car, Integer> carDao = manager
							.getHelper().getRunTimeCarDao();
					// The car is loaded even when the statistics failed to parse, so the mileage
					// step still runs and the row is written back.
					final Car car = carDao.queryForId(mCarId);
					if (oExpencesStats != null) {
						car.setExpencesStatistics(
								oExpencesStats.optString("till"),
								oExpencesStats.optInt("sum_mileage"),
								(float) oExpencesStats
										.optDouble("expenses_per_mileage_unit"),
								oExpencesStats.optString("currency"),
								oExpencesStats.optString("since"),
								(float) oExpencesStats
										.optDouble("expenses_per_day"),
								oExpencesStats.optInt("period"),
								(float) oExpencesStats.optDouble("sum_expense"));
					}

					List<Mileage> mileages = null;
					try {
						// If this query throws, mileages stays null and no new reading is added.
						mileages = manager.getHelper().getRunTimeMileageDao()
								.queryBuilder().where().eq("car", car)
								.query();

					} catch (SQLException e) {
						e.printStackTrace();
					} catch (Exception e) {
						e.toString();
					}
					int maxSavedMileageValue = 0;
					if (mileages != null && !mileages.isEmpty()) {
						final int[] values = new int[mileages.size()];
						Mileage tempMileage;
						for (int i = 0; i < values.length; i++) {
							tempMileage = mileages.get(i);
							values[i] = tempMileage.getMileage();
						}
						// After sorting, the last value is the highest reading; e.g. 700, 300 and
						// 500 give 700.
						Arrays.sort(values);
						maxSavedMileageValue = values[values.length - 1];
					}
					// value for insert is mMileage and mDate
					final int newMileage = SyroniaUtils.getInt(mMileage);
					// Only a reading strictly above every stored one is added, and none when the
					// stored ones could not be read.
					if (mileages != null && newMileage > maxSavedMileageValue) {
						final Mileage mil = new Mileage(newMileage, mDate);
						mil.setCar(car);
						// createIfNotExists only inserts when no row with the same id already
						// exists.
						manager.getHelper().getRunTimeMileageDao()
								.createIfNotExists(mil);
					}
					carDao.update(car);
				}
			}
		} else if (er == null) {
			er = NETWORK_ERROR;
		}
		// expense is null unless the server reported success and the Expense was built.
		return new PostModifyExpenseResult(auth, er, success, statEr, expense);
	}

	@Override
	public boolean isInterruptable() {
		return false;
	}
}
