/*
 * Builds an accessory search request from the form's spinners and phrase field, then either
 * returns it to the caller or opens the results list with it. onCreate fills every spinner from
 * the intent extras, the saved request map and the local car table, and picks each preset
 * position. setMakes rebuilds the make list whenever the category changes. onSubmit reads the
 * positions back and turns them into server ids. It also passes along the same extras that
 * onCreate reads, so reopening the form from the results shows the same choices.
 */
package com.syronia.client.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;

import com.syronia.client.R;
import com.syronia.client.SyroniaManager;
import com.syronia.client.activities.AccessoriesTypesActivity.AccGroup;
import com.syronia.client.activities.fragments.accessories.AccListFragment.ListFragmentTags;
import com.syronia.client.db.objects.Car;
import com.syronia.client.interactions.net.SearchAccessories.Params;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Accessory search form: phrase, category, make, car and results per page. Started for a result
 * by AccessoryModelsActivity (its name is a marker extra) it returns REQUEST_BUNDLE and TITLE;
 * otherwise it opens AccessoryModelsActivity with them. GROUPS, ITEMS (group position), "make"
 * (index into the group's makes, -1 = all) and REQUEST_BUNDLE preset the form.
 */
public class AccSearchActivity extends BaseActivity {

	/**
	 * Results per page offered by quantitySpinner.
	 */
	public enum Quantity {
		/**
		 * Spinner positions are the ordinals, so this order is the order shown and the index
		 * onSubmit maps back through.
		 */
		ten(10), twenty(20), thirty(30);

		public final int quantity;

		Quantity(int quantity) {
			this.quantity = quantity;
		}
	}

	private AccGroup[] mGroups;
	private List<Car> mCars;
	private Spinner mCatSpinner;
	private Spinner mMakeSpinner;
	private Spinner mCarSpinner;
	private Spinner mQuantitySpinner;
	private EditText mPhraseEt;
	/**
	 * Group whose makes the make spinner lists.
	 */
	private int mMakesGroup;

	@SuppressWarnings("unchecked")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.acc_search);
		final Intent in = getIntent();
		// The GROUPS extra is required; it comes back typed as Parcelable[], so the elements are
		// cast one by one into the AccGroup array.
		final Parcelable[] pp = in.getParcelableArrayExtra(AccessoriesTypesActivity.GROUPS);
		mGroups = new AccGroup[pp.length];
		for (int i = 0; i < pp.length; i++)
			mGroups[i] = (AccGroup) pp[i];
		Map<String, String> request = (Map<String, String>) in.getSerializableExtra(AccessoryModelsActivity.REQUEST_BUNDLE);
		if (request == null)
			request = new HashMap<String, String>();

		mPhraseEt = (EditText) findViewById(R.id.textEt);
		if (request.containsKey(Params.phrase.name()))
			mPhraseEt.setText(request.get(Params.phrase.name()));

		mMakesGroup = in.getIntExtra(ListFragmentTags.ITEMS.name(), 0);
		mCatSpinner = (Spinner) findViewById(R.id.catSpinner);
		mCatSpinner.setAdapter(new ArrayAdapter<String>(this, R.layout.item, AccessoriesTypesActivity.getAdapterStrings(mGroups)));
		mCatSpinner.setSelection(mMakesGroup);
		mMakeSpinner = (Spinner) findViewById(R.id.makeSpinner);
		setMakes(mMakesGroup);
		// The make extra is an index into the group's makes, so it is shifted by one for the
		// all-makes row: the default -1 lands on position 0, and index 2 selects position 3.
		mMakeSpinner.setSelection(in.getIntExtra(Params.make.name(), -1) + 1);
		// Another category lists its own makes, starting at "all makes".
		mCatSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// The spinner also reports its current selection after layout; skipping an
				// unchanged group keeps the preset make from being reset to all makes.
				if (position != mMakesGroup) {
					mMakesGroup = position;
					setMakes(position);
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		mCars = SyroniaManager.getInstance().getHelper().getRunTimeCarDao().queryForAll();
		final String[] names = new String[mCars.size()];
		// Car ids are matched as strings against the request's car_index, or else the CAR_INDEX
		// preference (default 1); with no match the first car stays selected.
		final String carIndex = request.containsKey(Params.car_index.name()) ? request.get(Params.car_index.name())
				: Integer.toString(getSharedPreferences("Global", Context.MODE_PRIVATE).getInt("CAR_INDEX", 1));
		int carPos = 0;
		for (int i = 0; i < names.length; i++) {
			names[i] = mCars.get(i).getName();
			if (Integer.toString(mCars.get(i).getId()).equals(carIndex))
				carPos = i;
		}
		mCarSpinner = (Spinner) findViewById(R.id.carSpinner);
		mCarSpinner.setAdapter(new ArrayAdapter<String>(this, R.layout.item, names));
		mCarSpinner.setSelection(carPos);

		final Quantity[] qq = Quantity.values();
		final String[] quantities = new String[qq.length];
		// Thirty per page unless the request's limit equals one of the offered values; a missing
		// limit compares against null and never matches.
		int quantityPos = Quantity.thirty.ordinal();
		for (int i = 0; i < qq.length; i++) {
			quantities[i] = Integer.toString(qq[i].quantity);
			if (quantities[i].equals(request.get(Params.limit.name())))
				quantityPos = i;
		}
		mQuantitySpinner = (Spinner) findViewById(R.id.quantitySpinner);
		mQuantitySpinner.setAdapter(new ArrayAdapter<String>(this, R.layout.item, quantities));
		mQuantitySpinner.setSelection(quantityPos);
	}

	/**
	 * Position 0 is "all makes", so position p is makes[p - 1] of the group.
	 */
	private void setMakes(int group) {
		final String[] makes = new String[mGroups[group].makes.length + 1];
		makes[0] = getString(R.string.allMakes);
		for (int i = 1; i < makes.length; i++)
			makes[i] = mGroups[group].makes[i - 1].name;
		mMakeSpinner.setAdapter(new ArrayAdapter<String>(this, R.layout.item, makes));
	}

	public void onSubmit(View v) {
		final int groupPos = mCatSpinner.getSelectedItemPosition();
		final AccGroup group = mGroups[groupPos];
		// Position 0 of the make spinner gives -1, which means no make filter.
		final int make = mMakeSpinner.getSelectedItemPosition() - 1;
		final Car car = mCars.get(mCarSpinner.getSelectedItemPosition());
		final String phrase = mPhraseEt.getText().toString().trim();

		final HashMap<String, String> request = new HashMap<String, String>();
		request.put(Params.category.name(), Long.toString(group.id));
		if (make != -1)
			request.put(Params.make.name(), Long.toString(group.makes[make].id));
		if (phrase.length() > 0)
			request.put(Params.phrase.name(), phrase);
		// A new search always starts at the first result.
		request.put(Params.offset.name(), Integer.toString(0));
		// The spinner position maps back through the enum, so position 1 gives a limit of 20.
		request.put(Params.limit.name(), Integer.toString(Quantity.values()[mQuantitySpinner.getSelectedItemPosition()].quantity));
		request.put(Params.car_index.name(), Integer.toString(car.getId()));

		// The search title makes AccessoryModelsActivity hide its own search button.
		final StringBuilder title = new StringBuilder(getString(R.string.accessoriesSearch)).append(": ").append(group.title);
		// Gives for example: Accessories search: Tyres "hakka" for Golf 1.6 MT, with the make name
		// added only when one was chosen.
		if (make != -1)
			title.append(' ').append(group.makes[make].name);
		if (phrase.length() > 0)
			title.append(" \"").append(phrase).append('"');
		title.append(' ').append(getString(R.string.for1)).append(' ').append(car.getName());

		final Intent intent = new Intent();
		intent.putExtra(AccessoryModelsActivity.REQUEST_BUNDLE, request);
		intent.putExtra(AccessoryModelsActivity.TITLE, title.toString());
		// The marker extra means a results list is waiting for this form's result, so that list is
		// updated in place rather than a new one being opened.
		if (getIntent().hasExtra("AccessoryModelsActivity")) {
			setResult(RESULT_OK, intent);
			finish();
		} else {
			intent.setClass(getApplicationContext(), AccessoryModelsActivity.class);
			// The group position and make index travel with the groups so the list's search button
			// can reopen this form with the same category and make.
			intent.putExtra(AccessoryModelsActivity.UNIQUE, true);
			intent.putExtra(AccessoriesTypesActivity.GROUPS, mGroups);
			intent.putExtra(ListFragmentTags.ITEMS.name(), groupPos);
			intent.putExtra(Params.make.name(), make);
			startActivity(intent);
		}
	}
}
