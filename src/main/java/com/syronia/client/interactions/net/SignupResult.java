/*
 * Immutable sign-up outcome: an error text, null when parsing succeeded, the success flag, and
 * per-field input errors, which SignUp fills only for a failed JSON reply. accept dispatches to
 * the handler's matching overload.
 */
package com.syronia.client.interactions.net;

import com.syronia.client.ISyroniaInteractionResult;
import com.syronia.client.ISyroniaInteractionResultHandler;

import java.util.Map;

public class SignupResult implements ISyroniaInteractionResult {
    public final String error;
    public final boolean success;
    public final Map<String, String> inputErrors;

    public SignupResult(String e, boolean s, Map<String, String> iErr) {
        error = e;
        success = s;
        inputErrors = iErr;

    }

    @Override
    public void accept(ISyroniaInteractionResultHandler vhr) {
        vhr.handle(this);
    }

}
