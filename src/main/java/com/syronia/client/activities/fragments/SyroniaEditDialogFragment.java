package com.syronia.client.activities.fragments;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.syronia.client.R;

/**
 * Simple edit dialog
 */
public class SyroniaEditDialogFragment extends DialogFragment {

	/**
	 * Listener interface to receive the entered text
	 * 
	 */
	public interface OnInputDoneListener {

		/**
		 * Handles positive button
		 * 
		 * @param result
		 *            edit text result
		 */
		public void onDone(String result);
	}

	/**
	 * Unlike the other dialogs, this TAG is private, so callers cannot look the fragment up by it.
	 */
	private final static String TAG = "EDIT_DIALOG";
	private static final String TITLE = "TITLE";
	private static final String BUTTON = "BUTTON";

	private String mTitle;
	private String mButton;
	private EditText mEditText;

	/**
	 * Create new instance of dialog
	 * 
	 * @param title
	 *            title text
	 * @param button
	 *            button text
	 * 
	 * @return SyroniaEditDialogFragment instance
	 */
	public static SyroniaEditDialogFragment newInstance(String title,
			String button) {
		SyroniaEditDialogFragment f = new SyroniaEditDialogFragment();

		// Supply args input as an argument.
		Bundle args = new Bundle();
		args.putString(TITLE, title);
		args.putString(BUTTON, button);

		f.setArguments(args);

		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mTitle = getArguments().getString(TITLE);
		mButton = getArguments().getString(BUTTON);
		setStyle(DialogFragment.STYLE_NO_TITLE, R.style.Theme_Alert);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.syronia_edit_dialog,
				container, false);
		// Kept in a field so the click handler can read the entered text.
		mEditText = ((EditText) v.findViewById(R.id.text));
		if (mTitle != null)
			((TextView) v.findViewById(R.id.title)).setText(mTitle);
		else
			((TextView) v.findViewById(R.id.title)).setVisibility(View.GONE);
		Button button = (Button) v.findViewById(R.id.ok);
		// A null or empty label keeps the button text from the layout.
		if (mButton != null && !mButton.equals(""))
			button.setText(mButton);
		// The hosting activity must implement OnInputDoneListener. Otherwise the cast throws
		// ClassCastException on click.
		button.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				((OnInputDoneListener) getActivity()).onDone(mEditText
						.getText().toString());
				// Dismissed only after the text has been delivered.
				dismiss();
			}
		});
		return v;
	}

	/**
	 * Show dialog with simple button
	 * 
	 * @param title
	 *            Dialog title
	 * @param fa
	 *            Current activity
	 */
	public static SyroniaEditDialogFragment showDialog(String title,
			FragmentActivity fa) {
		// A null button text keeps the layout's default label.
		return showDialog(title, fa, null);
	}

	/**
	 * Show dialog
	 * 
	 * @param title
	 *            Dialog title
	 * @param fa
	 *            Current activity
	 * @param buttonText
	 *            Positive button text. Result is sent to listener
	 */
	public static SyroniaEditDialogFragment showDialog(String title,
			FragmentActivity fa, String buttonText) {
		FragmentTransaction ft = fa.getSupportFragmentManager()
				.beginTransaction();
		// Replaces any edit dialog already shown under TAG rather than stacking a second one.
		Fragment prev = fa.getSupportFragmentManager().findFragmentByTag(TAG);
		if (prev != null) {
			ft.remove(prev);
		}

		SyroniaEditDialogFragment newFragment = newInstance(title, buttonText);
		ft.add(newFragment, TAG);
		ft.commitAllowingStateLoss();
		fa.getSupportFragmentManager().executePendingTransactions();
		return newFragment;
	}
}
