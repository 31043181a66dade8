/*
 * Runs the sign-up flow: on creation it opens the sign-up dialog unless a restored dialog is
 * already showing, and the dialog's callbacks either send a SignUp request built from the entered
 * fields or close the activity. The SignupResult passed to handle decides what follows. Success
 * wipes the "Global" preferences and moves on to CarInfoActivity. Any failure shows an error
 * dialog, and dismissing that dialog by OK or cancel finishes this activity.
 */
package com.syronia.client.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.syronia.client.R;
import com.syronia.client.activities.fragments.SyroniaDialogFragment;
import com.syronia.client.activities.fragments.SignUpFragment;
import com.syronia.client.activities.state.State;
import com.syronia.client.interactions.net.SignUp;
import com.syronia.client.interactions.net.SignupResult;

public class SignUpActivity extends BaseActivity implements
        SignUpFragment.SignUpListener,
        SyroniaDialogFragment.OnSyroniaDialogCancelListener,
        SyroniaDialogFragment.OnOkListener {
    @Override
    public void onCreate(final Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        // Both tags are checked so that a recreated activity, for example after rotation, does not
        // stack a new sign-up dialog on top of a restored sign-up or error dialog.
        if ((getSupportFragmentManager().findFragmentByTag("SIGNUP_DIALOG") == null)
                && (getSupportFragmentManager().findFragmentByTag("SyroniaDialogFragment") == null)) {
            SignUpFragment.showDialog(this);
        }
    }

    @Override
    public void onSignUp(String email, String pw, String pw2, String invitationCode){
        execute(new SignUp(email, pw, pw2, invitationCode));
    }

    @Override
    public void onSignUpCanceled(){
        finish();
    }

    @Override
    public void handle(SignupResult result) {
        if (result.success) {
            // Every key in "Global" is removed, CAR_INDEX included, so the new account starts from
            // defaults; commit writes synchronously before the next screen reads them.
            SharedPreferences.Editor global = getSharedPreferences("Global", MODE_PRIVATE).edit();
            global.clear();
            global.commit();

            Intent intent = new Intent(getApplicationContext(), CarInfoActivity.class);
            intent.putExtra("STATE", State.States.INVALIDATE.name());
            // If CarInfoActivity is already in the back stack, the activities above it are removed
            // rather than a second copy being stacked.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }
        else if (result.error != null) {
            SyroniaDialogFragment.showDialog(result.error, getString(R.string.error), this);
        }
        else {
            // Neither success nor a general error: per-field errors are listed if present,
            // otherwise a network failure is assumed.
            if (result.inputErrors != null) {
                StringBuilder msg = new StringBuilder();

                for (String fieldName: result.inputErrors.keySet()){
                    String error = result.inputErrors.get(fieldName);
                    // Blank values and the literal text "null" are skipped, so those fields add
                    // nothing to the message.
                    if ((error != null)&&(!error.equals(""))&&(!error.equals("null"))) {
                        // Field names may be string resource ids
                        String nameString = fieldName;
                        // A numeric name such as "2131230720" is shown as that string resource; a
                        // non-numeric name is kept as it is, and each field adds a name line and
                        // an error line.
                        try {
                            int fieldResId = Integer.parseInt(fieldName);
                            nameString = getString(fieldResId);
                        }
                        catch (NumberFormatException nfe){
                        }
                        msg.append(nameString).append('\n').append(error).append('\n');
                    }
                }
                SyroniaDialogFragment.showDialog(msg.toString(), getString(R.string.error), this);
            }
            else {
                SyroniaDialogFragment.showDialog(getString(R.string.network_error), getString(R.string.error), this);
            }
        }
    }

    @Override
    public void onOk(String message, String title, String button) {
        finish();
    }

    @Override
    public void onSyroniaDialogCanceled(String message, String title, String button) {
        finish();
    }
}
