/*
 * Carries the versions map, the auth flag and the error message from GetVersions, and the map is
 * null whenever either failure field is set. Through ISyroniaAuthCheck, callers can test for
 * required authentication without knowing the concrete result type.
 */
package com.syronia.client.interactions.net;

import com.syronia.client.ISyroniaInteractionResult;
import com.syronia.client.ISyroniaInteractionResultHandler;

import java.util.Map;

public class GetVersionsResult implements ISyroniaInteractionResult, ISyroniaAuthCheck
{
	private Map<String, String> mVersions;
	private final boolean mAuthReq;
	private final String mErrMsg;

	public GetVersionsResult(Map<String, String> versions, boolean auth, String errMsg)
	{
		mVersions = versions;
		mAuthReq = auth;
		mErrMsg = errMsg;
	}
	
	public Map<String, String> getMap()
	{
		return mVersions;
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
