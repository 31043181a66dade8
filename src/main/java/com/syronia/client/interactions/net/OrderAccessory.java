/*
 * Sends an accessory order for one offer and reports whether the server accepted it. On a refusal,
 * the "errors" object is mapped to per-field messages using the Errors constants. API and parse
 * failures end up as an error string and authentication failures as a flag, all returned in an
 * OrderAccessoryResult.
 */
package com.syronia.client.interactions.net;

import com.syronia.client.SyroniaManager;
import com.syronia.client.ISyroniaInteraction;
import com.syronia.client.ISyroniaInteractionResult;
import com.syronia.client.R;
import com.syronia.client.exceptions.SyroniaAuthenticationRequiredException;
import com.syronia.client.exceptions.SyroniaException;
import com.syronia.client.exceptions.SyroniaSessionExpiredException;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class OrderAccessory extends BaseNetInteraction implements ISyroniaInteraction
{
	private final long offerId;
	private final int quantity;
	private final String clientName;
	private final String comment;
	private final String phoneNumber;

	/**
	 * Each constant pairs its name with the string resource for one order field. The whole set is
	 * handed to optSyroniaHttpPostErrors to build inputErrors.
	 */
	public enum Errors implements IResourceContainer
	{
		client_name(R.string.user_name), quantity(R.string.quantity), client_phone_number(R.string.phone_number);

		public final int resource;

		Errors(int res)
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
	 * The arguments are the offer id, quantity, client name, comment and phone number, in the same
	 * order the API call takes them.
	 */
	public OrderAccessory(long oId, int q, String cn, String c, String p)
	{
		offerId = oId;
		quantity = q;
		clientName = cn;
		comment = c;
		phoneNumber = p;
	}

	@Override
	public ISyroniaInteractionResult run(SyroniaManager mgr) throws SyroniaSessionExpiredException
	{
		boolean success = false;
		boolean authReq = false;
		Map<String, String> inputErrors = null;
		String error = null;
		try
		{
			String jString = mgr.getAPI().orderAccessory(offerId, quantity, clientName, comment, phoneNumber, getSessionId());
			// Parse the response JSON
			try
			{
				JSONObject o = new JSONObject(jString);
				 success = o.optBoolean("success");
				// inputErrors is built only when success is false, so it stays null after a
				// success or an exception.
				if(!success)
					inputErrors = optSyroniaHttpPostErrors(o.optJSONObject("errors"), Errors.values());
			}
			catch (JSONException e)
			{
				e.printStackTrace();
				throw new SyroniaException("Unable to parse JSON", e);
			}
		}
		catch (SyroniaAuthenticationRequiredException e)
		{
			authReq = true;
		} catch (SyroniaException e)
		{
			error = e.getLocalizedMessage();
		}
		return new OrderAccessoryResult(authReq, success, error, inputErrors);
	}

	@Override
	public boolean isInterruptable()
	{
		return false;
	}
}
