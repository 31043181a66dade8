/*
 * Registers an account from a login, two passwords and an invitation code through the manager's
 * API, and turns the JSON reply into a SignupResult. run sends the fields with the current session
 * id and passes the reply to parseString. A session-expired exception still carries reply data, so
 * that data is parsed the same way. Any other SyroniaException ends in a failed result that holds
 * only the exception's localized message.
 */
package com.syronia.client.interactions.net;

import com.syronia.client.SyroniaManager;
import com.syronia.client.ISyroniaInteraction;
import com.syronia.client.ISyroniaInteractionResult;
import com.syronia.client.R;
import com.syronia.client.exceptions.SyroniaException;
import com.syronia.client.exceptions.SyroniaSessionExpiredException;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SignUp extends BaseNetInteraction implements ISyroniaInteraction {

    private final String mLogin;
    private final String mPw1;
    private final String mPw2;
    private final String mInvitationCode;

    public SignUp(String iLogin, String iPw1, String iPw2, String iInvitationCode) {
        mLogin = iLogin;
        mPw1 = iPw1;
        mPw2 = iPw2;
        mInvitationCode = iInvitationCode;
    }

    /**
     * Each constant carries a string resource through getStringResource. The whole set is handed
     * to optSyroniaHttpPostErrors when the reply reports failure.
     */
    public enum Params implements IResourceContainer {

          email(R.string.emailColon)
        , password1(R.string.passwordColon)
        , password2(R.string.newPasswordAgain)
        , invitation_code(R.string.invitationCodeColon)
        , __all__(R.string.incorrectColon)
        ;

        public final int resource;

        Params(int iStringResourceId) {
            resource = iStringResourceId;
        }

        @Override
        public int getStringResource() {
            return resource;
        }
    }

    @Override
    public boolean isInterruptable() {
        return false;
    }

    /**
     * A reply without "success" counts as failure. Only on failure is the "errors" object mapped
     * per field using every Params constant. Text that is not valid JSON yields NETWORK_ERROR with
     * success false and a null error map.
     */
    private static SignupResult parseString(String s) {
        String e = null;
        boolean success = false;
        Map<String, String> errors = null;

        try {
            JSONObject json = new JSONObject(s);
            success = json.optBoolean("success");
            if (!success) {
                JSONObject err = json.optJSONObject("errors");
                // Params.values() gives all five keys, including __all__, so the lookup covers
                // each field label plus __all__.
                errors = optSyroniaHttpPostErrors(err, Params.values());
            }
        } catch (JSONException e1) {
            e = SyroniaException.NETWORK_ERROR;
        }

        return new SignupResult(e, success, errors);
    }

    @Override
    public ISyroniaInteractionResult run(final SyroniaManager am) throws SyroniaSessionExpiredException {
        SignupResult sr;
        try {
            sr = parseString(am.getAPI().signUp(mLogin, mPw1, mPw2, mInvitationCode, getSessionId()));
        } catch (SyroniaSessionExpiredException e) {
            // Reading the data from the exception means a reply that came back with an expired
            // session still yields field errors.
            sr = parseString(e.getData());
        } catch (SyroniaException e) {
            String err = e.getLocalizedMessage();
            // No input errors exist here, so inputErrors is null and callers must check for null
            // before reading it.
            return new SignupResult(err, false, null);
        }

        return sr;
    }
}
