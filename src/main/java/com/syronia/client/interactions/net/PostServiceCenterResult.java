/*
 * Holds the outcome of PostServiceCenter. error is set only when the request or its parsing
 * failed, and errorMessageMap only when the server reported a failure. accept passes itself to the
 * handler's handle overload.
 */
package com.syronia.client.interactions.net;

import com.syronia.client.ISyroniaInteractionResult;
import com.syronia.client.ISyroniaInteractionResultHandler;

import java.util.Map;

public class PostServiceCenterResult implements ISyroniaInteractionResult {
    public final boolean success;
    public final String error;
    public final Map<String,String> errorMessageMap;
    public PostServiceCenterResult(boolean s, String e, Map<String, String> m) {
        success = s;
        error = e;
        errorMessageMap = m;
    }

    @Override
    public void accept(ISyroniaInteractionResultHandler handler) {
        handler.handle(this);
    }



}
