/*
 * Shows expense totals for the selected car: period, total sum, mileage, price per mileage unit
 * and daily cost, plus one row per included expense type. Unfiltered figures come from the car
 * record in the local database. A filter returned by ExpensesFilterActivity is sent as a
 * GetExpenseStatistics request through execute, and handle displays the reply. Whenever an expense
 * is added, changed or deleted, the last filter is sent again, or the car is reloaded if no filter
 * is set. The shown text is saved as strings across recreation and parsed back in onCreate.
 */
package com.syronia.client.activities;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.syronia.client.R;
import com.syronia.client.db.SyroniaDatabaseHelper;
import com.syronia.client.db.objects.Accessory;
import com.syronia.client.db.objects.Car;
import com.syronia.client.db.objects.Expense;
import com.syronia.client.interactions.net.GetExpenseStatistics;
import com.syronia.client.interactions.net.GetExpenseStatisticsResult;
import com.syronia.client.utils.SyroniaUtils;

public class ExpensesStatisticsActivity extends BaseActivity {
	private static final String PERIOD = "PERIOD";
	private static final String TOTAL = "TOTAL";
	private static final String MILEAGE = "MILEAGE";
	private static final String KM_PRICE = "KM_PRICE";
	private static final String DAILY = "DAILY";
	private static final String FILTER_RESULT = "FILTER_RESULT";

	/**
	 * Used both as the request code for the expense screens and as one of the result codes they
	 * may return.
	 */
	static final int ADD_EXPENCE = 2;

