/*
 * Shows a date picker that opens on today's date and reports the chosen date to the host activity.
 * The report is a Bundle with the date formatted by SyroniaUtils, the raw year, month and day, and
 * this fragment's tag. showDialog can register the dialog under a caller-chosen tag, so one host
 * can run several date dialogs and still tell their answers apart.
 */
package com.syronia.client.activities.fragments;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.widget.DatePicker;

import com.syronia.client.utils.SyroniaUtils;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class DateDialogFragment extends DialogFragment {
	public static final String TAG = "DATE_DIALOG";
	public static final String DATE_STRING = "DATE_STRING";
	public static final String YEAR = "YEAR";
	public static final String MONTH = "MONTH";
	public static final String DAY = "DAY";

	private static DateDialogFragment newInstance(){
		return new DateDialogFragment();
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Seeds the picker with today's date; Calendar.MONTH is zero-based, as DatePickerDialog
		// expects, so no adjustment is needed.
		String date[] = new String[3];
		Calendar c = Calendar.getInstance();
		date[0] = Integer.toString(c.get(Calendar.DAY_OF_MONTH));
		date[1] = Integer.toString(c.get(Calendar.MONTH));
		date[2] = Integer.toString(c.get(Calendar.YEAR));

		DatePickerDialog.OnDateSetListener dateSetListener =
				new DatePickerDialog.OnDateSetListener() {
					@Override
					public void onDateSet(DatePicker view, int year,
								int month, int day) {
						Date d = new Date();
						Calendar c = new GregorianCalendar();
						// set(year, month, day) leaves the current time of day in the calendar, so
						// the formatted Date carries it as well.
						c.set(year, month, day);
						d.setTime(c.getTimeInMillis());
						Bundle b = new Bundle();
						b.putString(DATE_STRING, SyroniaUtils.getInstance().getUserDateString(d));
						// Stored under the key TAG, but the value is the tag the fragment was
						// added with, which may be a custom one.
						b.putString(TAG, getTag());
						b.putInt(YEAR, year);
						// Zero-based month as the picker gives it, so choosing March stores 2.
						b.putInt(MONTH, month);
						b.putInt(DAY, day);
						((IAlertDialogListener)getActivity()).performPositive(b);
						dismiss();
					}
				};

		// Create a new instance of DatePickerDialog and return it
		return new DatePickerDialog(getActivity(), dateSetListener, Integer.valueOf(date[2]), Integer.valueOf(date[1]), Integer.valueOf(date[0]));
	}

	public static void showDialog(FragmentActivity fa){
		showDialog(fa, TAG);
	}

	/**
	 * Any fragment already under the same tag is replaced. The transaction runs at once and is
	 * committed even after the state was saved.
	 */
	public static void showDialog(FragmentActivity fa, String tag){
		FragmentTransaction ft = fa.getSupportFragmentManager().beginTransaction();
		Fragment prev = fa.getSupportFragmentManager().findFragmentByTag(tag);
		if (prev != null) {
			ft.remove(prev);
		}
		DialogFragment newFragment = DateDialogFragment.newInstance();
		ft.add(newFragment, tag);
		ft.commitAllowingStateLoss();
		fa.getSupportFragmentManager().executePendingTransactions();
	}
}
