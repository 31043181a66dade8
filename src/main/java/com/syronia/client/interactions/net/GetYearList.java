/*
 * Asks the API for the production years of one model and returns them as strings in a
 * GetYearResult. A JSON parse error and an API error both end up in the error message with a null
 * list. An authentication failure sets only the flag.
 */
package com.syronia.client.interactions.net;

import com.syronia.client.SyroniaManager;
import com.syronia.client.ISyroniaInteraction;
import com.syronia.client.ISyroniaInteractionResult;
import com.syronia.client.exceptions.SyroniaAuthenticationRequiredException;
import com.syronia.client.exceptions.SyroniaException;
import com.syronia.client.exceptions.SyroniaSessionExpiredException;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetYearList extends BaseNetInteraction implements ISyroniaInteraction
{
	private final String mModelId;

	public GetYearList(String modelId)
	{
		mModelId = modelId;
	}

	@Override
	public ISyroniaInteractionResult run(SyroniaManager mgr) throws SyroniaSessionExpiredException
	{
		List<String> list = null;
		String errMsg = null;
		boolean authReq = false;
		try
		{
			// The inner block only wraps the parsing, so a JSONException is turned into a message
			// here and never reaches the outer handlers.
			String jString = mgr.getAPI().getYears(mModelId, getSessionId());
			{
				try
				{
					JSONObject json = new JSONObject(jString);
					List<String> rList = new ArrayList<String>();
					// A missing "years" array yields an empty list, not null.
					JSONArray years = json.optJSONArray("years");
					if (years != null)
					{
						for (int i = 0; i < years.length(); i++)
						{
							// optInt gives 0 for entries it cannot read as a number, so those
							// entries and real zeros are both dropped. For example, [2012, "x", 0,
							// 2014] becomes ["2012", "2014"].
							int yearNumber = years.optInt(i);
							if (yearNumber != 0)
								rList.add(Integer.toString(yearNumber));
						}
					}
					list = rList;
				} catch (JSONException e)
				{
					errMsg = e.getLocalizedMessage();
				}
			}
		}catch(SyroniaAuthenticationRequiredException e)
		{
			authReq = true;
		}
		
		catch (SyroniaException e)
		{
			errMsg = e.getLocalizedMessage();
		}
		return new GetYearResult(list, authReq, errMsg);

	}

	@Override
	public boolean isInterruptable()
	{
		return false;
	}
}
