/*
 * Builds an expense filter from six type checkboxes and a start and end date, and returns it to
 * the caller as the activity result. Each checkbox change redraws the comma-joined type labels and
 * rechecks whether submit is allowed. The quick-range handlers and the date dialog all write
 * user-format dates into the two buttons' text, which then holds the state. onSubmitPressed reads
 * that text back, converts it to the stored date format, and puts it in the result along with the
 * pipe-joined type names and the label text.
 */
package com.syronia.client.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.syronia.client.R;
import com.syronia.client.activities.fragments.DateDialogFragment;
import com.syronia.client.activities.fragments.IAlertDialogListener;
import com.syronia.client.activities.widgets.SyroniaCheckBox;
import com.syronia.client.db.SyroniaDatabaseHelper;
import com.syronia.client.db.objects.Car;
import com.syronia.client.db.objects.Expense;
import com.syronia.client.utils.SyroniaUtils;

import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class ExpensesFilterActivity extends BaseActivity implements
		IAlertDialogListener {
	private static final String START_DATE_DIALOG_ID = "START_DATE_DIALOG_ID";
	private static final String END_DATE_DIALOG_ID = "END_DATE_DIALOG_ID";

	/**
	 * Request code the caller uses with startActivityForResult, and the extra keys under which
	 * onSubmitPressed puts the filter in the result.
	 */
	public static final int FILTER = 1;
	public static final String TYPES = "TYPES";
	public static final String START_DATE = "START_DATE";
	public static final String END_DATE = "END_DATE";
	public static final String TYPES_STRING = "TYPES_STRING";

	private SyroniaCheckBox checkFuel;
	private SyroniaCheckBox checkMaintenance;
	private SyroniaCheckBox checkWash;
	private SyroniaCheckBox checkTyres;
	private SyroniaCheckBox checkParking;
	private SyroniaCheckBox checkOthers;

	private Button mStartDate;
	private Button mEndDate;
	private TextView mTypesTextView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Starting with RESULT_CANCELED means that leaving by Back, without submitting, reports a
		// cancel and no filter.
		setResult(RESULT_CANCELED);
		setContentView(R.layout.expence_filter);
		checkFuel = (SyroniaCheckBox) findViewById(R.id.checkFuelling);
		checkMaintenance = (SyroniaCheckBox) findViewById(R.id.checkMaintenance);
		checkWash = (SyroniaCheckBox) findViewById(R.id.checkWash);
		checkTyres = (SyroniaCheckBox) findViewById(R.id.checkTyres);
		checkParking = (SyroniaCheckBox) findViewById(R.id.checkParking);
		checkOthers = (SyroniaCheckBox) findViewById(R.id.checkOthers);

		mTypesTextView = (TextView) findViewById(R.id.typeValue);
		// One shared listener for all six boxes keeps the label text and the submit state in step
		// with the checked boxes.
		CompoundButton.OnCheckedChangeListener occl = new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				setTypeText();
				checkSubmitEnabled();
			}
		};

		checkFuel.setOnCheckedChangeListener(occl);
		checkMaintenance.setOnCheckedChangeListener(occl);
		checkWash.setOnCheckedChangeListener(occl);
		checkTyres.setOnCheckedChangeListener(occl);
		checkParking.setOnCheckedChangeListener(occl);
		checkOthers.setOnCheckedChangeListener(occl);

		mStartDate = (Button) findViewById(R.id.fromButton);
		mEndDate = (Button) findViewById(R.id.tillButton);
		// The range preset needs mStartDate and mEndDate to be set first, and it calls
		// checkSubmitEnabled, which reads all six checkboxes, so those lookups must come before
		// it. The View argument is not used, so null is passed.
		on30days(null);
		setTypeText();
		checkSubmitEnabled();
	}

	/**
	 * Joins the localized labels of the checked types with ", " in a fixed order, adding a
	 * separator only once text exists. With fuel and wash checked this gives "<fuelling>, <wash>",
	 * and with none checked it gives "". The statistics screen tests this text with contains to
	 * decide which type rows to show.
	 */
	private void setTypeText() {
		StringBuilder text = new StringBuilder();
		if (checkFuel.isChecked()) {
			if (text.length() != 0) {
				text.append(", ");
			}
			text.append(getString(Expense.Types.fuelling.stringRes));
		}
		if (checkMaintenance.isChecked()) {
			if (text.length() != 0) {
				text.append(", ");
			}
			text.append(getString(Expense.Types.maintenance.stringRes));
		}
		if (checkWash.isChecked()) {
			if (text.length() != 0) {
				text.append(", ");
			}
			text.append(getString(Expense.Types.wash.stringRes));
		}
		if (checkTyres.isChecked()) {
			if (text.length() != 0) {
				text.append(", ");
			}
			text.append(getString(Expense.Types.tyres.stringRes));
		}
		if (checkParking.isChecked()) {
			if (text.length() != 0) {
				text.append(", ");
			}
			text.append(getString(Expense.Types.parking.stringRes));
		}
		if (checkOthers.isChecked()) {
			if (text.length() != 0) {
				text.append(", ");
			}
			text.append(getString(Expense.Types.other.stringRes));
		}
		mTypesTextView.setText(text.toString());
	}

	/**
	 * Builds the type filter from enum names joined by '|', for example "fuelling|wash|other". The
	 * dates are read back from the button text and converted with getSyroniaDateString before they
	 * go into the result.
	 */
	public void onSubmitPressed(View v) {
		StringBuilder text = new StringBuilder();
		if (checkFuel.isChecked()) {
			// No separator check is needed here because fuelling is always appended first, while
			// text is still empty.
			text.append(Expense.Types.fuelling.name());
		}
		if (checkMaintenance.isChecked()) {
			if (text.length() != 0) {
				text.append('|');
			}
			text.append(Expense.Types.maintenance.name());
		}
		if (checkWash.isChecked()) {
			if (text.length() != 0) {
				text.append('|');
			}
			text.append(Expense.Types.wash.name());
		}
		if (checkTyres.isChecked()) {
			if (text.length() != 0) {
				text.append('|');
			}
			text.append(Expense.Types.tyres.name());
		}
		if (checkParking.isChecked()) {
			if (text.length() != 0) {
				text.append('|');
			}
			text.append(Expense.Types.parking.name());
		}
		if (checkOthers.isChecked()) {
			if (text.length() != 0) {
				text.append('|');
			}
			text.append(Expense.Types.other.name());
		}
		Intent intent = new Intent();
		intent.putExtra(TYPES, text.toString());
		intent.putExtra(START_DATE, SyroniaUtils.getInstance()
				.getSyroniaDateString(mStartDate.getText().toString()));
		intent.putExtra(END_DATE, SyroniaUtils.getInstance()
				.getSyroniaDateString(mEndDate.getText().toString()));
		intent.putExtra(TYPES_STRING, mTypesTextView.getText().toString());
		setResult(RESULT_OK, intent);
		finish();
	}

	/**
	 * Ends today and starts 30 days back, for example a start of 1 March for an end of 31 March.
	 */
	public void on30days(View v) {
		Calendar c = Calendar.getInstance();
		mEndDate.setText(SyroniaUtils.getInstance().getUserDateString(
				c.getTime()));
		c.add(Calendar.DATE, -30);
		mStartDate.setText(SyroniaUtils.getInstance().getUserDateString(
				c.getTime()));
		checkSubmitEnabled();
	}

	public void on90days(View v) {
		Calendar c = Calendar.getInstance();
		mEndDate.setText(SyroniaUtils.getInstance().getUserDateString(
				c.getTime()));
		c.add(Calendar.DATE, -90);
		mStartDate.setText(SyroniaUtils.getInstance().getUserDateString(
				c.getTime()));
		checkSubmitEnabled();
	}

	public void onYear(View v) {
		Calendar c = Calendar.getInstance();
		mEndDate.setText(SyroniaUtils.getInstance().getUserDateString(
				c.getTime()));
		// Calendar clamps an invalid day, so on 29 February one year back gives 28 February.
		c.add(Calendar.YEAR, -1);
		mStartDate.setText(SyroniaUtils.getInstance().getUserDateString(
				c.getTime()));
		checkSubmitEnabled();
	}

	public void onToday(View v) {
		Calendar c = Calendar.getInstance();
		mEndDate.setText(SyroniaUtils.getInstance().getUserDateString(
				c.getTime()));
		mStartDate.setText(SyroniaUtils.getInstance().getUserDateString(
				c.getTime()));
		checkSubmitEnabled();
	}

	public void onAllTime(View v) {
		Calendar c = Calendar.getInstance();
		mEndDate.setText(SyroniaUtils.getInstance().getUserDateString(
				c.getTime()));
		// The chosen car's index is read from the "Global" preferences and is 1 when unset. The
		// car's date is read as yyyy-MM-dd.
		int index = getSharedPreferences("Global", MODE_PRIVATE).getInt("CAR_INDEX", 1);
		SyroniaDatabaseHelper dbHelper = getHelper();
		Car car = dbHelper.getRunTimeCarDao().queryForId(index);
		mStartDate.setText(SyroniaUtils.getInstance().getUserDateString(
				car.getStringDate(), "yyyy-MM-dd"));
		checkSubmitEnabled();
	}

	public void onThisYear(View v) {
		Calendar c = Calendar.getInstance();
		mEndDate.setText(SyroniaUtils.getInstance().getUserDateString(
				c.getTime()));
		c.set(Calendar.MONTH, Calendar.JANUARY);
		c.set(Calendar.DAY_OF_MONTH, 1);
		mStartDate.setText(SyroniaUtils.getInstance().getUserDateString(
				c.getTime()));
		checkSubmitEnabled();
	}

	public void onQuarter(View v) {
		Calendar c = Calendar.getInstance();
		mEndDate.setText(SyroniaUtils.getInstance().getUserDateString(
				c.getTime()));
		// The switch moves the second and third months of each quarter back to its first month.
		// January, April, July and October already start a quarter and keep their month. For
		// example, 17 May becomes 1 April.
		int month = c.get(Calendar.MONTH);
		switch (month) {
		case Calendar.FEBRUARY:
		case Calendar.MARCH:
			c.set(Calendar.MONTH, Calendar.JANUARY);
			break;
		case Calendar.MAY:
		case Calendar.JUNE:
			c.set(Calendar.MONTH, Calendar.APRIL);
			break;
		case Calendar.AUGUST:
		case Calendar.SEPTEMBER:
			c.set(Calendar.MONTH, Calendar.JULY);
			break;
		case Calendar.NOVEMBER:
		case Calendar.DECEMBER:
			c.set(Calendar.MONTH, Calendar.OCTOBER);
			break;
		}
		c.set(Calendar.DAY_OF_MONTH, 1);
		mStartDate.setText(SyroniaUtils.getInstance().getUserDateString(
				c.getTime()));
		checkSubmitEnabled();
	}

	public void onThisMonth(View v) {
		Calendar c = Calendar.getInstance();
		mEndDate.setText(SyroniaUtils.getInstance().getUserDateString(
				c.getTime()));
		c.set(Calendar.DAY_OF_MONTH, 1);
		mStartDate.setText(SyroniaUtils.getInstance().getUserDateString(
				c.getTime()));
		checkSubmitEnabled();
	}

	public void onThisWeek(View v) {
		Calendar c = Calendar.getInstance();
		mEndDate.setText(SyroniaUtils.getInstance().getUserDateString(
				c.getTime()));
		// Monday is resolved within the current week counted from Monday, whatever day the
		// default locale starts its week on, so it is never after today.
		c.setFirstDayOfWeek(Calendar.MONDAY);
		c.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
		mStartDate.setText(SyroniaUtils.getInstance().getUserDateString(
				c.getTime()));
		checkSubmitEnabled();
	}

	/**
	 * Both buttons open the same dialog. The ID is sent back in the "DATE_DIALOG" argument so that
	 * performPositive knows which button to update.
	 */
	public void onFrom(View v) {
		DateDialogFragment.showDialog(this, START_DATE_DIALOG_ID);
	}

	public void onTill(View v) {
		DateDialogFragment.showDialog(this, END_DATE_DIALOG_ID);
	}

	/**
	 * Disables submit first, then enables it only when at least one type is checked and the end
	 * date is not before the start date. Equal dates are allowed, as set by onToday. The ImageView
	 * is toggled along with the layout so it matches.
	 */
	private void checkSubmitEnabled() {
		LinearLayout submit = (LinearLayout) findViewById(R.id.submit);
		ImageView buttonImage = (ImageView) findViewById(R.id.image);
		submit.setEnabled(false);
		buttonImage.setEnabled(false);
		if (checkFuel.isChecked() || checkMaintenance.isChecked()
				|| checkWash.isChecked() || checkTyres.isChecked()
				|| checkParking.isChecked() || checkOthers.isChecked()) {
			Date start = null;
			Date end = null;
			try {
				start = SyroniaUtils.getInstance().getUserDate(
						mStartDate.getText().toString());
				end = SyroniaUtils.getInstance().getUserDate(
						mEndDate.getText().toString());
			} catch (ParseException e) {
				e.printStackTrace();
			}
			if (!end.before(start)) {
				submit.setEnabled(true);
				buttonImage.setEnabled(true);
			}
		}
	}

	@Override
	public void performNegative(Bundle args) {
	}

	@Override
	public void performPositive(Bundle args) {
		int year = args.getInt("YEAR");
		int month = args.getInt("MONTH");
		int day = args.getInt("DAY");
		// The new calendar keeps the current time of day and only its year, month and day are
		// replaced, so the check below compares against the present moment and rejects any future
		// day. MONTH is zero-based, as in Calendar.
		GregorianCalendar c = new GregorianCalendar();
		c.set(year, month, day);
		Date d = c.getTime();
		if (d.before(Calendar.getInstance().getTime())) {
			if (args.getString("DATE_DIALOG").equals(
					START_DATE_DIALOG_ID)) {
				mStartDate.setText(SyroniaUtils.getInstance()
						.getUserDateString(d));
			} else {
				mEndDate.setText(SyroniaUtils.getInstance().getUserDateString(d));
			}
		} else {
			Toast.makeText(getApplicationContext(),
					R.string.enter_correct_date_before, Toast.LENGTH_SHORT)
					.show();
		}
		// This runs after a rejected date as well, so the submit state always reflects the current
		// button text.
		checkSubmitEnabled();
	}
}
