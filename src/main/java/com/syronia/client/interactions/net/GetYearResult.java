/*
 * Holds the year strings from GetYearList together with its auth flag and error message. getList
 * returns the list itself, which is null after a failure and may be empty after a success.
 */
package com.syronia.client.interactions.net;

import com.syronia.client.ISyroniaInteractionResult;
import com.syronia.client.ISyroniaInteractionResultHandler;

import java.util.List;

public class GetYearResult implements ISyroniaInteractionResult, ISyroniaAuthCheck
{
	private final List<String> years;
	private final boolean mAuthReq;
	private final String mErrMsg;

	public GetYearResult(List<String> list, boolean auth, String errMsg)
	{
		years = list;
		mAuthReq = auth;
		mErrMsg = errMsg;
	}
	
	public List<String> getList()
	{
		return years;
	}

	@Override
	public void accept(ISyroniaInteractionResultHandler handler)
	{
		handler.handle(this);
	}

	public boolean isAuthorizationRequired()
	{
		return mAuthReq;
	}

	public String getErrorMessage()
	{
		return mErrMsg;
	}
}
