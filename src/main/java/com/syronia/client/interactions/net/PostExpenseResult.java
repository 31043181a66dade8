/*
 * Carries a PostExpense outcome to a result handler through accept. error and the login flag
 * describe the request, success tells whether the server accepted it, and statisticsError marks a
 * failed statistics refresh.
 */
package com.syronia.client.interactions.net;

import com.syronia.client.ISyroniaInteractionResult;
import com.syronia.client.ISyroniaInteractionResultHandler;

public class PostExpenseResult implements ISyroniaInteractionResult {

    public final boolean isAuthorizationRequired;
    public final boolean success;
    public final String error;
    public final String statisticsError;
    public PostExpenseResult(boolean auth, String er, boolean success, String statisticsError) {
        error = er;
        isAuthorizationRequired = auth;
        this.success = success;
        this.statisticsError = statisticsError;
    }

    @Override
    public void accept(ISyroniaInteractionResultHandler handler) {
        handler.handle(this);
    }
}