	private TextView mPeriodTv;
	private TextView mTotalSumValueTv;
	private TextView mTotalMileageValueTv;
	private TextView mPriceKmValueTv;
	private TextView mDailyExpenceValueTv;
	private TextView mTypesTv;
	private TextView mSinceTv;
	private TextView mTillTv;
	/**
	 * Localized type labels waiting for the pending filter reply, taken from the filter's
	 * TYPES_STRING. It is null when no filter is applied.
	 */
	private String mTypes;
	/**
	 * The filter screen's last result, asked for again when the expenses change; null while no
	 * filter was chosen.
	 */
	private Intent mFilter;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.expences_statistics);

		mPeriodTv = (TextView) findViewById(R.id.daysValue);
		mTotalSumValueTv = (TextView) findViewById(R.id.totalSumValue);
		mTotalMileageValueTv = (TextView) findViewById(R.id.totalMileageValue);
		mPriceKmValueTv = (TextView) findViewById(R.id.priceKmValue);
		mDailyExpenceValueTv = (TextView) findViewById(R.id.dailyExpenceValue);
		mTypesTv = (TextView) findViewById(R.id.typesValue);
		mSinceTv = (TextView) findViewById(R.id.from);
		mTillTv = (TextView) findViewById(R.id.till);

		if (savedInstanceState == null) {
			// Lists every type label followed by ", ", then deletes the final two characters to
			// remove the trailing separator. With three types this gives "A, B, C". The per-type
			// rows depend on this text, since refreshView tests it with contains.
			StringBuilder text = new StringBuilder();
			for (Expense.Types et : Expense.Types.values()) {
				text.append(getString(et.stringRes)).append(", ");
			}
			text.deleteCharAt(text.length() - 1).deleteCharAt(text.length() - 1);
			mTypesTv.setText(text.toString());
			mTypes = null;
			loadDataFromDb();
		} else {
			// Restores from the displayed strings saved in onSaveInstanceState, the dates turned back
			// into yyyy-MM-dd there. Those strings must stay parseable by Integer.parseInt and
			// Float.parseFloat.
			mTypes = savedInstanceState.getString(ExpensesFilterActivity.TYPES);
			mFilter = savedInstanceState.getParcelable(FILTER_RESULT);
			mTypesTv.setText(savedInstanceState.getString(ExpensesFilterActivity.TYPES_STRING));
			refreshView(savedInstanceState.getString(ExpensesFilterActivity.END_DATE),
					Integer.parseInt(savedInstanceState.getString(MILEAGE)),
					Float.parseFloat(savedInstanceState.getString(KM_PRICE)),
					savedInstanceState.getString(ExpensesFilterActivity.START_DATE),
					Float.parseFloat(savedInstanceState.getString(DAILY)),
					Integer.parseInt(savedInstanceState.getString(PERIOD)),
					Float.parseFloat(savedInstanceState.getString(TOTAL)));
		}
	}

	/**
	 * Reads the selected car index from the "Global" preferences, which is 1 when unset, and shows
	 * the totals stored on that car.
	 */
	private void loadDataFromDb() {
		int index = getSharedPreferences("Global", MODE_PRIVATE).getInt(
				"CAR_INDEX", 1);
		SyroniaDatabaseHelper dbHelper = getHelper();
		Car car = dbHelper.getRunTimeCarDao().queryForId(index);
		refreshView(car.tillDate, car.sumMileage, car.expencesPerMileage,
				car.sinceDate, car.expencesPerDay, car.period, car.sumExpence);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString(PERIOD, mPeriodTv.getText().toString());
		outState.putString(TOTAL, mTotalSumValueTv.getText().toString());
		outState.putString(MILEAGE, mTotalMileageValueTv.getText().toString());
		outState.putString(KM_PRICE, mPriceKmValueTv.getText().toString());
		outState.putString(DAILY, mDailyExpenceValueTv.getText().toString());
		outState.putString(ExpensesFilterActivity.START_DATE, SyroniaUtils.getInstance().getSyroniaDateString(mSinceTv.getText().toString()));
		outState.putString(ExpensesFilterActivity.END_DATE, SyroniaUtils.getInstance().getSyroniaDateString(mTillTv.getText().toString()));
		outState.putString(ExpensesFilterActivity.TYPES, mTypes);
		outState.putString(ExpensesFilterActivity.TYPES_STRING, mTypesTv.getText().toString());
		outState.putParcelable(FILTER_RESULT, mFilter);
	}

	/**
	 * An empty or null till date means there are no expenses, so the placeholder is shown and the
	 * date fields are cleared. Otherwise both dates are converted from yyyy-MM-dd to the user's
	 * format. Each type row is shown only if its label occurs in mTypesTv, so the label text must
	 * be updated before this is called.
	 */
	private void refreshView(String till, int sum_mileage,
			float expenses_per_mileage_unit, String since,
			float expenses_per_day, int period, float sum_expense) {
		findViewById(R.id.noExpences).setVisibility(
				till == null || till.equals("") ? View.VISIBLE : View.GONE);
		findViewById(R.id.datesLayout).setVisibility(
				till != null && !till.equals("") ? View.VISIBLE : View.GONE);
		if (till == null || till.equals("")) {
			mSinceTv.setText("");
			mTillTv.setText("");
		} else {
			mSinceTv.setText(SyroniaUtils.getInstance().getUserDateString(
					since, "yyyy-MM-dd"));
			mTillTv.setText(SyroniaUtils.getInstance().getUserDateString(
					till, "yyyy-MM-dd"));
		}
		mPeriodTv.setText(Integer.toString(period));
		Log.d("ES", "total = " + sum_expense);

		mTotalSumValueTv.setText(Accessory.floatToString2(sum_expense));

		mTotalMileageValueTv.setText(Integer.toString(sum_mileage));
		mPriceKmValueTv.setText(Accessory
				.floatToString2(expenses_per_mileage_unit));
		mDailyExpenceValueTv.setText(Accessory
				.floatToString2(expenses_per_day));
		String typesText = mTypesTv.getText().toString();
		findViewById(R.id.fuelling).setVisibility(
				typesText.contains(getString(Expense.Types.fuelling.stringRes)) ? View.VISIBLE
						: View.GONE);
		findViewById(R.id.maintenance)
				.setVisibility(
						typesText
								.contains(getString(Expense.Types.maintenance.stringRes)) ? View.VISIBLE
								: View.GONE);
		findViewById(R.id.wash).setVisibility(
				typesText.contains(getString(Expense.Types.wash.stringRes)) ? View.VISIBLE
						: View.GONE);
		findViewById(R.id.tyres).setVisibility(
				typesText.contains(getString(Expense.Types.tyres.stringRes)) ? View.VISIBLE
						: View.GONE);
		findViewById(R.id.parking).setVisibility(
				typesText.contains(getString(Expense.Types.parking.stringRes)) ? View.VISIBLE
						: View.GONE);
		findViewById(R.id.other).setVisibility(
				typesText.contains(getString(Expense.Types.other.stringRes)) ? View.VISIBLE
						: View.GONE);
	}

	public void onViewExpences(View v) {
		startActivityForResult(
				new Intent(getApplicationContext(), ExpenseActivity.class),
				ADD_EXPENCE);
	}

	public void onAddExpence(View v) {
		startActivityForResult(
				new Intent(getApplicationContext(), AddExpenseActivity.class),
				ADD_EXPENCE);
	}

	public void onFilterExpences(View v) {
		startActivityForResult(new Intent(getApplicationContext(),
				ExpensesFilterActivity.class), ExpensesFilterActivity.FILTER);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case ExpensesFilterActivity.FILTER:
			if (resultCode == RESULT_OK) {
				// Only the display labels are kept here. They are applied in handle once the
				// request succeeds, so a failed request leaves the old labels in place.
				mTypes = data.getStringExtra(ExpensesFilterActivity.TYPES_STRING);
				mFilter = data;
				execute(new GetExpenseStatistics(
						data.getStringExtra(ExpensesFilterActivity.TYPES), data
								.getStringExtra(ExpensesFilterActivity.START_DATE),
						data.getStringExtra(ExpensesFilterActivity.END_DATE)));
			}
			break;
		case ADD_EXPENCE:
			// result codes that mean the expense data has changed. The stored car holds the figures
			// of all types, so a chosen filter is asked for again.
			if (resultCode == ADD_EXPENCE || resultCode == AddExpenseActivity.DELETED
					|| resultCode == AddExpenseActivity.MODIFIED) {
				if (mFilter != null)
					onActivityResult(ExpensesFilterActivity.FILTER, RESULT_OK, mFilter);
				else
					loadDataFromDb();
			}
			break;
		default:
			super.onActivityResult(requestCode, resultCode, data);
			break;
		}
	}

	@Override
	public void handle(GetExpenseStatisticsResult result) {
		// On error the filter's labels are dropped and the current figures stay on screen; mFilter
		// keeps the request for the next change of the expenses.
		if (result.isAuthenticationRequired) {
			authenticate();
		} else if (result.error != null) {
			mTypes = null;
			Toast.makeText(this, result.error, Toast.LENGTH_SHORT).show();
		} else {
			// Set before refreshView, because refreshView decides which type rows to show from
			// this text.
			mTypesTv.setText(mTypes);
			refreshView(result.tillDate, result.sumMileage,
					result.expencesPerMileage, result.sinceDate,
					result.expencesPerDay, result.period, result.sumExpence);
		}
	}
}
