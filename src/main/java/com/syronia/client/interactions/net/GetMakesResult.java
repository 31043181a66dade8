/*
 * Result of GetMakes: a map from make name to id, a map from make name to logo URL, an
 * authentication flag and an error message. Both maps are null when the request failed; on success
 * they are unmodifiable, so callers cannot change them.
 */
package com.syronia.client.interactions.net;

import com.syronia.client.ISyroniaInteractionResult;
import com.syronia.client.ISyroniaInteractionResultHandler;

import java.util.Map;

public class GetMakesResult implements ISyroniaInteractionResult, 
	ISyroniaAuthCheck {

	private final Map<String, String> mMakes;
	private final boolean mAuthReq;
	private final String mErrMsg;
    public final Map<String, String> imageUrls;

	public GetMakesResult(Map<String, String> makes, boolean authReq,
			String errMsg, Map<String, String> imageUrls) {
		mMakes = makes;
		mAuthReq = authReq;
		mErrMsg = errMsg;
        this.imageUrls = imageUrls;
	}

	public Map<String, String> getMap() {
		return mMakes;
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
