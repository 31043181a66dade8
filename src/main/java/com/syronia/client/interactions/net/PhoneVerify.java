/*
 * Sends a phone number with a verification code and reads whether a code was sent and whether it
 * was correct. Messages from the server go into verifyError, while call and parse failures go into
 * error, so the two can be told apart. The submitted number is echoed back in the
 * PhoneVerifyResult.
 */
package com.syronia.client.interactions.net;

import com.syronia.client.SyroniaManager;
import com.syronia.client.ISyroniaInteraction;
import com.syronia.client.ISyroniaInteractionResult;
import com.syronia.client.exceptions.SyroniaAuthenticationRequiredException;
import com.syronia.client.exceptions.SyroniaException;
import com.syronia.client.exceptions.SyroniaSessionExpiredException;

import org.json.JSONException;
import org.json.JSONObject;

public class PhoneVerify extends BaseNetInteraction implements ISyroniaInteraction
{

	private final String mNumber;
	private final String mCode;

	public PhoneVerify(String number, String code)
	{
		mNumber = number;
		mCode = code;
	}

	@Override
	public boolean isInterruptable()
	{
		return false;
	}

	@Override
	public ISyroniaInteractionResult run(SyroniaManager mgr) throws SyroniaSessionExpiredException
	{
		String err = null;
		boolean authReq = false;
		String veriError = null;
		boolean sent = false,correct = false;
		try
		{
			String jString = mgr.getAPI().phoneVerify(mNumber, mCode, getSessionId());
			// Parse the response JSON

			try
			{
				JSONObject o = new JSONObject(jString);
				// optString returns an empty string when the key is absent, so verifyError is
				// empty rather than null after a normal reply. It stays null only if parsing never
				// reached this line.
				veriError = o.optString("error_message");
				sent = o.optBoolean("code_sent");
				correct = o.optBoolean("code_correct");
			} catch (JSONException e)
			{
				e.printStackTrace();
				throw new SyroniaException("Unable to parse JSON", e);
			}
		} catch (SyroniaAuthenticationRequiredException authEx)
		{
			authReq = true;
		} catch (SyroniaException ex)
		{
			err = ex.getMessage();
		}
		
		return new PhoneVerifyResult(authReq, veriError, err, sent, correct, mNumber);
	}

}
