/*
 * Shows one screen of insurance options: four checkboxes and an insured-sum text field. The fields
 * are filled from the fragment arguments, and collect writes them back under the same keys. A
 * Bundle filled by collect therefore restores the same state when it is passed in as arguments.
 * The multidrive box chooses whether a calculate or a next button is shown. Both buttons are
 * enabled only while the sum parses to a whole number from 1000 to 9000000.
 */
package com.syronia.client.activities.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;

import com.syronia.client.R;

public class KaskoCheckFragment extends Fragment implements ISyroniaCollectable {
	public static final String AGGR = "aggregate_insurance";
	public static final String CHOICE = "insurer_service_center";
	public static final String DEPR = "consider_depreciation";
	public static final String MULTI = "multidrive";
	public static final String SUM = "sum_insured";

	private CheckBox aggCheck;
	private CheckBox choCheck;
	private CheckBox depCheck;
	private CheckBox mulCheck;
	private EditText mSumEditor;
	private View calculateButton;
	private View nextButton;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
		View v = inflater.inflate(R.layout.insurance_checks, container, false);
		mSumEditor = (EditText)v.findViewById(R.id.sumInsuredEditor);
		// The watcher calls checkSubmitEnabled, which needs both buttons. Here the text first
		// changes only after the buttons are found below.
		mSumEditor.addTextChangedListener(new TextChangeWatcher());
		nextButton = v.findViewById(R.id.buttonNext);
		calculateButton = v.findViewById(R.id.buttonCalculate);
		aggCheck = (CheckBox)v.findViewById(R.id.aggregateCheck);
		choCheck = (CheckBox)v.findViewById(R.id.choiceCheck);
		depCheck = (CheckBox)v.findViewById(R.id.deprecationCheck);
		mulCheck = (CheckBox)v.findViewById(R.id.multidriveCheck);
		// Checked shows calculate and hides next; unchecked does the reverse.
		mulCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton check, boolean checked) {
				nextButton.setVisibility(checked?View.GONE:View.VISIBLE);
				calculateButton.setVisibility(checked?View.VISIBLE:View.GONE);
			}
		});
		// Restoring after the listener is attached lets a restored multidrive value switch the
		// buttons too.
		Bundle in = getArguments();
		if(in != null){
			aggCheck.setChecked(in.getBoolean(KaskoCheckFragment.AGGR));
			choCheck.setChecked(in.getBoolean(KaskoCheckFragment.CHOICE));
			depCheck.setChecked(in.getBoolean(KaskoCheckFragment.DEPR));
			mulCheck.setChecked(in.getBoolean(KaskoCheckFragment.MULTI));
			mSumEditor.setText(in.getString(KaskoCheckFragment.SUM));
		}
		// Sets the initial enabled state, which also covers empty or missing arguments.
		checkSubmitEnabled();
		return v;
	}

	private void checkSubmitEnabled(){
		boolean enabled = false;
		if(mSumEditor.getText().length() > 0){
			int s = getSum(mSumEditor.getText().toString());
			// Inclusive range 1000 to 9000000. For example, "999" disables, "1000" enables, and
			// "9000001" disables.
			if(s < 1000 || s>9000000){
				enabled = false;
			} else {
				enabled = true;
			}
		} else {
			enabled = false;
		}
		calculateButton.setEnabled(enabled);
		nextButton.setEnabled(enabled);
	}

	private class TextChangeWatcher implements TextWatcher{

		@Override
		public void afterTextChanged(Editable arg0) {

		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {

		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			checkSubmitEnabled();
		}
	}

	/**
	 * Returns 0 for null, empty or unparsable text and for values outside int range, because
	 * NumberFormatException is swallowed. Callers see 0 as below the 1000 minimum.
	 */
	public static int getSum(String s){
		int sum = 0;
		if(s != null){
			try{
				sum = Integer.valueOf(s);
			} catch(NumberFormatException e){}
		}
		return sum;
	}

	@Override
	public void collect(Bundle b){
		b.putBoolean(AGGR, aggCheck.isChecked());
		b.putBoolean(CHOICE, choCheck.isChecked());
		b.putBoolean(DEPR, depCheck.isChecked());
		b.putBoolean(MULTI, mulCheck.isChecked());
		// Stores the raw text rather than the parsed number, so an out-of-range or unparsable sum
		// is passed on as typed.
		b.putString(SUM, mSumEditor.getText().toString());
	}
}
