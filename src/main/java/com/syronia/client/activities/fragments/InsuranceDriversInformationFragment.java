/*
 * Shows an editable list of driver rows and turns it into flat bundle entries. Rows are added and
 * removed only at the end, and the remove control is hidden while a single row is left, so there
 * is always at least one. onCreateView rebuilds the rows from the first non-null bundle it finds.
 * collect writes the rows back in the same key format, both for saving state and for callers of
 * collect. updateData feeds a collected bundle into the next view creation.
 */
package com.syronia.client.activities.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.syronia.client.R;

/**
 * Drivers step of the KASKO and OSAGO forms: one row per driver (gender, age, driving
 * experience), at least one. Also holds the server values sent for the spinner positions of the
 * other steps.
 */
public class InsuranceDriversInformationFragment extends Fragment implements ISyroniaCollectable {
	/**
	 * Server values parallel to R.array.regions, insurancePeriods (months), deductibles,
	 * ownerTypes and riskTypes: same length and order.
	 */
	public static final String[] regionsItems = {"77", "50", "78", "47", "66", "54"};
	public static final String[] periodsItems = {"6", "12"};
	public static final String[] deductibleItems = {"0", "5000", "10000", "15000", "30000"};
	public static final String[] ownerItems = {"individual", "legal_entity"};
	public static final String[] riskItems = {"full", "damage", "theft"};
	/**
	 * Server values of the male and female buttons, in the order of R.array.genders.
	 */
	private static final String[] GENDERS = {"M", "F"};

	public static final String COUNT = "drivers-count";
	private static final String GENDER = "gender";
	private static final String AGE = "age";
	/**
	 * Field suffixes of the per-driver keys built by key().
	 */
	private static final String EXPERIENCE = "driving_experience";

	/**
	 * Never cleared, so later recreations without saved state fall back to it again.
	 */
	private Bundle mData;
	private ViewGroup mDrivers;
	private View mRemoveLayout;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.drivers_information, container, false);
		mDrivers = (ViewGroup) v.findViewById(R.id.drivers);
		// The rows repeat the same ids, so their view state is not saved; onSaveInstanceState
		// collects the values instead.
		mDrivers.setSaveFromParentEnabled(false);
		mRemoveLayout = v.findViewById(R.id.removeLayout);
		v.findViewById(R.id.addLayout).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				// A new row starts empty, with the layout's default gender.
				addDriver(null, 0);
			}
		});
		mRemoveLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				// Always removes the last row; the control is only visible while there are two or
				// more rows.
				mDrivers.removeViewAt(mDrivers.getChildCount() - 1);
				updateRemove();
			}
		});
		// Saved state first, then the data given by updateData, then the arguments.
		Bundle in = savedInstanceState != null ? savedInstanceState : (mData != null ? mData : getArguments());
		// A count of 0 or a missing key still gives one row.
		int count = in == null ? 1 : Math.max(1, in.getInt(COUNT, 1));
		for (int i = 0; i < count; i++) {
			addDriver(in, i);
		}
		return v;
	}

	/**
	 * Adds a row, filled from driver i of in when in is not null.
	 */
	private void addDriver(Bundle in, int i) {
		View row = LayoutInflater.from(getActivity()).inflate(R.layout.drivers_info, mDrivers, false);
		// The button labels come from resources, while the values stored are the fixed GENDERS
		// codes.
		String[] genders = getResources().getStringArray(R.array.genders);
		((RadioButton) row.findViewById(R.id.male)).setText(genders[0]);
		((RadioButton) row.findViewById(R.id.female)).setText(genders[1]);
		// Only F selects female; any other value, or a missing one, selects male.
		if (in != null) {
			((RadioGroup) row.findViewById(R.id.genderRadioGroup)).check(
					GENDERS[1].equals(in.getString(key(i, GENDER))) ? R.id.female : R.id.male);
			((EditText) row.findViewById(R.id.ageEditor)).setText(in.getString(key(i, AGE)));
			((EditText) row.findViewById(R.id.experienceEditor)).setText(in.getString(key(i, EXPERIENCE)));
		}
		mDrivers.addView(row);
		// Keeps the remove control in step after every add, including the rows built in
		// onCreateView.
		updateRemove();
	}

	private void updateRemove() {
		mRemoveLayout.setVisibility(mDrivers.getChildCount() > 1 ? View.VISIBLE : View.GONE);
	}

	private static String key(int i, String field) {
		// For example, key(1, AGE) gives drivers-1-age.
		return String.format("drivers-%d-%s", i, field);
	}

	/**
	 * Shows these values (collected earlier) when the view is next created.
	 */
	public void updateData(Bundle b) {
		mData = b;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saving uses the same key format, so onCreateView reads saved state exactly as it reads
		// collected data.
		collect(outState);
	}

	/**
	 * Writes the int drivers-count and, for each driver i, the strings drivers-i-gender,
	 * drivers-i-age and drivers-i-driving_experience (empty when not entered).
	 */
	@Override
	public void collect(Bundle b) {
		// Reads the live rows, so the view must exist; row order gives each driver's index.
		int count = mDrivers.getChildCount();
		b.putInt(COUNT, count);
		for (int i = 0; i < count; i++) {
			View row = mDrivers.getChildAt(i);
			// Any check other than female, including none at all, is stored as M.
			boolean female = ((RadioGroup) row.findViewById(R.id.genderRadioGroup)).getCheckedRadioButtonId() == R.id.female;
			b.putString(key(i, GENDER), GENDERS[female ? 1 : 0]);
			b.putString(key(i, AGE), ((EditText) row.findViewById(R.id.ageEditor)).getText().toString());
			b.putString(key(i, EXPERIENCE), ((EditText) row.findViewById(R.id.experienceEditor)).getText().toString());
		}
	}
}
