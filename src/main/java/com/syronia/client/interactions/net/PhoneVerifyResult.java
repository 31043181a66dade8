/*
 * Outcome of PhoneVerify. isCodeSent and isCodeCorrect stay false whenever the call or parse
 * failed, so check error and isAuthenticationRequired first. phone is the number that was
 * submitted, which tells the handler which number the flags refer to.
 */
package com.syronia.client.interactions.net;

import com.syronia.client.ISyroniaInteractionResult;
import com.syronia.client.ISyroniaInteractionResultHandler;

public class PhoneVerifyResult implements ISyroniaInteractionResult
{

	public final boolean isAuthenticationRequired;
	public final String error;
	public final boolean isCodeSent;
	public final String verifyError;
	public final boolean isCodeCorrect;
	public final String phone;

	/**
	 * verifyError comes before error here, the reverse of the field order. Swapping them
	 * positionally still compiles.
	 */
	public PhoneVerifyResult(boolean isAuthenticationRequired, String verifyError, String error, boolean isCodeSent, boolean isCodeCorrect, String phone)
	{
		this.isAuthenticationRequired = isAuthenticationRequired;
		this.error = error;
		this.isCodeSent = isCodeSent;
		this.verifyError = verifyError;
		this.isCodeCorrect = isCodeCorrect;
		this.phone = phone;
	}

	@Override
	public void accept(ISyroniaInteractionResultHandler handler)
	{
		handler.handle(this);
	}
}
