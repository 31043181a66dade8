/*
 * Result of GetModels: a map from model name to id, null when the request failed, plus an
 * authentication flag and an error message. Unlike the map in GetMakesResult, this one is not
 * wrapped as unmodifiable.
 */
package com.syronia.client.interactions.net;

import com.syronia.client.ISyroniaInteractionResult;
import com.syronia.client.ISyroniaInteractionResultHandler;

import java.util.Map;

public class GetModelsResult implements ISyroniaInteractionResult, 
	ISyroniaAuthCheck {

	private Map<String, String> mModels;
	private final boolean mAuthReq;
	private final String mErrMsg;

	public GetModelsResult(Map<String, String> model, boolean authReq,
			String errMsg) {
		mModels = model;
		mAuthReq = authReq;
		mErrMsg = errMsg;
	}

	public Map<String, String> getMap() {
		return mModels;
	}

	@Override
	public void accept(ISyroniaInteractionResultHandler handler) {
		handler.handle(this);
	}

	@Override
	public boolean isAuthorizationRequired() {
		return mAuthReq;
	}

	public String getErrorMessage() {
		return mErrMsg;
	}

}
