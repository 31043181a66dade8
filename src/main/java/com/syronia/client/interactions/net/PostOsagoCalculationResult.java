/*
 * Holds the result of an OSAGO calculation in public final fields: error text, the authorization
 * flag, the price sum with its currency, and field errors mapped to message lists. accept passes
 * itself to the handler's handle overload. sum is 0 and currency null when the call failed before
 * the price was read.
 */
package com.syronia.client.interactions.net;

import com.syronia.client.ISyroniaInteractionResult;
import com.syronia.client.ISyroniaInteractionResultHandler;

import java.util.List;
import java.util.Map;

public class PostOsagoCalculationResult implements ISyroniaInteractionResult {
    public final String error;
    public final boolean isAuthorizationRequired;
    public final int sum;
    public final String currency;
    public final Map<String,List<String>> dataErrors;

    public PostOsagoCalculationResult(String e, boolean ar, int s, String c, Map<String,List<String>> de) {
        error = e;
        isAuthorizationRequired = ar;
        sum = s;
        dataErrors = de;
        currency = c;
    }

    @Override
    public void accept(ISyroniaInteractionResultHandler handler) {
        handler.handle(this);
    }

}
