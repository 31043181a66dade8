/*
 * Turns the change-password dialog it extends into a sign-up form. After the parent builds the
 * view, it relabels the title, hints and submit button, makes the email editor a single-line email
 * field and, on one server, appends an invitation-code field. Whether that field is present, found
 * by id, decides both whether a code is needed to enable submit and whether one is sent.
 * Submitting and cancelling go to the host activity through SignUpListener, which it must
 * implement.
 */
package com.syronia.client.activities.fragments;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.text.InputType;
import android.text.method.SingleLineTransformationMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.syronia.client.R;

public class SignUpFragment extends ChangePasswordDialogFragment {
	/**
	 * Tag under which showSignUpDialog finds and replaces an earlier sign-up dialog.
	 */
	public static final String TAG = "SIGNUP_DIALOG";

	public interface SignUpListener {
		public void onSignUp(String email, String password, String repeatPassword, String invitationCode);
		public void onSignUpCanceled();
	}
	
	/**
	 * Hides the parent's static showDialog and returns the SignUpFragment from showSignUpDialog typed
	 * as the parent.
	 */
	public static ChangePasswordDialogFragment showDialog(FragmentActivity fa) {
		return showSignUpDialog(fa);
	}
	
	@Override
	public void onCreate(Bundle in) {
		super.onCreate(in);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle saved) {
		View v = super.onCreateView(inflater, container, saved);

		// Applied after super.onCreateView has built the editors, so these settings take effect on
		// the parent's email view.
		getEmailView().setInputType(InputType.TYPE_CLASS_TEXT
				|InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
		getEmailView().setTransformationMethod(SingleLineTransformationMethod.getInstance());

		((TextView) v.findViewById(R.id.title)).setText(R.string.signingUp);
		getEmailView().setHint(R.string.email);
		getPasswordView().setHint(R.string.password);
		((TextView) getSubmitButtonView()).setText(R.string.proceed);

		// the invitation code field is shown only for the production server
		if (getString(R.string.base_url).contains("vendor.example")) {
			View icv = LayoutInflater.from(getActivity())
					.inflate(R.layout.invitation_code_field, null, false);
			// The field is appended to the parent's editor list, where checkSubmitEnabled and
			// onApply find it by id, and it is registered through the parent's
			// addTextChangeListener.
			getEditorsListView().addView(icv);
			addTextChangeListener((EditText) icv.findViewById(R.id.invitationCodeEt));
		}

		return v;
	}

	@Override
	protected void checkSubmitEnabled() {
		String email = getEmailView().getText().toString();
		boolean invitation = true;
		EditText iet = (EditText) getEditorsListView().findViewById(R.id.invitationCodeEt);
		if (iet != null) {
			invitation = iet.getText().length() > 0;
		}

		getSubmitButtonView().setEnabled(
		email.contains("@") && email.contains(".") && getPasswordView().getText().length() > 0 && getRepeatPwView().getText()
				.length() > 0 && invitation);
	}

	@Override
	protected void onApply() {
		// Stays null when the field is absent; when the field is present it holds the field's
		// text, which may be empty.
		String invitationCode = null;
		EditText iet = (EditText) getEditorsListView().findViewById(R.id.invitationCodeEt);
		if (iet != null) {
			invitationCode = ((EditText) getEditorsListView().findViewById(R.id.invitationCodeEt)).getText().toString();
		}
		((SignUpListener)getActivity()).onSignUp(
				getEmailView().getText().toString(),
				getPasswordView().getText().toString(),
				getRepeatPwView().getText().toString(),
				invitationCode);
	}

	/**
	 * Removes any earlier dialog under TAG, adds the new one, and runs executePendingTransactions
	 * so the returned fragment is already attached.
	 */
	public static SignUpFragment showSignUpDialog(FragmentActivity fa) {
		FragmentTransaction ft = fa.getSupportFragmentManager().beginTransaction();

		Fragment prev = fa.getSupportFragmentManager().findFragmentByTag(TAG);
		if (prev != null) {
			ft.remove(prev);
		}

		SignUpFragment newFragment = SignUpFragment.newInstance();
		ft.add(newFragment, TAG);

		ft.commitAllowingStateLoss();

		fa.getSupportFragmentManager().executePendingTransactions();

		return newFragment;
	}

	private static SignUpFragment newInstance() {
		return new SignUpFragment();
	}

	@Override
	protected void onShowPwSymbols() {
		showNewPwSymbols();
	}

	@Override
	protected void onHidePwSymbols() {
		hideNewPwSymbols();
	}
	
	/**
	 * Forwards cancellation to the host activity through onSignUpCanceled, and the parent's
	 * onCancel is not called.
	 */
	@Override
	public void onCancel(DialogInterface d){
		((SignUpListener)getActivity()).onSignUpCanceled();
	}

}
