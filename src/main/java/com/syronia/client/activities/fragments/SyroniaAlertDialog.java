/*
 * Shows a modal alert with an optional title, a message and up to two buttons, built by an
 * AlertDialog.Builder from strings kept in the fragment's arguments. showDialog creates the
 * fragment through newInstance, replaces any dialog already under TAG and runs the transaction at
 * once. onCreate reads the arguments back into fields and picks the window style, then
 * onCreateDialog uses those fields to build the buttons. A click goes to the listener given
 * through setListener, or otherwise to the activity if it implements IAlertDialogListener.
 * Cancelling is reported only to an activity that implements OnAlertDialogCancelListener.
 */
package com.syronia.client.activities.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;

import com.syronia.client.R;

/**
 * This is a simple 2-button alert dialog
 */
public class SyroniaAlertDialog extends DialogFragment {

	/**
	 * Held only on this instance and not put in the arguments bundle, so while it is null the
	 * button handlers fall back to the host activity.
	 */
	private IAlertDialogListener mListener;

	public void setListener(IAlertDialogListener l) {
		mListener = l;
	}

	public static final String TAG = "ALERT_DIALOG";
	private static final String MESSAGE = "MESSAGE";
	private static final String POSITIVE = "POSITIVE";
	private static final String NEGATIVE = "NEGATIVE";
	private static final String TITLE = "TITLE";

	private String mPositiveLabel;
	private String mNegativeLabel;
	private String mMessage;
	private String mTitle;

	/**
	 * 
	 * @param positive
	 *            - Button label
	 * @param negative
	 *            - Button label
	 * @param message
	 *            - Message text
	 * @param title
	 *            - Dialog title
	 * @return Instance of SyroniaAlertDialog
	 */
	private static SyroniaAlertDialog newInstance(String positive,
			String negative, String message, String title) {
		SyroniaAlertDialog f = new SyroniaAlertDialog();

		// Supply args input as an argument.
		Bundle args = new Bundle();
		args.putString(MESSAGE, message);
		args.putString(POSITIVE, positive);
		args.putString(NEGATIVE, negative);
		args.putString(TITLE, title);

		f.setArguments(args);

		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The arguments are always set by newInstance, so getArguments() is not null for dialogs
		// created through showDialog.
		mPositiveLabel = getArguments().getString(POSITIVE);
		mNegativeLabel = getArguments().getString(NEGATIVE);
		mMessage = getArguments().getString(MESSAGE);
		mTitle = getArguments().getString(TITLE);

		// A null title means no title bar; any non-null title, even an empty one, switches to
		// STYLE_NORMAL.
		int style = DialogFragment.STYLE_NO_TITLE;
		if (mTitle != null)
			style = DialogFragment.STYLE_NORMAL;
		int theme = R.style.Theme_Alert;
		setStyle(style, theme);

	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		AlertDialog.Builder ab = new AlertDialog.Builder(getActivity())
				.setMessage(mMessage);
		if (mTitle != null) {
			ab.setTitle(mTitle);
		}
		// A button is added only when its label is non-null, so passing null for both labels gives
		// a dialog with just the message.
		if (mPositiveLabel != null) {
			ab.setPositiveButton(mPositiveLabel,
					new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog,
								int whichButton) {
							// The explicit listener wins over the activity, and only one of them
							// is called; the argument passed is always null.
							if (mListener != null)
								mListener.performPositive(null);
							else if (getActivity() instanceof IAlertDialogListener)
								((IAlertDialogListener) getActivity())
										.performPositive(null);
							// Dismisses after the callback, so the listener runs while the dialog
							// is still attached.
							dismiss();
						}
					});
		}
		if (mNegativeLabel != null) {
			ab.setNegativeButton(mNegativeLabel,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
							if (mListener != null)
								mListener.performNegative(null);
							else if (getActivity() instanceof IAlertDialogListener)
								((IAlertDialogListener) getActivity())
										.performNegative(null);
							dismiss();
						}
					});
		}

		return ab.create();
	}

	/**
	 * Convenience overload with no title, which leads onCreate to pick STYLE_NO_TITLE.
	 */
	public static SyroniaAlertDialog showDialog(FragmentActivity fa,
			String positive, String negative, String message) {

		return showDialog(fa, positive, negative, message, null);
	}

	/**
	 * Show alert dialog
	 */
	public static SyroniaAlertDialog showDialog(FragmentActivity fa,
			String positive, String negative, String message, String title) {
		FragmentTransaction ft = fa.getSupportFragmentManager()
				.beginTransaction();
		// Any dialog already shown under the shared TAG is removed in the same transaction, so at
		// most one of these alerts is present at a time.
		Fragment prev = fa.getSupportFragmentManager().findFragmentByTag(TAG);
		if (prev != null) {
			ft.remove(prev);
		}

		SyroniaAlertDialog newFragment = newInstance(positive, negative, message,
				title);
		ft.add(newFragment, TAG);
		// commitAllowingStateLoss lets this run even after the activity state has been saved, in
		// which case the add may not survive recreation.
		ft.commitAllowingStateLoss();
		// Runs the transaction now, so the fragment is already added when the caller gets it back.
		fa.getSupportFragmentManager().executePendingTransactions();

		return newFragment;
	}

	public interface OnAlertDialogCancelListener {
		public void onAlertDialogCancelled();
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		// Only the activity is told about a cancel; the listener from setListener is not called
		// here.
		if (getActivity() instanceof OnAlertDialogCancelListener)
			((OnAlertDialogCancelListener) getActivity())
					.onAlertDialogCancelled();
	}
}
