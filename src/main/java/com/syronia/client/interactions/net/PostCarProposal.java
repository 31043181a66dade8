/*
 * Submits a proposal for a car version, described by make, model, year, engine, body style, extra
 * text and email, and reports the server's answer. When the reply's success flag is false, the
 * "errors" object is mapped to field messages through the Params constants. Any SyroniaException
 * that reaches the handler, including a wrapped JSON parse failure, becomes the error string.
 */
package com.syronia.client.interactions.net;

import com.syronia.client.SyroniaManager;
import com.syronia.client.ISyroniaInteraction;
import com.syronia.client.ISyroniaInteractionResult;
import com.syronia.client.R;
import com.syronia.client.exceptions.SyroniaException;
import com.syronia.client.exceptions.SyroniaSessionExpiredException;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PostCarProposal extends BaseNetInteraction implements ISyroniaInteraction
{
	private final String mMake;
	private final String mModel;
	private final String mYear;
	private final String mEngineType;
	private final String mEngineVolume;
	private final String mBodyStyle;
	private final String mExtra;
	private final String mEmail;

	/**
	 * Each constant carries the string resource for one proposal field. The full set is passed to
	 * optSyroniaHttpPostErrors.
	 */
	public enum Params implements IResourceContainer
	{
		make(R.string.makeStar), model(R.string.modelStar), year(R.string.production_year), engine_type(R.string.engine), engine_volume(R.string.engineVolume), body_style(R.string.bodyType), extra_info(R.string.otherInfoColon), email(R.string.emailColon);

		public final int resource;

		Params(int res)
		{
			this.resource = res;
		}

		@Override
		public int getStringResource()
		{
			return resource;
		}
	}

	/**
	 * The values are stored in the order postCarVersion takes them, and the session id follows
	 * them in that call.
	 */
	public PostCarProposal(String make, String model, String year, String engType, String engVol, String body, String other, String email)
	{
		mMake = make;
		mModel = model;
		mYear = year;
		mEngineType = engType;
		mEngineVolume = engVol;
		mBodyStyle = body;
		mExtra = other;
		mEmail = email;

	}

	@Override
	public ISyroniaInteractionResult run(SyroniaManager mgr) throws SyroniaSessionExpiredException
	{
		boolean success = false;
		Map<String, String> inputErrors = null;
		String error = null;
		try
		{
			String jString = mgr.getAPI().postCarVersion(mMake, mModel, mYear, mEngineType, mEngineVolume, mBodyStyle, mExtra, mEmail, getSessionId());
			// Parse the response JSON

			try
			{
				JSONObject o = new JSONObject(jString);
				 success = o.optBoolean("success");
				// inputErrors is left null on success, so callers only read it when success is
				// false.
				if(!success)
					inputErrors = optSyroniaHttpPostErrors(o.optJSONObject("errors"), Params.values());
			}
			catch (JSONException e)
			{
				throw new SyroniaException("Unable to parse JSON", e);
			}
		} catch (SyroniaException ex)
		{
			error = ex.getMessage();
		}
		
		// The outcome is packed into a PostServiceCenterResult, with success, error and
		// inputErrors in that order.
		return new PostServiceCenterResult(success, error, inputErrors);
	}

	@Override
	public boolean isInterruptable()
	{
		return true;
	}
}
