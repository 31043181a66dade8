/*
 * Asks the API for an anonymous session and packs the reply into an AuthorizationResult. A JSON
 * reply whose success flag is true supplies the session id. JSON parse failures and
 * SyroniaException from the call both give a result with a null id and the exception message as
 * its error.
 */
package com.syronia.client.interactions.net;

import com.syronia.client.SyroniaManager;
import com.syronia.client.ISyroniaInteraction;
import com.syronia.client.ISyroniaInteractionResult;
import com.syronia.client.exceptions.SyroniaException;
import com.syronia.client.exceptions.SyroniaSessionExpiredException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * @see AuthorizationResult
 *
 */
public class AnonymousLogin extends BaseNetInteraction implements ISyroniaInteraction{

	@Override
	public ISyroniaInteractionResult run(	SyroniaManager manager) 
															throws SyroniaSessionExpiredException {
		AuthorizationResult s;
		try {
			String jString = manager.getAPI().StartAnonymousSession();
			try {
				JSONObject j = new JSONObject(jString);
				String sessionid = null;
				// optBoolean gives false when the flag is missing, so such a reply yields a result
				// with neither a session id nor an error.
				if (j.optBoolean("success")) {
					sessionid = j.getString("sessionid");
				}
				s = new AuthorizationResult(sessionid, null);
			} catch (JSONException e) {
				e.printStackTrace();
				// Rethrown as SyroniaException so the outer catch turns a parse failure into an
				// error result, like any API failure.
				throw new SyroniaException("Unable to parse JSON", e);
			}
		} catch (SyroniaException e1) {
			s = new AuthorizationResult(null, e1.getMessage());
		}
		return s;
	}

	@Override
	public boolean isInterruptable() {
		return false;
	}

}
