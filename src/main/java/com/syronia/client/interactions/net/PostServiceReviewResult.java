/*
 * Holds the outcome of PostServiceReview. dbUpdated is also true after a server-reported failure,
 * since no refresh was attempted then. accept passes itself to the handler's handle overload.
 */
package com.syronia.client.interactions.net;

import com.syronia.client.ISyroniaInteractionResult;
import com.syronia.client.ISyroniaInteractionResultHandler;

import java.util.Map;

public class PostServiceReviewResult implements ISyroniaInteractionResult {
    public final boolean success, dbUpdated;
    public final String error;
    public final Map<String,String> errorMessageMap;
    public PostServiceReviewResult(boolean s, String e, Map<String, String> m, boolean d) {
        success = s;
        error = e;
        errorMessageMap = m;
        dbUpdated = d;
    }

    @Override
    public void accept(ISyroniaInteractionResultHandler handler) {
        handler.handle(this);
    }



}
