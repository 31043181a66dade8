/*
 * Runs an accessory search for one car model on the API and returns the parsed accessories, or the
 * failure, in a GetAccessoriesResult. The constructor copies the caller's parameters. run removes
 * the paging, phrase and ordering keys from that copy, adds the model id, sends the search with
 * the session id and parses the JSON reply.
 */
package com.syronia.client.interactions.net;

import com.syronia.client.SyroniaManager;
import com.syronia.client.ISyroniaInteraction;
import com.syronia.client.ISyroniaInteractionResult;
import com.syronia.client.db.objects.Accessory;
import com.syronia.client.exceptions.SyroniaAuthenticationRequiredException;
import com.syronia.client.exceptions.SyroniaException;
import com.syronia.client.exceptions.SyroniaSessionExpiredException;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;

public class GetAccessories extends BaseNetInteraction
		implements ISyroniaInteraction {
	
	private final long mModelId;
	private final Map<String, String> mParams;

	public GetAccessories(Map<String, String> params, final long modelId) {
		// Copying leaves the caller's map untouched when run removes and adds keys below.
		mParams = new HashMap<String, String>(params);
		mModelId = modelId;
	}

	@Override
	public ISyroniaInteractionResult run(SyroniaManager manager)
			throws SyroniaSessionExpiredException {
		boolean isAuthenticationRequired = false;
		String error = null;
		Accessory[] accessories = null;
		
		try {
			// Dropping these keys means that only the remaining parameters and the model filter
			// the search, whatever the caller passed.
			mParams.remove("phrase");
			mParams.remove("offset");
			mParams.remove("limit");
			mParams.remove("order_by");
			
			// For example, model id 42 puts "model" -> "42", which overwrites any model key the
			// caller supplied.
			mParams.put("model", Long.toString(mModelId));
			String rawJSON = manager.getAPI().searchAccessories(mParams, getSessionId());
			accessories = Accessory.getFromJsonString(rawJSON);
			
		} catch (JSONException e) {
			// Every failure leaves accessories null. An authentication failure sets only the flag,
			// and the other failures set only the error text.
			error = SyroniaException.getError(e);
		} catch (SyroniaAuthenticationRequiredException e) {
			isAuthenticationRequired = true;
		} catch (SyroniaException e) {
			error = e.getLocalizedMessage();
		}
		
		return new GetAccessoriesResult(isAuthenticationRequired, error,
				accessories);
	}

	@Override
	public boolean isInterruptable() {
		return true;
	}
}
