package com.syronia.client.interactions.net;

import com.syronia.client.ISyroniaInteractionResult;
import com.syronia.client.ISyroniaInteractionResultHandler;

/**
 * Outcome of PostCity. error is null unless an SyroniaException or the missing-user case set
 * it.
 */
public class PostCityResult implements ISyroniaInteractionResult {
    public final boolean isAuthorisationRequired;
    public final String error;

    public PostCityResult(boolean req, String er) {
        isAuthorisationRequired = req;
        error = er;
    }

    @Override
    public void accept(ISyroniaInteractionResultHandler handler) {
        handler.handle(this);
    }
}
