/*
 * Submits the old password and the new one with its repetition through the API, and returns a
 * ChangePasswordResult. For a failed reply, optSyroniaHttpPostErrors turns the errors object into
 * messages keyed by label resource id for fields named in Passwords, or by raw field name
 * otherwise. Parse failures are rethrown as SyroniaException so that they become the error text,
 * like API failures.
 */
package com.syronia.client.interactions.net;

import com.syronia.client.SyroniaManager;
import com.syronia.client.ISyroniaInteraction;
import com.syronia.client.ISyroniaInteractionResult;
import com.syronia.client.R;
import com.syronia.client.exceptions.SyroniaAuthenticationRequiredException;
import com.syronia.client.exceptions.SyroniaException;
import com.syronia.client.exceptions.SyroniaSessionExpiredException;

import java.util.Collections;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ChangePassword extends BaseNetInteraction implements ISyroniaInteraction {

	private final String mOldPw, mNewPw, mNewPw2;

	public ChangePassword(	String oldPassword, 
											String newPassword,
											String newPassword2) {
		mOldPw = oldPassword;
		mNewPw = newPassword;
		mNewPw2 = newPassword2;
	}

	@Override
	public ISyroniaInteractionResult run(SyroniaManager manager)
															throws SyroniaSessionExpiredException {
		String error = null;
		Map<String, String> m = null;
		boolean success = false;
		boolean auth = false;

		try {
			String jString = manager.getAPI().changePassword(mOldPw, mNewPw, mNewPw2, getSessionId());
			JSONObject o;
			try
			{
				o = new JSONObject(jString);
				success = o.optBoolean("success");
				// getJSONObject throws when a failed reply has no errors object, and that ends as
				// the parse error message.
				if(!success)
					m = optSyroniaHttpPostErrors(o.getJSONObject("errors"), Passwords.values());
			} catch (JSONException e) {
				e.printStackTrace();
				// Rethrown as SyroniaException so the catch below turns it into an error string
				// rather than letting it escape.
				throw new SyroniaException("Unable to parse JSON", e);
			}
		} catch (SyroniaAuthenticationRequiredException e) {
			auth = true;
		} catch (SyroniaException e) {
			error = e.getLocalizedMessage();
		}

		// m is already unmodifiable when set; it stays null on success or when the reply did not
		// parse.
		return new ChangePasswordResult(auth, success, error, m == null ? null : Collections.unmodifiableMap(m));
	}

	@Override
	public boolean isInterruptable() {
		return false;
	}

	/**
	 * Each constant's name() serves as the JSON key looked up in the errors object, so the names
	 * must match the server's field keys exactly.
	 */
	public static enum Passwords implements IResourceContainer{
		old_password(R.string.oldPassword),
		new_password1(R.string.newPassword),
		new_password2(R.string.newPasswordAgain),
		__all__(R.string.incorrectColon);

		public final int resource;

		private Passwords(int res) {
			resource = res;
		}

		@Override
		public int getStringResource() {
			return resource;
		}

	}

}
