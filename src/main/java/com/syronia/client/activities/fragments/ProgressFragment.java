/*
 * Shows a no-title progress dialog with an animated image and an optional message, added to the
 * activity under TAG through showDialog. The message travels as a fragment argument from
 * newInstance to onCreate and then into the view. Cancelling the dialog notifies the host
 * activity, which must implement OnProgressDialogCancelListener.
 */
package com.syronia.client.activities.fragments;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.syronia.client.SyroniaImageLoader;
import com.syronia.client.R;

public class ProgressFragment extends DialogFragment{
	private static final String MESSAGE = "MESSAGE";
	/**
	 * showDialog adds a new instance under this tag on every call, without removing an earlier
	 * one.
	 */
	public static final String TAG = "PROGRESS_TAG";
	private String mMessage;
	
	private static ProgressFragment newInstance(String message) {
		ProgressFragment f = new ProgressFragment();
		Bundle args = new Bundle();
		args.putString(MESSAGE, message);
		f.setArguments(args);
		return f;
    }
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mMessage = getArguments().getString(MESSAGE);
        setStyle(STYLE_NO_TITLE, R.style.Theme_SyroniaWhiteDialogNoTitle);
    }
    
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View v = inflater.inflate(R.layout.progress_dialog, container, false);
		SyroniaImageLoader.startAnimation((ImageView)v.findViewById(R.id.progressAnimImage));
		// A null message leaves the layout's own text in place.
		if (mMessage != null){
			((TextView)v.findViewById(R.id.text)).setText(mMessage);
		}
		return v;
    }
	
	public static void showDialog(FragmentActivity fa, boolean cancelable) {
		showDialog(null, fa, cancelable);
    }
	
	public static void showDialog(String message, FragmentActivity fa, boolean cancelable){
		FragmentTransaction ft = fa.getSupportFragmentManager().beginTransaction();
		DialogFragment newFragment = ProgressFragment.newInstance(message);
        // With cancelable set to false, a back press does not cancel the dialog, so onCancel is
        // not reached that way.
        newFragment.setCancelable(cancelable);
		ft.add(newFragment, TAG);
		ft.commitAllowingStateLoss();
		// Runs the add at once, so the dialog is attached when showDialog returns.
		fa.getSupportFragmentManager().executePendingTransactions();
	}
	
	/**
	 * Forwards cancellation to the host activity; the cast throws ClassCastException if the
	 * activity does not implement the listener.
	 */
	@Override
	public void onCancel(DialogInterface d){
		((OnProgressDialogCancelListener)getActivity()).onProgressDialogCancelled();
	}

	public interface OnAlerDialogCancelListener {
		public void onAlertDialogCancelled();
	}
	
	public interface OnProgressDialogCancelListener {
		public void onProgressDialogCancelled();
	}
	
}
