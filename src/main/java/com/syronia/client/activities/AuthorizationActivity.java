/*
 * Signs the user in with a username and password through an Authorization request, or lets them
 * continue anonymously. The SESSION_HAS_EXPIRED intent flag changes the prompt text, whether the
 * anonymous button is shown and where the anonymous path leads. When a session id comes back, it
 * is stored in the "Global" preferences and the activity finishes with RESULT_OK. If the login
 * name differs from the previously known email or nick, the stored email is dropped and
 * CarInfoActivity is started first. Typed credentials survive recreation through the saved
 * instance state.
 */
package com.syronia.client.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.syronia.client.SyroniaManager;
import com.syronia.client.R;
import com.syronia.client.activities.state.State;
import com.syronia.client.db.objects.User;
import com.syronia.client.interactions.net.Authorization;
import com.syronia.client.interactions.net.AuthorizationResult;

import java.util.List;

public class AuthorizationActivity extends BaseActivity {

    /**
     * Bundle keys under which onSaveInstanceState stores the typed text and onCreate reads it
     * back.
     */
    private static final String PW = "PW";
    private static final String USERNAME = "USERNAME";
    public static final String SESSION_HAS_EXPIRED = "SESSION_HAS_EXPIRED";

    private EditText mEditTextPassword;
    private EditText mEditTextUsername;
    private Button mLoginButton;
    private boolean mSessionHasExpired;

    /**
     * Sends the fields as typed; checkSubmitEnabled keeps the button enabled only while both are
     * non-empty.
     */
    public void onClick(View v) {
        execute(new Authorization(mEditTextUsername.getText().toString(),
                mEditTextPassword.getText().toString()));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.authorization);

        mSessionHasExpired = getIntent().getBooleanExtra(SESSION_HAS_EXPIRED, false);

        if (mSessionHasExpired) {
            TextView auTv = (TextView) findViewById(R.id.authorization_text);
            auTv.setText(R.string.sessionHasExpired);
            if (SyroniaManager.getInstance().isAnonymous()) {
                auTv.append(" ");
                auTv.append(getString(R.string.signUpRecommended));
            }
        } else {
            ((TextView) findViewById(R.id.authorization_text))
            .setText(R.string.auth_required);
        }

        mLoginButton = (Button) findViewById(R.id.buttonLogin);

        // Anonymous entry is hidden when the manager disallows it, and for an already anonymous
        // user it is offered only to renew an expired session.
        if (!SyroniaManager.getInstance().anonymAllowed() || 
                (!mSessionHasExpired && SyroniaManager.getInstance().isAnonymous())) {
            findViewById(R.id.buttonAnonimous).setVisibility(View.GONE);
        }

        mEditTextUsername = (EditText) findViewById(R.id.editTextUsername);
        mEditTextPassword = (EditText) findViewById(R.id.editTextPassword);

        TextChangeWatcher tcw = new TextChangeWatcher();

        mEditTextUsername.addTextChangedListener(tcw);
        mEditTextPassword.addTextChangedListener(tcw);

        // Restored before checkSubmitEnabled runs, so the button state matches the restored text.
        if (savedInstanceState != null) {
            mEditTextUsername.setText(savedInstanceState.getString(USERNAME));
            mEditTextPassword.setText(savedInstanceState.getString(PW));
        }

        checkSubmitEnabled();

        isInteractionInProcess();
    }

    @Override
    public void handle(AuthorizationResult result) {

        // A returned session id wins over any error text.
        if (result.sessionId != null) {
            saveSessionId(result.sessionId);
        } else if (result.error != null) {
            Toast.makeText(
                    this,
                    getResources().getString(R.string.authorization_failed)
                            + ": "
                            + result.error,
                    Toast.LENGTH_SHORT)
                    .show();
        } else {
            Toast.makeText(this,
                    getResources().getString(R.string.authorization_failed),
                    Toast.LENGTH_SHORT).show();
        }
    }

    private void saveSessionId(String id) {
        setResult(RESULT_OK);

        SharedPreferences sp = getSharedPreferences("Global", MODE_PRIVATE);
        String userName = mEditTextUsername.getText().toString();
        String oldMail;
        // Names containing "@" are compared with the stored email (default "No email"); other
        // names are compared with the first run-time user's shown name.
        if (userName.contains("@")) {
            oldMail = sp.getString("email", "No email");
        } else {
            oldMail = getNick();
        }
        SharedPreferences.Editor editor = sp.edit();
        // Committed before the comparison, so the new id is saved whether or not the user changed.
        editor.putString("sessionid", id);
        editor.commit();
        if (!userName.equals(oldMail)) {
            editor.remove("email");
            editor.commit();
            startCarInfoActivity();
        }
        finish();
    }


    /**
     * Returns null when the run-time user table is empty or its first row is null.
     */
    private String getNick() {
        String s = null;
        List<User> lu = getHelper().getRunTimeUserDao().queryForAll();
        if (lu != null && lu.size() >= 1) {
            User u = lu.get(0);
            if (u != null) {
                s = u.showingName();
            }
        }
        return s;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putString(USERNAME, mEditTextUsername.getText().toString());
        outState.putString(PW, mEditTextPassword.getText().toString());
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Returning false while a request is running keeps the menu from showing.
        if (isInteractionInProcess()) {
            return false;
        } else {
            super.onPrepareOptionsMenu(menu);

            // Login and logout entries are removed because this screen is the login itself.
            menu.removeItem(R.id.logout);
            menu.removeItem(R.id.log_in);

            return true;
        }
    }

    private void checkSubmitEnabled() {
        mLoginButton.setEnabled(mEditTextUsername.getText().length() > 0 && 
                mEditTextPassword.getText().length() > 0);
    }

    /**
     * After an expiry the user goes to CarInfoActivity in the SESSION_EXP state; otherwise it is
     * started normally, and either way this screen closes.
     */
    public void onAnonymous(View v) {
        if (mSessionHasExpired) {
            sessionHadExpired();
        } else {
            startCarInfoActivity();
        }
        finish();
    }

    public void onRegisterPressed(View v) {
        startActivity(new Intent(getApplicationContext(), SignUpActivity.class));
    }

    protected void sessionHadExpired() {
        Intent intent  = new Intent(getApplicationContext(), CarInfoActivity.class);
        intent.putExtra("STATE", State.States.SESSION_EXP.name());
        // If CarInfoActivity is already in the task, the activities above it are cleared rather
        // than a second copy being stacked.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        startActivity(intent);
    }

    private class TextChangeWatcher implements TextWatcher {
        @Override
        public void afterTextChanged(Editable s) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                int count) {
            checkSubmitEnabled();
        }
    }
}
