/*
 * Presents a phone-verification dialog with a code editor and a phone editor held to the 17-char
 * mask "+7 (***) ***-****", where '*' marks an empty digit cell. PhoneInputListener reshapes every
 * phone edit back into the mask and then calls checkSubmitEnabled. That method sets the get-code
 * button's label and enabled state from the text and from the phone stored for the first runtime
 * user, and the verify button follows it once a code is typed. The buttons pull the ten digits out
 * of the mask and pass the masked text to the host activity through PhoneVerifyListener, so the
 * activity must implement it. showDialog passes the initial phone and code as arguments, which
 * onCreate reads.
 */
package com.syronia.client.activities.fragments;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.syronia.client.SyroniaManager;
import com.syronia.client.R;
import com.syronia.client.activities.BaseActivity;
import com.syronia.client.db.objects.User;
import com.syronia.client.interactions.net.PhoneVerify;

public class PhoneVerifyDialogFragment extends DialogFragment{
	
	private static final String CODE = "CODE";
	private static final String PHONE = "PHONE";
	/**
	 * Empty mask: 17 chars, with digit cells at 4-6, 9-11 and 13-16; the phone text is reset to it
	 * whenever an edit can't be repaired into this shape.
	 */
	private static final String TEMPLATE = "+7 (***) ***-****";
	/**
	 * Fragment tag; showDialog removes any fragment already added under it before adding a new
	 * one.
	 */
	private static final String TAG = "VERI_DIALOG";
	private TextView mGetCodeButton;
	private TextView mVeriButton;
	
	private String mPhone;
	private String mCode;
	/**
	 * Text of the phone editor just before the current edit, written by
	 * PhoneInputListener.beforeTextChanged and read in its afterTextChanged to find the char a
	 * deletion or insertion displaced.
	 */
	private CharSequence mPhoneString;
	private EditText mPhoneEditor;
	private EditText mCodeEditor;
	
	/**
	 * Phone of the stored user, kept only when set and not "None"; it is compared with the full
	 * masked string, so a match shows the verified label and disables get-code.
	 */
	private String mUserDbPhone;
	
	/**
	 * The host activity must implement this, because both button handlers cast getActivity() to
	 * it.
	 */
	public interface PhoneVerifyListener {
		public void verify(String tel, String code);
		public void getCode(String tel);
	}
	
