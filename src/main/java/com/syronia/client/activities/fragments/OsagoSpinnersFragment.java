/*
 * Shows the dropdowns and multidrive checkbox for the other policy type. It shares the region,
 * period and owner arrays of InsuranceDriversInformationFragment and the default-region lookup of
 * KaskoSpinnersFragment. Arguments restore the selections by looking up the stored strings.
 * collect writes the selected strings and the checkbox state back under the same keys. The
 * checkbox chooses whether a calculate or a next button is shown.
 */
package com.syronia.client.activities.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Spinner;

import com.syronia.client.SyroniaManager;
import com.syronia.client.R;

import java.util.Arrays;
import java.util.List;

public class OsagoSpinnersFragment extends Fragment implements ISyroniaCollectable {
	public static final String REGION = "car_registration";
	public static final String PERIOD = "duration";
	public static final String OWNER = "owner_type";
	public static final String MULTI = "multidrive";

	private Spinner regSpin;
	private Spinner perSpin;
	private Spinner ownSpin;
	private CheckBox mulCheck;
	private View calculateButton;
	private View nextButton;

	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
	}

	// Falls back to the first item when a value was not found
	private static int getIndex(int i){
		return (i<0)? 0 : i;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
		View v = inflater.inflate(R.layout.osago_spinners, container, false);
		regSpin = (Spinner)v.findViewById(R.id.regionSpinner);
		perSpin = (Spinner)v.findViewById(R.id.periodSpinner);
		ownSpin = (Spinner)v.findViewById(R.id.ownerSpinner);
		mulCheck = (CheckBox)v.findViewById(R.id.multidriveCheck);
		nextButton = v.findViewById(R.id.buttonNext);
		calculateButton = v.findViewById(R.id.buttonCalculate);
		// Checked shows calculate and hides next; unchecked does the reverse.
		mulCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton arg0, boolean checked) {
				nextButton.setVisibility(checked?View.GONE:View.VISIBLE);
				calculateButton.setVisibility(checked?View.VISIBLE:View.GONE);
			}
		});
		// Without arguments, the region follows the first stored user's city, as in
		// KaskoSpinnersFragment; the period defaults to index 1.
		int regionPos = KaskoSpinnersFragment.getDefaultRegion(SyroniaManager.getInstance());
		int periodPos = 1;
		int ownerPos = 0;
		Bundle in = getArguments();
		// A missing or unknown stored string selects index 0 rather than the defaults above.
		if(in != null){
			List<String> l = Arrays.asList(InsuranceDriversInformationFragment.regionsItems);
			regionPos = getIndex(l.indexOf(in.getString(REGION)));
			l = Arrays.asList(InsuranceDriversInformationFragment.periodsItems);
			periodPos = getIndex(l.indexOf(in.getString(PERIOD)));
			l = Arrays.asList(InsuranceDriversInformationFragment.ownerItems);
			ownerPos = getIndex(l.indexOf(in.getString(OWNER)));
			// Set after the listener, so a restored checked state also switches the buttons.
			mulCheck.setChecked(in.getBoolean(MULTI));
		}
		// R.array.regions must list regions in the same order as regionsItems, because collect
		// maps positions back through that array.
		regSpin.setAdapter(new ArrayAdapter<String>(getActivity(), R.layout.item, getActivity().getResources().getStringArray(R.array.regions)));
		regSpin.setSelection(regionPos);
		perSpin.setSelection(periodPos);
		ownSpin.setSelection(ownerPos);
		return v;
	}

	@Override
	public void collect(Bundle b){
		// Positions index the shared arrays directly, so each spinner needs a selection whose
		// order matches its array.
		b.putString(PERIOD, InsuranceDriversInformationFragment.periodsItems[perSpin.getSelectedItemPosition()]);
		b.putString(REGION, InsuranceDriversInformationFragment.regionsItems[regSpin.getSelectedItemPosition()]);
		b.putString(OWNER, InsuranceDriversInformationFragment.ownerItems[ownSpin.getSelectedItemPosition()]);
		b.putBoolean(MULTI, mulCheck.isChecked());
	}
}
