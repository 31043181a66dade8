/*
 * Requests the versions available for one model and year, and turns the reply into a map with
 * GetMakes.getJMap. An authentication failure sets only the auth flag, and any other
 * SyroniaException sets only the error message. In both cases the map stays null, and everything
 * is returned as a GetVersionsResult.
 */
package com.syronia.client.interactions.net;

import com.syronia.client.SyroniaManager;
import com.syronia.client.ISyroniaInteraction;
import com.syronia.client.ISyroniaInteractionResult;
import com.syronia.client.exceptions.SyroniaAuthenticationRequiredException;
import com.syronia.client.exceptions.SyroniaException;
import com.syronia.client.exceptions.SyroniaSessionExpiredException;

import java.util.Map;

public class GetVersions  extends BaseNetInteraction implements ISyroniaInteraction
{
	private final String mModelId;
	private final String mYear;

	/**
	 * Both values are stored unchanged and passed to the API call as strings, along with the
	 * session id.
	 */
	public GetVersions(String modelId, String year)
	{
		mModelId = modelId;
		mYear = year;
	}

	@Override
	public ISyroniaInteractionResult run(SyroniaManager mgr) throws SyroniaSessionExpiredException
	{
		Map<String, String> list = null;
		boolean verAuthRequired = false;
		String verErrMsg = null;
		try
		{
			String jString = mgr.getAPI().getVersions(mModelId, mYear, getSessionId());
			list = GetMakes.getJMap(jString);
		} catch (SyroniaAuthenticationRequiredException e)
		{
			verAuthRequired = true;
		} catch (SyroniaException e)
		{
			verErrMsg = e.getLocalizedMessage();
		}
		
		return new GetVersionsResult(list, verAuthRequired, verErrMsg);
	}

	@Override
	public boolean isInterruptable()
	{
		return true;
	}
}
