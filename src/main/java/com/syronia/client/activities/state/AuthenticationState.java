/*
 * Drives the login form. The constructor looks up the username, password and login views and
 * attaches one watcher to both text fields. process wires the anonymous, login and keyboard-done
 * actions and shows either the form or the loading view. Submitting goes through login, which
 * starts an Authorization interaction whose AuthorizationResult arrives in handle. A returned
 * session id is saved and leads to GetUserState; otherwise a toast reports the failure and the
 * form is shown again with an empty password.
 */
package com.syronia.client.activities.state;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.syronia.client.SyroniaManager;
import com.syronia.client.ISyroniaInteractionResult;
import com.syronia.client.R;
import com.syronia.client.interactions.net.Authorization;
import com.syronia.client.interactions.net.AuthorizationResult;

/**
 * {@link AuthenticationState} represents {@link State} during which service waits for authentication information and
 * handles its result.
 */
public class AuthenticationState extends State {
    private EditText mEditTextUsername;
    private EditText mEditTextPassword;
    private View mLoginButton;

    public AuthenticationState(IStateOwner owner) {
        super(owner);
        // One watcher instance serves both fields, since an edit to either needs the same re-check
        // of both lengths.
        TextChangeWatcher tcw = new TextChangeWatcher();
        mLoginButton = getOwner().findViewById(R.id.loginButton);
        mEditTextUsername = (EditText) getOwner().findViewById(R.id.editTextUsername);
        mEditTextPassword = (EditText) getOwner().findViewById(R.id.editTextPassword);
        mEditTextUsername.addTextChangedListener(tcw);
        mEditTextPassword.addTextChangedListener(tcw);
    }

    @Override
    public String getTag() {
        return States.AUTH.name();
    }

    @Override
    public void process() {

        View buttonAnonymous = getOwner().findViewById(R.id.buttonAnonymous);
        // The else binds to the listener call below: when anonymous use is not allowed the button
        // is hidden and gets no listener; otherwise tapping it switches to AnonymousLoginState.
        if (!SyroniaManager.getInstance().anonymAllowed())
            buttonAnonymous.setVisibility(View.GONE);
        else

            buttonAnonymous.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getOwner().changeState(new AnonymousLoginState(getOwner()));
                }
            });

        // The loading view is kept while an interaction is running; the form appears only when
        // none is.
        if (!getOwner().isInteractionInProcess())
            setAuthUi();
        else
            setLoadingUi();

        getOwner().findViewById(R.id.loginButton).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                login();
            }

        });
        mEditTextPassword.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                // Only the IME done action logs in and returns true; other actions return false,
                // so the default editor handling still applies.
                if (actionId == EditorInfo.IME_ACTION_DONE) {

                    // The owner is cast to Activity to reach the input method service, so this
                    // state needs an Activity as owner; the keyboard is hidden before the loading
                    // view replaces the form.
                    InputMethodManager imm = (InputMethodManager) ((Activity) getOwner()).getSystemService(Activity.INPUT_METHOD_SERVICE);
                    if (imm != null) {
                        imm.hideSoftInputFromWindow(mEditTextPassword.getWindowToken(), 0);
                    }

                    login();
                    handled = true;
                }
                return handled;
            }
        });
        // Sets the button's initial enabled state from the current field contents, since the
        // watcher reacts only to later edits.
        checkSubmitEnabled();

    }

    @Override
    public void handle(ISyroniaInteractionResult res) {
        AuthorizationResult authRes = (AuthorizationResult) res;
        // Success is judged by a non-null session id alone; without one, the error text, when
        // present, is appended to the failure toast after a colon.
        if (authRes.sessionId != null) {
            saveSessionId(authRes.sessionId);
            getOwner().changeState(new GetUserState(getOwner()));
        } else {
            if (authRes.error != null) {
                getOwner().toast(getOwner().getContext().getString(R.string.authorization_failed) + ": " + authRes.error, Toast.LENGTH_SHORT);
            } else {
                getOwner().toast(getOwner().getContext().getString(R.string.authorization_failed), Toast.LENGTH_SHORT);
            }
            // setAuthUi empties the password field, so a failed attempt has to be retyped.
            setAuthUi();
        }
    }

    /**
     * Reads both fields exactly as typed, with no trimming, and shows the loading view before
     * starting the request, whose result comes back through handle.
     */
    public void login() {
        String uName = mEditTextUsername.getText().toString();
        String pw = mEditTextPassword.getText().toString();
        setLoadingUi();
        getOwner().execute(new Authorization(uName, pw));
    }

    /**
     * Stores the new session id and removes any saved email, which GetUserState writes again once
     * the profile loads.
     */
    private void saveSessionId(String id) {
        SharedPreferences.Editor editor = getOwner().getSharedPreferences("Global", Context.MODE_PRIVATE).edit();
        editor.putString("sessionid", id);
        editor.remove("email");
        editor.commit();
    }

    private void checkSubmitEnabled() {
        // Enabled only when both fields are non-empty; for example, "bob" with an empty password
        // leaves it disabled.
        mLoginButton.setEnabled(mEditTextUsername.getText().length() > 0 && mEditTextPassword.getText().length() > 0);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Logout, log-in and settings entries are removed while this state is active; returning
        // true keeps the menu displayed.
        menu.removeItem(R.id.logout);
        menu.removeItem(R.id.log_in);
        menu.removeItem(R.id.settings);
        return true;
    }

    /**
     * Hides the car info view and the retry button, shows the login layout and empties the
     * password on every call.
     */
    private void setAuthUi() {
        getLoadingView().setVisibility(View.VISIBLE);
        getCarInfoView().setVisibility(View.GONE);

        setTextStrings();
        mEditTextPassword.setText("");
        getLoginLayout().setVisibility(View.VISIBLE);
        getRetryButton().setVisibility(View.GONE);
    }

    /**
     * Protected so subclasses can change the prompt; SidInvalidatedState overrides it with a
     * different message.
     */
    protected void setTextStrings() {
        activateUI(getOwner().getContext().getString(R.string.auth_required), getOwner().getContext().getString(R.string.log_in));
    }

    /**
     * Only onTextChanged does work, re-evaluating the login button after each edit of either
     * field.
     */
    private class TextChangeWatcher implements TextWatcher {

        @Override
        public void afterTextChanged(Editable s) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            checkSubmitEnabled();
        }
    }
}
