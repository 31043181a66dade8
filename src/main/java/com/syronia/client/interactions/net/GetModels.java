/*
 * Fetches the models of one make and parses them with GetMakes.getJMap into a map from model name
 * to id. A parse failure arrives as a SyroniaException, so it ends up as the error message, while
 * an authentication failure sets the flag; both return a null map.
 */
package com.syronia.client.interactions.net;

import com.syronia.client.SyroniaManager;
import com.syronia.client.ISyroniaInteraction;
import com.syronia.client.ISyroniaInteractionResult;
import com.syronia.client.exceptions.SyroniaAuthenticationRequiredException;
import com.syronia.client.exceptions.SyroniaException;
import com.syronia.client.exceptions.SyroniaSessionExpiredException;

import java.util.Map;

public class GetModels extends BaseNetInteraction implements
		ISyroniaInteraction {
	private final String mMakeId;

	public GetModels(String makeId) {
		mMakeId = makeId;
	}

	@Override
	public ISyroniaInteractionResult run(SyroniaManager mgr)
			throws SyroniaSessionExpiredException {
		String err = null;
		boolean req = false;
		try {
			Map<String, String> models = GetMakes.getJMap(mgr.getAPI()
					.getModels(mMakeId, getSessionId()));
			return new GetModelsResult(models, req, err);
		} catch (SyroniaAuthenticationRequiredException e) {
			req = true;
		} catch (SyroniaException e) {
			err = e.getLocalizedMessage();
		}
		return new GetModelsResult(null, req, err);

	}

	@Override
	public boolean isInterruptable() {
		return false;
	}

}
