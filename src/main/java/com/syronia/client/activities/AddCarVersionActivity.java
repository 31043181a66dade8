/*
 * Lets the user propose a car model that is not listed, sending make, model, year, fuel type,
 * engine volume, body type, free text and, for anonymous users, an email as a PostCarProposal
 * request. A shared watcher rechecks after every edit that make and model are filled and, for
 * anonymous users, that the email looks plausible. The two spinners are turned into names by
 * matching the selected position to enum constants. Dialog callbacks finish the activity only
 * after the success message.
 */
package com.syronia.client.activities;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.syronia.client.SyroniaManager;
import com.syronia.client.R;
import com.syronia.client.activities.fragments.SyroniaDialogFragment;
import com.syronia.client.interactions.net.BaseNetInteraction;
import com.syronia.client.interactions.net.PostCarProposal;
import com.syronia.client.interactions.net.PostServiceCenterResult;

public class AddCarVersionActivity extends BaseActivity
        implements SyroniaDialogFragment.OnSyroniaDialogCancelListener, SyroniaDialogFragment.OnOkListener {
    /**
     * Constant order must match the motor spinner's entries, because the selected position indexes
     * values(); for example position 2 sends "Diesel".
     */
    public enum FuelTypes {
        notSelected, Gasoline, Diesel, Gas
    }

    /**
     * Indexed by the body spinner position in the same way; position 0 sends "notSelected" and
     * position 3 sends "coupe".
     */
    public enum Bodies {
        notSelected,cc,cabriolet,coupe,estate,hardtop,hatchback,limousine,minivan,pickup,roadster,sedan,suv
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.propose_car);

        // One watcher serves all fields because it only reruns checkSubmitEnabled and ignores
        // which text changed.
        TextChangeWatcher tcw = new TextChangeWatcher();
        ((EditText) findViewById(R.id.makeEdit)).addTextChangedListener(tcw);
        ((EditText) findViewById(R.id.modelEdit)).addTextChangedListener(tcw);

        // The email field is shown and watched only for anonymous users; for others the request
        // gets a null email.
        if (SyroniaManager.getInstance().isAnonymous()) {
            EditText emailEdit = ((EditText) findViewById(R.id.userEmail));
            emailEdit.setVisibility(View.VISIBLE);
            emailEdit.addTextChangedListener(tcw);
        }

        findViewById(R.id.buttonSubmit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String email = null;
                if (SyroniaManager.getInstance().isAnonymous()) {
                    email = ((EditText) findViewById(R.id.userEmail)).getText().toString();
                }
                execute(new PostCarProposal(((EditText) findViewById(R.id.makeEdit)).getText().toString(),
                        ((EditText) findViewById(R.id.modelEdit)).getText().toString(),
                        ((EditText) findViewById(R.id.prodYear)).getText().toString(),
                        FuelTypes.values()[((Spinner) findViewById(R.id.motorTypeSpinner)).getSelectedItemPosition()].name(),
                        ((EditText) findViewById(R.id.engineVolumeEdit)).getText().toString(),
                        Bodies.values()[((Spinner) findViewById(R.id.bodyTypeSpinner)).getSelectedItemPosition()].name(),
                        ((EditText) findViewById(R.id.otherInfoEdit)).getText().toString(),
                        email
                        ));
            }
        });
        // Sets the starting button state, since the watchers only react to later edits.
        checkSubmitEnabled();
    }

    private final class TextChangeWatcher implements TextWatcher {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }
        @Override
        public void afterTextChanged(Editable s) {
        }
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            checkSubmitEnabled();
        }
    }

    private void checkSubmitEnabled() {
        findViewById(R.id.buttonSubmit).setEnabled(!((EditText) findViewById(R.id.makeEdit)).getText().toString().equals("")
                && !((EditText) findViewById(R.id.modelEdit)).getText().toString().equals("")
                && (!SyroniaManager.getInstance().isAnonymous() ||
                        (((EditText) findViewById(R.id.userEmail)).getText().toString().contains("@")
                        && ((EditText) findViewById(R.id.userEmail)).getText().toString().contains("."))) ); 
    }

    @Override
    public void handle(PostServiceCenterResult result) {
        // Only success and field-error results open dialogs; a general error or an empty result
        // gives just a toast, leaving the form open.
        if (result.success) {
            SyroniaDialogFragment.showDialog(getString(R.string.carProposalAdded), getString(R.string.done), this);
        } else if (result.error != null) {
            Toast.makeText(this, result.error, Toast.LENGTH_SHORT).show();
        } else if (result.errorMessageMap != null) {
            SyroniaDialogFragment.showDialog(BaseNetInteraction.getErrorsString(result.errorMessageMap, this), getString(R.string.error), this);
        } else {
            Toast.makeText(this, R.string.internal_error, Toast.LENGTH_SHORT).show();
        }   
    }

    @Override
    public void onOk(String message, String title, String button) {
        // Finishes only for the success dialog, so closing a field-error dialog keeps the form for
        // correction.
        if ((message != null) && message.equals(getString(R.string.carProposalAdded))) {
            finish();
        }
    }

    @Override
    public void onSyroniaDialogCanceled(String message, String title, String button) {
        if ((message != null) && message.equals(getString(R.string.carProposalAdded))) {
            finish();
        }
    }
}
