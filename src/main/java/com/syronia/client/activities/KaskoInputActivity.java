/*
 * Runs a three-step kasko input wizard inside one container, moving between a spinners fragment, a
 * checks fragment and a drivers fragment through onNext, onBack and the system back key. Every
 * step reads from and writes into the shared mDataBundle: a step built later gets the bundle as
 * its arguments, and collect() asks each step that exists to write its fields into it. onCalculate
 * validates the gathered data and sends a PostKaskoCalculation, whose result arrives in handle,
 * which shows errors or opens the companies list. The visible fragment and the bundle survive
 * recreation through the saved state.
 */
package com.syronia.client.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.Toast;

import com.syronia.client.R;
import com.syronia.client.activities.fragments.SyroniaDialogFragment;
import com.syronia.client.activities.fragments.ISyroniaCollectable;
import com.syronia.client.activities.fragments.InsuranceDriversInformationFragment;
import com.syronia.client.activities.fragments.KaskoCheckFragment;
import com.syronia.client.activities.fragments.KaskoSpinnersFragment;
import com.syronia.client.interactions.net.PostKaskoCalculation;
import com.syronia.client.interactions.net.PostKaskoCalculationResult;

public class KaskoInputActivity extends BaseActivity {

	/**
	 * Keys in the saved-state bundle: one for the fragment on screen, one for the shared data
	 * bundle.
	 */
	private static final String CURRENT_FRAGMENT = "CURRENT_FRAGMENT";
	private static final String DATA = "DATA";

	/**
	 * Extra key for the companies list passed to the next activity; KaskoPaymentsActivity reads
	 * its company under the same key.
	 */
	public static final String INSURANCE = "INSURANCE";

	/**
	 * The step on screen; navigation compares it by reference with the three step fields below,
	 * each of which stays null until its step is first built.
	 */
	private Fragment mFragment;
	private Fragment mSpinners;
	private Fragment mChecks;
	private Fragment mDrivers;

	private Bundle mDataBundle;
	
	@Override
	public void onCreate(Bundle in) {
		super.onCreate(in);

		setContentView(R.layout.insurance_fragment_container);
		// On recreation only the fragment that was on screen is restored and stored in its
		// matching step field; the other steps stay null and are rebuilt from mDataBundle when
		// reached.
		if (in != null) {
			mFragment = getSupportFragmentManager().getFragment(in, CURRENT_FRAGMENT);
			if (mFragment instanceof KaskoSpinnersFragment) {
				mSpinners = mFragment;
			} else if (mFragment instanceof KaskoCheckFragment) {
				mChecks = mFragment;
			} else if (mFragment instanceof InsuranceDriversInformationFragment) {
				mDrivers = mFragment;
			}
			mDataBundle = in.getBundle(DATA);
		} else {
			mFragment = mSpinners = new KaskoSpinnersFragment();
			loadFragment();
		}

	}
	
	private void loadFragment() {
		FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
		fragmentTransaction.replace(R.id.fragmentLayout, mFragment);
		fragmentTransaction.commit();
		// Running pending transactions at once attaches the new fragment before this method
		// returns.
		fragmentManager.executePendingTransactions();
	}

	public void onNext(View v) {

		if (mFragment == mSpinners) {

			initCheckFrag();

		} else if (mFragment == mChecks) {
			// A new drivers fragment takes the bundle as arguments; an existing one receives the
			// current bundle through updateData.
			if (mDrivers == null) {
				mDrivers = new InsuranceDriversInformationFragment();
				if (mDataBundle != null) {
					mDrivers.setArguments(mDataBundle);
				}
			} else {
				((InsuranceDriversInformationFragment) mDrivers).updateData(mDataBundle);				
			}			
			mFragment = mDrivers;
		}
		// On the drivers step neither branch matches, so the same fragment is loaded again.
		loadFragment();
	}

