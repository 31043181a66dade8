/*
 * Hosts a three-field password-change dialog: old password, new password and a repeat of the new
 * one. One shared text watcher re-checks all three fields on every edit and enables the submit
 * view only when none is empty. A checkbox switches every field between masked and visible text.
 * Pressing submit hands the three raw strings to the host activity through ChangePasswordListener
 * and closes the dialog. showDialog swaps out any earlier dialog under the same tag and runs the
 * transaction at once.
 */
package com.syronia.client.activities.fragments;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.text.method.SingleLineTransformationMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.syronia.client.R;

public class ChangePasswordDialogFragment extends DialogFragment {
	private static final String TAG = "PW_DIALOG";
	private EditText mOldPw;
	private EditText mNewPw;
	private EditText mRepPw;
	private View  mSubmitButton;
	private LinearLayout mEditorsListView;

	/**
	 * The host activity must implement this, because onApply casts getActivity() to it; the
	 * receiver gets the texts unchanged and must compare the two new entries itself.
	 */
	public interface ChangePasswordListener{
		void onChanged(String oldPw, String newPw, String newPwAgain);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Untitled dialog drawn with the app's alert theme.
		setStyle(STYLE_NO_TITLE, R.style.Theme_Alert);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.change_password, container, false);

		mOldPw = (EditText)v.findViewById(R.id.oldPw);
		mNewPw = (EditText)v.findViewById(R.id.newPw);
		mRepPw = (EditText)v.findViewById(R.id.newPwAgain);
		mEditorsListView = (LinearLayout)v.findViewById(R.id.editorFields);

		// A single watcher serves all three fields, because each change re-reads every field in
		// checkSubmitEnabled anyway.
		TextChangeWatcher tcw = new TextChangeWatcher();
		// checkSubmitEnabled reads mSubmitButton, which is assigned further down, so the field
		// text must not change before that assignment.
		mOldPw.addTextChangedListener(tcw);
		mNewPw.addTextChangedListener(tcw);
		mRepPw.addTextChangedListener(tcw);

		CheckBox cb = (CheckBox)v.findViewById(R.id.showCb);
		// Checked shows the characters in all three fields, unchecked masks them; the old and new
		// groups always switch together.
		cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton arg0, boolean checked) {
				if(checked){
					onShowPwSymbols();
				} else {
					onHidePwSymbols();
				}
			}
		});

		mSubmitButton = v.findViewById(R.id.onApplyPw);
		mSubmitButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// Sends the three texts to the host first, then closes the dialog.
				onApply();
				dismiss();
			}
		});
		return v;
	}

	/**
	 * Attaches a fresh watcher so edits to another field also re-run the submit check; the check
	 * itself still looks only at the three password fields.
	 */
	protected void addTextChangeListener(EditText et){
		et.addTextChangedListener(new TextChangeWatcher());
	}

	private void showOldPwSymbols(){
		// Visible mode: visible-password input with a single-line transformation, so the characters
		// show but stay on one line.
		mOldPw.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD|InputType.TYPE_CLASS_TEXT);
		mOldPw.setTransformationMethod(SingleLineTransformationMethod.getInstance());
	}

	protected void onShowPwSymbols() {
		showOldPwSymbols();
		showNewPwSymbols();
	}

	protected void onHidePwSymbols() {
		hideOldPwSymbols();
		hideNewPwSymbols();
	}

	protected void showNewPwSymbols() {
		mNewPw.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD|InputType.TYPE_CLASS_TEXT);
		mNewPw.setTransformationMethod(SingleLineTransformationMethod.getInstance());
		mRepPw.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD|InputType.TYPE_CLASS_TEXT);
		mRepPw.setTransformationMethod(SingleLineTransformationMethod.getInstance());
	}

	private void hideOldPwSymbols(){
		// Masked mode: a password variation with PasswordTransformationMethod, which draws each
		// character as a dot.
		mOldPw.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD|InputType.TYPE_CLASS_TEXT);
		mOldPw.setTransformationMethod(PasswordTransformationMethod.getInstance());
	}

	protected void hideNewPwSymbols() {
		mNewPw.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD|InputType.TYPE_CLASS_TEXT);
		mNewPw.setTransformationMethod(PasswordTransformationMethod.getInstance());
		mRepPw.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD|InputType.TYPE_CLASS_TEXT);
		mRepPw.setTransformationMethod(PasswordTransformationMethod.getInstance());
	}

	/**
	 * Throws ClassCastException if the host activity does not implement ChangePasswordListener.
	 */
	protected void onApply() {
		((ChangePasswordListener)getActivity()).onChanged(mOldPw.getText().toString(), mNewPw.getText().toString(), mRepPw.getText().toString());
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
			// Runs on every keystroke, so the submit state always matches the current text.
			checkSubmitEnabled();
		}
	}

	/**
	 * Removes any dialog already registered under TAG and adds the new one in the same
	 * transaction. executePendingTransactions runs it now, so the fragment is already added when
	 * it is returned.
	 */
	public static ChangePasswordDialogFragment showDialog(FragmentActivity fa){
		FragmentTransaction ft = fa.getSupportFragmentManager().beginTransaction();
		Fragment prev = fa.getSupportFragmentManager().findFragmentByTag(TAG);
		if (prev != null) {
			ft.remove(prev);
		}
		ChangePasswordDialogFragment newFragment = newInstance();
		ft.add(newFragment, TAG);
		// Commits even after the activity has saved its state; the dialog may then be missing
		// after a restore.
		ft.commitAllowingStateLoss();
		fa.getSupportFragmentManager().executePendingTransactions();
		return newFragment;
	}

	private static ChangePasswordDialogFragment newInstance(){
		return new ChangePasswordDialogFragment();
	}

	/**
	 * For example, old "a", new "b" and repeat "" leave it disabled; whether the new and repeat
	 * texts match is not checked.
	 */
	protected void checkSubmitEnabled() {
		mSubmitButton.setEnabled((mOldPw.getText().length() > 0)
				&& (mNewPw.getText().length() > 0)
				&& (mRepPw.getText().length() > 0));
	}

	protected View getSubmitButtonView() {
		return mSubmitButton;
	}

	/**
	 * Returns the old-password field mOldPw.
	 */
	protected EditText getEmailView() {
		return mOldPw;
	}

	protected EditText getPasswordView() {
		return mNewPw;
	}

	protected EditText getRepeatPwView() {
		return mRepPw;
	}

	protected LinearLayout getEditorsListView() {
		return mEditorsListView;
	}

}
