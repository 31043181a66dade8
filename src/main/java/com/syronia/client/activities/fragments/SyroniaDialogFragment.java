package com.syronia.client.activities.fragments;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import com.syronia.client.R;

/**
 * Single-button dialog whose message is shown as plain text or as HTML, depending on Type.
 */
public class SyroniaDialogFragment extends DialogFragment {

	/**
	 * Listener interface to handle the ok button
	 * 
	 */
	public interface OnOkListener {

		public void onOk(String message, String title, String button);
	}

	/**
	 * Each type names its layout. Both layouts need R.id.text, R.id.title and R.id.ok.
	 */
	public enum Type {
		TEXT_VIEW(R.layout.syronia_dialog), WEB_VIEW(R.layout.web_dialog);

		private final int resource;

		Type(int res) {
			resource = res;
		}

		public View getView(LayoutInflater i, ViewGroup container, String m,
				String t, String b, View.OnClickListener ol) {
			View v = i.inflate(resource, container, false);
			if (m != null) {
				// The type is told apart by layout id, so only web_dialog renders the message as
				// HTML in a WebView.
				if (resource == R.layout.web_dialog) {
					WebView wv = ((WebView) v.findViewById(R.id.text));
					wv.loadDataWithBaseURL(null, m, "text/html", "utf-8", null);
				} else
					((TextView) v.findViewById(R.id.text)).setText(m);
			} else
				v.findViewById(R.id.text).setVisibility(View.GONE);
			if (t != null) {
				((TextView) v.findViewById(R.id.title)).setText(t);
			} else
				((TextView) v.findViewById(R.id.title))
						.setVisibility(View.GONE);
			Button button = (Button) v.findViewById(R.id.ok);
			// A null or empty label keeps the button text from the layout.
			if (b != null && !b.equals(""))
				button.setText(b);
			button.setOnClickListener(ol);
			return v;
		}
	}

	public final static String TAG = "SyroniaDialogFragment";

	private static final String MESSAGE = "MESSAGE";
	private static final String TITLE = "TITLE";
	private static final String BUTTON = "BUTTON";

	private String mMessage;
	private String mTitle;
	private String mButton;
	private Type mType;

	/**
	 * Create new instance of fragment
	 * 
	 * @param message
	 *            message text, HTML format supported
	 * @param title
	 *            title text
	 * @param button
	 *            button text
	 * 
	 * @return SyroniaDialogFragment instance
	 */
	public static SyroniaDialogFragment newInstance(String message,
			String title, String button, Type t) {
		// t must not be null, because its ordinal is stored below.
		SyroniaDialogFragment f = new SyroniaDialogFragment();

		// Supply args input as an argument.
		Bundle args = new Bundle();
		args.putString(MESSAGE, message);
		args.putString(TITLE, title);
		args.putString(BUTTON, button);
		// The type ordinal is stored under the TEXT_VIEW name as key
		args.putInt(Type.TEXT_VIEW.name(), t.ordinal());

		f.setArguments(args);

		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mMessage = getArguments().getString(MESSAGE);
		mTitle = getArguments().getString(TITLE);
		mButton = getArguments().getString(BUTTON);
		// This must use the same key as newInstance. A missing key reads as 0, which is TEXT_VIEW.
		mType = Type.values()[getArguments().getInt(Type.TEXT_VIEW.name())];
		setStyle(DialogFragment.STYLE_NO_TITLE, R.style.Theme_Alert);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View.OnClickListener ocl = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Only the activity is told. It gets back the dialog's own strings so one handler
				// can tell dialogs apart.
				if (getActivity() instanceof OnOkListener)
					((OnOkListener) getActivity()).onOk(mMessage, mTitle,
							mButton);
				dismiss();
			}
		};

		return mType.getView(inflater, container, mMessage, mTitle, mButton,
				ocl);
	}

	/**
	 * Show dialog with simple button
	 * 
	 * @param message
	 *            Dialog message
	 * @param title
	 *            Dialog title
	 * @param fa
	 *            Current activity
	 */
	public static void showDialog(String message, String title, FragmentActivity fa) {
		// A null button text keeps the layout's default label.
		showDialog(message, title, fa, null);
	}

	/**
	 * Show dialog
	 * 
	 * @param message
	 *            Dialog message
	 * @param fa
	 *            Current activity
	 * @param buttonText
	 *            Positive button text. Result is sent to listener
	 */
	public static void showDialog(String message, String title,
			FragmentActivity fa, String buttonText) {
		showDialog(message, title, fa, buttonText, Type.TEXT_VIEW);

	}

	/**
	 * Show dialog
	 * 
	 * @param message
	 *            Dialog message
	 * @param fa
	 *            Current activity
	 * @param buttonText
	 *            Positive button text. Result is sent to listener
	 */
	public static void showDialog(String message, String title,
			FragmentActivity fa, String buttonText, Type t) {
		FragmentTransaction ft = fa.getSupportFragmentManager()
				.beginTransaction();
		// Replaces any dialog already shown under TAG rather than stacking a second one.
		Fragment prev = fa.getSupportFragmentManager().findFragmentByTag(TAG);
		if (prev != null) {
			ft.remove(prev);
		}

		DialogFragment newFragment = newInstance(message, title, buttonText, t);
		ft.add(newFragment, TAG);
		ft.commitAllowingStateLoss();
		fa.getSupportFragmentManager().executePendingTransactions();

	}

	public interface OnSyroniaDialogCancelListener {
		public void onSyroniaDialogCanceled(String message, String title,
				String button);
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		// Cancel reports the same three strings as onOk.
		if (getActivity() instanceof OnSyroniaDialogCancelListener)
			((OnSyroniaDialogCancelListener) getActivity())
					.onSyroniaDialogCanceled(mMessage, mTitle, mButton);
	}
}