	@Override
	public void onCreate(Bundle in){
		super.onCreate(in);
		// setStyle has to run before the dialog is built, which is why it is called here rather
		// than in onCreateView.
		setStyle(DialogFragment.STYLE_NO_TITLE, R.style.Theme_Alert);
		mCode = getArguments().getString(CODE);
		mPhone = getArguments().getString(PHONE);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle saved) {
		View v = inflater.inflate(R.layout.phoneverify, container, false); 
		mVeriButton = (TextView ) v.findViewById(R.id.verifyCode);
		mGetCodeButton = (TextView) v.findViewById(R.id.getCode);
		mGetCodeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String source = mPhoneEditor.getText().toString();
				// The mask is checked at its fixed separator positions, and if any separator is
				// out of place the click does nothing. Example: "+7 (912) 345-6789" passes and
				// yields the digits "9123456789".
				if ((source.charAt(0) == '+') && (source.charAt(1) == '7') && (source.charAt(2) == ' ') && (source.charAt(3) == '(') &&
						(source.charAt(7) == ')') && (source.charAt(8) == ' ') && (source.charAt(12) == '-')){
					StringBuilder sb = new StringBuilder();
					sb.append(source.subSequence(4, 7)).append(source.subSequence(9, 12)).append(source.subSequence(13, 17));
					// Any '*' left in a digit group fails isDigitsOnly and shows the format toast;
					// the listener receives the masked text, not the bare digits.
					if (TextUtils.isDigitsOnly(sb.toString())){
						((PhoneVerifyListener) getActivity()).getCode(source);
					}else{
							Toast.makeText(getActivity(),getString(R.string.incorrect_phone_format), Toast.LENGTH_SHORT).show();
					}
				}
			}
		});
		
		mVeriButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String source = mPhoneEditor.getText().toString();
				String code = mCodeEditor.getText().toString();
				// Runs the same mask and digit checks as the get-code button, but only this path
				// dismisses the dialog after passing the phone and code on.
				if ((source.charAt(0) == '+') && (source.charAt(1) == '7') && (source.charAt(2) == ' ') && (source.charAt(3) == '(') &&
						(source.charAt(7) == ')') && (source.charAt(8) == ' ') && (source.charAt(12) == '-')) {
					StringBuilder sb = new StringBuilder();
					sb.append(source.subSequence(4, 7)).append(source.subSequence(9, 12)).append(source.subSequence(13, 17));
					if (TextUtils.isDigitsOnly(sb.toString())){
						((PhoneVerifyListener) getActivity()).verify(source, code);
						dismiss();
					}else{
						Toast.makeText(getActivity(),getString(R.string.incorrect_phone_format), Toast.LENGTH_SHORT).show();
					}
				}
			}
		});
		
		mPhoneEditor = (EditText)v.findViewById(R.id.phone_value);
		mCodeEditor = (EditText)v.findViewById(R.id.code_value);
		// An empty value or "none" in any case counts as no phone, and the editor keeps its
		// inflated text.
		if (mPhone != null && !mPhone.equals("") && !mPhone.equalsIgnoreCase("none")){
			mPhoneEditor.setText(mPhone);
		}
		if (mCode != null){
			mCodeEditor.setText(mCode);
		}
		// Reads the first row of the runtime user table; its phone, when set, is the number
		// treated as already verified.
		User u = SyroniaManager.getInstance().getHelper().getRunTimeUserDao().queryForAll().get(0);
		if (u.phone() != null && !u.phone().equalsIgnoreCase("None") && !u.phone().equals("")){
			mUserDbPhone = u.phone();
		}
		TextChangeWatcher tcw = new TextChangeWatcher();
		// The watchers are attached after the prefill above, so the initial phone and code are not
		// reshaped by them.
		mCodeEditor.addTextChangedListener(tcw);
		PhoneInputListener phoneWatcher = new PhoneInputListener();
		mPhoneEditor.addTextChangedListener(phoneWatcher);
		// Seeds the pre-edit snapshot and sets both buttons for the prefilled text before any
		// typing.
		mPhoneString = mPhoneEditor.getText().toString();
		checkSubmitEnabled();
		
		mPhoneEditor.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// Index 4 is the first digit cell, right after "+7 (".
				if (hasFocus){
					((EditText)v).setSelection(4);
				}
			}
		});
		return v;
	}
	
	/**
	 * While any '*' is left the number is incomplete, and the get-code button shows the disabled
	 * input-number label. A complete number equal to mUserDbPhone gets the disabled verified
	 * label, and any other number gets the enabled get-code label. The verify button is checked
	 * last because it copies the get-code button's state.
	 */
	private void checkSubmitEnabled() {
		String s = mPhoneEditor.getText().toString();
		if (s.contains("*")){
			setGetCodeButtonEnabled(R.string.inputPhoneNumber);
		}else{
			setGetCodeButtonEnabled(checkIfVerified(s));
		}
		checkSendCodeEnabled();
	}
	
	/**
	 * Verifying is possible only when a code is typed and get-code is enabled, so an incomplete or
	 * already-verified number blocks it too.
	 */
	private void checkSendCodeEnabled(){
		if (mCodeEditor.getText().length() > 0){
			mVeriButton.setEnabled(mGetCodeButton.isEnabled());
		}else{
			mVeriButton.setEnabled(false);
		}
	}
	
	/**
	 * Exact, case-sensitive comparison; when mUserDbPhone is null, equals returns false and the
	 * get-code label is chosen.
	 */
	private int checkIfVerified(String s){
		return s.equals(mUserDbPhone) ? R.string.verified : R.string.getCode;
	}
	
	@SuppressWarnings("unchecked")
	public void onVerify(View v){
		String source = mPhoneEditor.getText().toString();
		if ((source.charAt(0) == '+') && (source.charAt(1) == '7') && (source.charAt(2) == ' ') && (source.charAt(3) == '(') &&
				(source.charAt(7) == ')') && (source.charAt(8) == ' ') && (source.charAt(12) == '-')){
			StringBuilder sb = new StringBuilder();
			sb.append(source.subSequence(4, 7)).append(source.subSequence(9, 12)).append(source.subSequence(13, 17));
			if (TextUtils.isDigitsOnly(sb.toString())){
				((BaseActivity)getActivity()).execute(new PhoneVerify(source, null));
			}else{
				Toast.makeText(getActivity(),getString(R.string.inputPhoneNumber), Toast.LENGTH_SHORT).show();
			}
		}
	}
	
	private void setGetCodeButtonEnabled(int textResource) {
		// The label resource decides the state: only the verified and input-number labels disable
		// the button.
		if ((textResource != R.string.verified) && (textResource != R.string.inputPhoneNumber)) {
			mGetCodeButton.setEnabled(true);
		}else{
			mGetCodeButton.setEnabled(false);
		}
		mGetCodeButton.setText(textResource);
	}
	
	/**
	 * Re-evaluates the verify button on every change to the code editor.
	 */
	private class TextChangeWatcher implements TextWatcher{

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			checkSendCodeEnabled();
		}
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {	
		}
		@Override
		public void afterTextChanged(Editable s) {
		}
	}
	
	/**
	 * Keeps the text at 17 chars, with typed chars overwriting cells rather than inserting. Its
	 * own edits re-enter the watcher, and each nested call updates mPhoneString and mChangeStart.
	 */
	private class PhoneInputListener implements TextWatcher{
		
		private final CharSequence ASTERISK = "*";
		private final CharSequence CLOSING_BRACKET = ")";
		private final CharSequence OPENING_BRACKET = "(";
		private final CharSequence PLUS = "+";
		private final CharSequence SEVEN = "7";
		private final CharSequence SPACE = " ";
		private final CharSequence DASH = "-";
		
		/**
		 * Start index of the latest change reported by onTextChanged, including changes made by
		 * this watcher itself.
		 */
		int mChangeStart = 0;
		/**
		 * Char of the latest single-char insertion. After a deletion is patched with '*', the
		 * nested call leaves this at '*', which tells the 17-length branch to place the cursor.
		 */
		char lastSymbol = '1';
		
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			mChangeStart = start;
			if (count == 1){
				lastSymbol = s.charAt(start);
			}
		}
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {		
			mPhoneString = s.toString();
		}
		@Override
		public void afterTextChanged(Editable text) {
			// One char was deleted, so the old char at mChangeStart is put back. Separators and the '7' at
			// index 1 return as they were, and a digit becomes '*'.
			if (text.length() == 16){
				if (mPhoneString.charAt(mChangeStart) == '*'){
					text.insert(mChangeStart, ASTERISK);
				} else if(mPhoneString.charAt(mChangeStart) == '('){
					text.insert(mChangeStart, OPENING_BRACKET);
				} else if(mPhoneString.charAt(mChangeStart) == ')'){
					text.insert(mChangeStart, CLOSING_BRACKET);
				} else if(mPhoneString.charAt(mChangeStart) == ' '){
					text.insert(mChangeStart, SPACE);
				} else if(mPhoneString.charAt(mChangeStart) == '+'){
					text.insert(mChangeStart, PLUS);
				} else if(mPhoneString.charAt(mChangeStart) == '7' && mChangeStart == 1){
					text.insert(mChangeStart, SEVEN);
				} else if(mPhoneString.charAt(mChangeStart) == '-'){
					text.insert(mChangeStart, DASH);
				} else{
					// Example: backspacing over '1' in "+7 (912) ..." deletes index 5; the old
					// char there is a digit, so '*' is put back and the text reads "+7 (9*2) ...".
					text.insert(mChangeStart, ASTERISK);
				}
			} else if (text.length() == 18){
				StringBuilder sb = new StringBuilder(mPhoneString);
				switch (mChangeStart){
					// A char typed inside the "+7 (" prefix goes into index 4 of the old text, and
					// the whole text is replaced. For example, '9' typed at index 2 of the
					// template gives "+7 (9**) ***-****".
					case 0:
					case 1:
					case 2:
					case 3:
						sb.replace(4, 5, String.valueOf(text.charAt(mChangeStart)));
						mPhoneEditor.setSelection(6);
						text.replace(0, 18, sb.toString());
						break;
					// A char typed into the last cell of a digit group drops the old char after
					// it, and the cursor jumps past the separators. Example: '2' typed at 6 in "+7
					// (91*) ..." gives "+7 (912*) ...", and dropping index 7 leaves "+7 (912)
					// ...".
					case 6:
						text.delete(mChangeStart+1, mChangeStart+2);
						mPhoneEditor.setSelection(9);
						break;
					case 11:
						mPhoneEditor.setSelection(14);
						text.delete(mChangeStart+1, mChangeStart+2);
						break;
					// A char typed after the last cell removes the old last cell, so the new char
					// ends up at index 16.
					case 17:
						text.delete(mChangeStart-1, mChangeStart);
						break;
					// A char typed on ") " is written into index 9, the first cell of the second
					// group.
					case 7:
					case 8:
						sb.replace(9, 10, String.valueOf(text.charAt(mChangeStart)));
						mPhoneEditor.setSelection(11);
						text.replace(0, 18, sb.toString());
						break;
					// A char typed on the dash is written into index 13, the first cell of the
					// last group.
					case 12:
						sb.replace(13, 14, String.valueOf(text.charAt(mChangeStart)));
						mPhoneEditor.setSelection(15);
						text.replace(0, 18, sb.toString());
						break;
					// In any other digit cell, the next char (that cell's old occupant) is
					// dropped, so the typed char replaces it in place.
					default:
						text.delete(mChangeStart+1, mChangeStart+2);
						break;
				}
			} else if (text.length() == 17){
				// After a restored '*', the cursor stays on that cell so the next backspace moves
				// further left. At 9 and 13, the first cells after a separator, the cursor moves
				// before the separator so the next backspace lands on a digit.
				if (lastSymbol == '*'){
					switch(mChangeStart){
					case 9: mPhoneEditor.setSelection(7);
						break;
					case 13: mPhoneEditor.setSelection(12);
						break;
					default: 
						mPhoneEditor.setSelection(mChangeStart);
					}	
					checkSubmitEnabled();
				}else if ((text.charAt(0) == '+') && (text.charAt(1) == '7') && (text.charAt(2) == ' ') && (text.charAt(3) == '(') &&
						(text.charAt(7) == ')') && (text.charAt(8) == ' ') && (text.charAt(12) == '-')){
					checkSubmitEnabled();
				}else{
					text.replace(0, text.length(), TEMPLATE);
				}
			} else if (text.length() > 18 || text.length() < 16) {
				text.replace(0, text.length(), TEMPLATE);
			}
		}
	}
	
	public static PhoneVerifyDialogFragment showDialog(FragmentActivity fa)
	{
		return showDialog(fa, null, null);
	}
	
	/**
	 * Any dialog already under TAG is removed and the new one added in the same transaction.
	 * commitAllowingStateLoss lets this run after the activity has saved its state, and
	 * executePendingTransactions makes the fragment attached by the time it is returned.
	 */
	public static PhoneVerifyDialogFragment showDialog(FragmentActivity fa, String phone, String code){
		FragmentTransaction ft = fa.getSupportFragmentManager().beginTransaction();
		
		Fragment prev = fa.getSupportFragmentManager().findFragmentByTag(TAG);
		if (prev != null) {
			ft.remove(prev);
		}
		PhoneVerifyDialogFragment newFragment = PhoneVerifyDialogFragment.newInstance(phone, code);
		ft.add(newFragment, TAG);
		ft.commitAllowingStateLoss();
		fa.getSupportFragmentManager().executePendingTransactions();
		return newFragment;
	}
	
	/**
	 * A null phone or code is stored as is and skipped by the checks in onCreateView.
	 */
	private static PhoneVerifyDialogFragment newInstance(String phone, String code) {
		PhoneVerifyDialogFragment fragment = new PhoneVerifyDialogFragment();

		Bundle args = new Bundle();
		args.putString(PHONE, phone);
		args.putString(CODE, code);
		fragment.setArguments(args);

		return fragment;
	}
}