	public void onBack(View v) {
		if (mFragment == mChecks) {
			if (mSpinners == null) {
				mSpinners = new KaskoSpinnersFragment();
				if (mDataBundle != null) {
					mSpinners.setArguments(mDataBundle);
				}
			}
			mFragment = mSpinners;
		} else if (mFragment == mDrivers) {
			// Leaving the drivers step first saves its fields into the bundle, so the next onNext
			// can hand them back through updateData.
			if (mDataBundle == null) {
				mDataBundle = new Bundle();
			}
			((ISyroniaCollectable) mDrivers).collect(mDataBundle);
			initCheckFrag();
		}
		loadFragment();
	}	

	/**
	 * Builds the checks fragment only once; a new one gets the bundle as arguments only when data
	 * already exists.
	 */
	private void initCheckFrag() {
		if (mChecks == null) {
			mChecks = new KaskoCheckFragment();
			if (mDataBundle != null) {
				mChecks.setArguments(mDataBundle);
			}
		}
		mFragment = mChecks;
	}
	
	public void onCalculate(View v) {
		// Gathers every built step's input before validating and sending.
		collect();
		int[] data = new int[2];
		// isExperienceCorrect fills the two-int array, and those two values are formatted into the
		// error message when the check fails.
		if (!OsagoInputActivity.isExperienceCorrect(mDataBundle, data)) {
			SyroniaDialogFragment.showDialog(getString(R.string.ageOrExpIsIncorrect, data[0], data[1]), 
					getString(R.string.error), this);
		} else {
			execute(new PostKaskoCalculation(mDataBundle));
		}
	}
	
	@Override
	protected void onSaveInstanceState(Bundle out) {
		super.onSaveInstanceState(out);
		FragmentManager fragmentManager = getSupportFragmentManager();
		// putFragment only accepts an added fragment; the data bundle is still collected and saved
		// either way.
		if (mFragment != null && mFragment.isAdded()) {
			fragmentManager.putFragment(out, CURRENT_FRAGMENT, mFragment);
		}
		collect();
		out.putBundle(DATA, mDataBundle);
	}

	@Override
	public void handle(PostKaskoCalculationResult result) {
		// The need for authorization takes precedence, then data errors, a plain error, a
		// companies list, and an internal-error toast when none of these is set.
		if (result.isAuthorizationRequired) {
			authenticate();
		} else {
			if (result.dataErrors != null) {
				StringBuilder sb = new StringBuilder();
				// Each key's messages go under a heading from getErrorText, except "non_field"
				// ones, which get none; {"age":["x"],"non_field":["y"]} yields the age heading, x,
				// then y.
				for (String key : result.dataErrors.keySet()) {
					if (!key.equals("non_field")) {
						sb.append(OsagoInputActivity.getErrorText(key, getResources())).append(": \n");
					}
					for (String s : result.dataErrors.get(key)) {
						 sb.append(s).append('\n');
					}
				}
				SyroniaDialogFragment.showDialog(sb.toString(), getString(R.string.error), this);
			} else if (result.error != null) {
				Toast.makeText(getApplicationContext(), result.error, Toast.LENGTH_SHORT).show();
			} else if (result.companies != null) {
				Intent intent = new Intent(getApplicationContext(), KaskoCompaniesActivity.class);
				intent.putParcelableArrayListExtra(INSURANCE, result.companies);
				startActivity(intent);
			} else {
				Toast.makeText(getApplicationContext(), R.string.internal_error, Toast.LENGTH_SHORT).show();
			}
		}
	}
	
	@Override
	public void onBackPressed() {
		// Back on the first step leaves the activity; on later steps it moves one step back.
		if (mFragment instanceof KaskoSpinnersFragment) {
			super.onBackPressed();
		} else {
			onBack(null);
		}		
	}
	
	/**
	 * Creates the bundle if needed, then lets each built step write into it in the order spinners,
	 * checks, drivers.
	 */
	private void collect() {
		if (mDataBundle == null) {
			mDataBundle = new Bundle();
		}
		
		if (mSpinners != null) {
			((ISyroniaCollectable) mSpinners).collect(mDataBundle);
		}
		
		if (mChecks != null) {
			((ISyroniaCollectable) mChecks).collect(mDataBundle);
		}
		
		if (mDrivers != null) {
			((ISyroniaCollectable) mDrivers).collect(mDataBundle);
		}
	}
}
