/*
 * Collects a new service center's name, address, comment, star rating and, for anonymous users, an
 * email, then posts them with a PostServiceCenter request. One shared text watcher rechecks the
 * fields after every edit, so the submit button is enabled only while all required input is
 * present. The address can come from a map pick: FindPlaceActivity returns microdegree
 * coordinates, which are converted and sent in a GetAddressList request, and the addresses found
 * are written into the address field directly or through a choice dialog. The two handle overrides
 * process the outcomes of those requests, and leaving the screen with Back takes two presses
 * within five seconds.
 */
package com.syronia.client.activities;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.Toast;

import com.syronia.client.SyroniaManager;
import com.syronia.client.R;
import com.syronia.client.activities.fragments.SyroniaDialogFragment;
import com.syronia.client.activities.fragments.SyroniaListDialogFragment;
import com.syronia.client.interactions.net.GetAddressList;
import com.syronia.client.interactions.net.GetAddressListResult;
import com.syronia.client.interactions.net.PostServiceCenter;
import com.syronia.client.interactions.net.PostServiceCenterResult;

import java.util.ArrayList;
import java.util.Calendar;

public class AddServiceActivity extends BaseActivity implements
        SyroniaDialogFragment.OnSyroniaDialogCancelListener, SyroniaDialogFragment.OnOkListener {

    /**
     * Request code that onActivityResult matches to recognise the FindPlaceActivity result.
     */
    private static final int GET_COORDS = 1;

    /**
     * Divides by one million, so 55750000 becomes 55.75; widening to double first keeps the
     * fraction that integer division would drop.
     */
    public static double microDegreesToDegrees(int microdegrees) {
        double val = microdegrees;
        return val / 1000000;
    }

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.add_service);

        findViewById(R.id.showMeIv).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(),
                        FindPlaceActivity.class);
                startActivityForResult(intent, GET_COORDS);
            }
        });

        findViewById(R.id.buttonSubmit).setOnClickListener(
                new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // RatingBar reports a float, and the cast truncates it, so 3.5 stars is
                        // sent as 3.
                        int rating = (int) ((RatingBar) findViewById(R.id.serviceCenterRating))
                                .getRating();
                        // Stays null for signed-in users, whose email field is never made visible.
                        String email = null;
                        if (SyroniaManager.getInstance().isAnonymous()) {
                            email = ((EditText) findViewById(R.id.userEmail))
                                    .getText().toString();
                        }
                        execute(new PostServiceCenter(
                                rating,
                                ((EditText) findViewById(R.id.comment))
                                        .getText().toString(),
                                ((EditText) findViewById(R.id.newServiceNameEdit))
                                        .getText().toString(),
                                ((EditText) findViewById(R.id.newServiceAddressEdit))
                                        .getText().toString(), email));
                    }
                });

        TextChangeWatcher tcw = new TextChangeWatcher();

        ((EditText) findViewById(R.id.newServiceNameEdit))
                .addTextChangedListener(tcw);
        ((EditText) findViewById(R.id.newServiceAddressEdit))
                .addTextChangedListener(tcw);
        ((EditText) findViewById(R.id.comment)).addTextChangedListener(tcw);
        if (SyroniaManager.getInstance().isAnonymous()) {
            EditText emailEdit = ((EditText) findViewById(R.id.userEmail));
            emailEdit.setVisibility(View.VISIBLE);
            emailEdit.addTextChangedListener(tcw);
        }

        // Runs once at start so the button begins disabled while the fields are empty, since the
        // watcher only fires on later edits.
        checkSubmitEnabled();
    }

    private void checkSubmitEnabled() {
        findViewById(R.id.buttonSubmit)
                .setEnabled(
                        !((EditText) findViewById(R.id.comment)).getText()
                                .toString().equals("")
                                && !((EditText) findViewById(R.id.newServiceNameEdit))
                                        .getText().toString().equals("")
                                && !((EditText) findViewById(R.id.newServiceAddressEdit))
                                        .getText().toString().equals("")
                                && (!SyroniaManager.getInstance()
                                        .isAnonymous()
                                        || ((((EditText) findViewById(R.id.userEmail))
                                                .getText().toString()
                                                .contains("@")) && (((EditText) findViewById(R.id.userEmail))
                                                .getText().toString()
                                                .contains(".")))));
    }

    @Override
    public void handle(PostServiceCenterResult result) {
        // Checked in order: success, then a single error text, then a per-field error map, and a
        // generic internal error if none is set.
        if (result.success) {
            // onOk and onSyroniaDialogCanceled match on this message text to close the screen.
            SyroniaDialogFragment.showDialog(
                    getString(R.string.centerAdded),
                    getString(R.string.done), this);
        } else if (result.error != null) {
            Toast.makeText(this, result.error, Toast.LENGTH_SHORT).show();
        } else if (result.errorMessageMap != null) {
            SyroniaDialogFragment.showDialog(
                    PostServiceCenter
                            .getErrorsString(result.errorMessageMap, this),
                    getString(R.string.error), this);
        } else {
            Toast.makeText(this, R.string.internal_error, Toast.LENGTH_SHORT)
                    .show();
        }
    }

    @Override
    public void onOk(String message, String title, String button) {
        // Error dialogs report to this listener as well, so without the message check dismissing
        // an error would close the screen.
        if (message != null && message.equals(getString(R.string.centerAdded))) {
            finish();
        }
    }

    @Override
    public void onSyroniaDialogCanceled(String message, String title,
            String button) {
        if (message != null && message.equals(getString(R.string.centerAdded))) {
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled pick or missing data skips the lookup; a missing coordinate extra defaults
        // to 0, which becomes 0.0 degrees.
        if (requestCode == GET_COORDS && resultCode == RESULT_OK && data != null) {
            execute(new GetAddressList(microDegreesToDegrees(data.getIntExtra(FindPlaceActivity.LATITUDE, 0)),
                    microDegreesToDegrees(data.getIntExtra(FindPlaceActivity.LONGITUDE, 0))));
        }
    }

    @Override
    public void handle(final GetAddressListResult result) {
        if (result.error != null) {
            Toast.makeText(this, getString(R.string.errorRetreivingAddress) + ": " + result.error, Toast.LENGTH_SHORT).show();

        } else if (result.addresses == null || result.addresses.size() == 0) {
            Toast.makeText(this, R.string.errorRetreivingAddress, Toast.LENGTH_SHORT).show();
        } else {
            // A single match is applied without asking.
            if (result.addresses.size() == 1) {
                ((EditText) findViewById(R.id.newServiceAddressEdit)).setText(result.addresses.get(0));
            }  else {
                SyroniaListDialogFragment alf = SyroniaListDialogFragment.showDialog(this,
                        getString(R.string.selectAddress),
                        new ArrayList<String>(result.addresses));

                // The index refers to result.addresses, which the dialog shows as a copy in the
                // same order.
                alf.setOnItemClickListener(new SyroniaListDialogFragment.OnItemClickListener() {
                    @Override
                    public void onListDialogClick(int which) {
                        ((EditText) findViewById(R.id.newServiceAddressEdit)).setText(result.addresses.get(which));
                    }
                });
            }
        }
    }

    /**
     * Time of the last Back press that showed the hint; starting at 0 makes the first press always
     * show it, since the current time minus 0 is far above 5000.
     */
    private long mBackMillis = 0;

    @Override
    public void onBackPressed() {
        // A second press within 5000 ms leaves, for example 3000 ms later; after a longer gap the
        // hint shows again and the timer restarts.
        if (Calendar.getInstance().getTimeInMillis() - mBackMillis < 5 * 1000) {
            super.onBackPressed();
        } else {
            Toast.makeText(this, R.string.pressBackAgain, Toast.LENGTH_SHORT).show();
            mBackMillis = Calendar.getInstance().getTimeInMillis();
        }
    }

    /**
     * Shared by every input field; only onTextChanged acts, re-evaluating the submit state on each
     * change.
     */
    private final class TextChangeWatcher implements TextWatcher {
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
