/*
 * Passes a kasko quote outcome to a result handler through accept: the offer list, per-field error
 * messages, a general error and the login flag. The constructor casts the given list to ArrayList,
 * so callers must pass an ArrayList or null.
 */
package com.syronia.client.interactions.net;

import com.syronia.client.ISyroniaInteractionResult;
import com.syronia.client.ISyroniaInteractionResultHandler;
import com.syronia.client.db.objects.InsuranceCompany;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class PostKaskoCalculationResult implements ISyroniaInteractionResult {
    public final boolean isAuthorizationRequired;
    public final String error;
    public final Map<String, List<String>> dataErrors;
    public final ArrayList<InsuranceCompany> companies;

    public PostKaskoCalculationResult(String error, boolean auth, List<InsuranceCompany> companies, Map<String, List<String>> dataErrors) {
        this.error = error;
        isAuthorizationRequired = auth;
        this.companies = (ArrayList<InsuranceCompany>) companies;
        this.dataErrors = dataErrors;
    }

    @Override
    public void accept(ISyroniaInteractionResultHandler handler) {
        handler.handle(this);
    }
}
