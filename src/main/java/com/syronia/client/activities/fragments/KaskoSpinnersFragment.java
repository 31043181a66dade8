/*
 * Shows five dropdowns of insurance parameters. The choices are stored as strings taken from the
 * item arrays of InsuranceDriversInformationFragment. The selections come from the fragment
 * arguments by looking up each stored string in its array. Without arguments, the region comes
 * from the first stored user's city. collect maps each selected position back to the string at the
 * same index. So every spinner's entry order must match its array, or positions and strings drift
 * apart. getDefaultRegion is also used by OsagoSpinnersFragment.
 */
package com.syronia.client.activities.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.syronia.client.SyroniaManager;
import com.syronia.client.R;
import com.syronia.client.db.SyroniaDatabaseHelper;
import com.syronia.client.db.objects.User;

import java.util.Arrays;
import java.util.List;

public class KaskoSpinnersFragment extends Fragment implements ISyroniaCollectable {
	public static final String REGION = "registration_region";
	public static final String PERIOD = "insurance_period";
	public static final String DEDUCT = "deductible";
	public static final String OWNER = "owner_type";
	public static final String RISK = "risk_type";

	private Spinner regSpin;
	private Spinner perSpin;
	private Spinner dedSpin;
	private Spinner ownSpin;
	private Spinner risSpin;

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
		View v = inflater.inflate(R.layout.insurance_spinners, container, false);
		regSpin = (Spinner)v.findViewById(R.id.regionSpinner);
		perSpin = (Spinner)v.findViewById(R.id.periodSpinner);
		dedSpin = (Spinner)v.findViewById(R.id.deductibleSpinner);
		ownSpin = (Spinner)v.findViewById(R.id.ownerSpinner);
		risSpin = (Spinner)v.findViewById(R.id.riskSpinner);
		// Defaults used when there are no arguments: the user-based region, period index 1 and
		// index 0 for the others.
		int regionPos = getDefaultRegion(SyroniaManager.getInstance());
		int periodPos = 1;
		int deductiblePos = 0;
		int ownerPos = 0;
		int riskPos = 0;
		Bundle in = getArguments();
		// With arguments, each value is looked up again. A missing or unknown string falls back to
		// 0, not to the defaults above, so the period then becomes 0 rather than 1.
		if(in != null){
			List<String> l = Arrays.asList(InsuranceDriversInformationFragment.regionsItems);
			regionPos = getIndex(l.indexOf(in.getString(REGION)));
			l = Arrays.asList(InsuranceDriversInformationFragment.periodsItems);
			periodPos = getIndex(l.indexOf(in.getString(PERIOD)));
			l = Arrays.asList(InsuranceDriversInformationFragment.deductibleItems);
			deductiblePos = getIndex(l.indexOf(in.getString(DEDUCT)));
			l = Arrays.asList(InsuranceDriversInformationFragment.ownerItems);
			ownerPos = getIndex(l.indexOf(in.getString(OWNER)));
			l = Arrays.asList(InsuranceDriversInformationFragment.riskItems);
			riskPos = getIndex(l.indexOf(in.getString(RISK)));
		}
		// Only the region spinner gets an adapter here, built from R.array.regions; that resource
		// must list regions in the same order as regionsItems.
		regSpin.setAdapter(new ArrayAdapter<String>(getActivity(), R.layout.item, getActivity().getResources().getStringArray(R.array.regions)));
		regSpin.setSelection(regionPos);
		perSpin.setSelection(periodPos);
		dedSpin.setSelection(deductiblePos);
		ownSpin.setSelection(ownerPos);
		risSpin.setSelection(riskPos);
		return v;
	}

	/**
	 * Uses only the first user returned. City id 1 picks the position of "77" in regionsItems and
	 * city id 2 picks "78". Any other id, a missing entry or no users gives 0.
	 */
	static int getDefaultRegion(SyroniaManager m){
		int r = 0;
		SyroniaDatabaseHelper dBHelper = m.getHelper();
		List<User> ul = dBHelper.getRunTimeUserDao().queryForAll();
		if(ul != null && ul.size() >= 1){
			User u = ul.get(0);
			r = 0;
			List<String> l = Arrays.asList(InsuranceDriversInformationFragment.regionsItems);
			if(u.getCityId() == 1){
				int i = l.indexOf("77");
				r = (i == -1)? 0 : i;
			} else if(u.getCityId() == 2){
				int i = l.indexOf("78");
				r = (i == -1)? 0 : i;
			}
		}
		return r;
	}

	@Override
	public void collect(Bundle m){
		// Each spinner must have a selection, because its position indexes the array directly.
		m.putString(PERIOD, InsuranceDriversInformationFragment.periodsItems[perSpin.getSelectedItemPosition()]);
		m.putString(REGION, InsuranceDriversInformationFragment.regionsItems[regSpin.getSelectedItemPosition()]);
		m.putString(DEDUCT, InsuranceDriversInformationFragment.deductibleItems[dedSpin.getSelectedItemPosition()]);
		m.putString(OWNER, InsuranceDriversInformationFragment.ownerItems[ownSpin.getSelectedItemPosition()]);
		m.putString(RISK, InsuranceDriversInformationFragment.riskItems[risSpin.getSelectedItemPosition()]);
	}
}
