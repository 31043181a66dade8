/*
 * Shows one chosen accessory offer, collects quantity, name, comment and a verified phone number,
 * and sends them as an OrderAccessory request. onCreate fills the views from the intent's offer
 * and the stored user, then wires watchers so that checkSubmitEnabled keeps the order button in
 * step with the inputs. Phone verification goes through a dialog whose callbacks issue PhoneVerify
 * requests; a correct code writes the phone into the view. The order result always ends in a
 * dialog, and closing that dialog in either way finishes the activity.
 */
package com.syronia.client.activities;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.syronia.client.SyroniaManager;
import com.syronia.client.R;
import com.syronia.client.activities.fragments.SyroniaDialogFragment;
import com.syronia.client.activities.fragments.PhoneVerifyDialogFragment;
import com.syronia.client.db.objects.Accessory;
import com.syronia.client.db.objects.User;
import com.syronia.client.interactions.net.OrderAccessory;
import com.syronia.client.interactions.net.OrderAccessoryResult;
import com.syronia.client.interactions.net.PhoneVerify;
import com.syronia.client.interactions.net.PhoneVerifyResult;
import com.syronia.client.utils.SyroniaUtils;

public class AccessoryOrderActivity extends BaseActivity implements PhoneVerifyDialogFragment.PhoneVerifyListener,
        SyroniaDialogFragment.OnOkListener, SyroniaDialogFragment.OnSyroniaDialogCancelListener {
    private Button mOrderButton;
    private EditText mQuantityEditor;
    private EditText mNameEditor;
    /**
     * Holds the accessory plus the index of the chosen offer; the price and the offer id sent with
     * the order are both read from offers[offerIndex].
     */
    private Accessory.OfferInfo mOfferInfo;
    private TextView mPhoneButton;
    private TextView mCommentTv;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The launching intent must carry the offer under "DATA"; the lines below dereference it
        // without a null check.
        mOfferInfo = getIntent().getParcelableExtra("DATA");
        setContentView(R.layout.order);

        ((TextView) findViewById(R.id.accName)).setText(mOfferInfo.accessory.title);
        ((TextView) findViewById(R.id.accPrice)).setText(
                Accessory.floatToString2(mOfferInfo.accessory.offers[mOfferInfo.offerIndex].price)
                + " " + getString(R.string.rub));
        // The version row is shown only when the accessory has rim or tyre data; otherwise it is
        // removed from the layout.
        if (mOfferInfo.accessory.rim == null && mOfferInfo.accessory.tyre == null) {
            findViewById(R.id.accVersion).setVisibility(View.GONE);
        } else {
            ((TextView) findViewById(R.id.accVersion)).setText(mOfferInfo.accessory.getRowDescription());
        }

        mCommentTv = (TextView) findViewById(R.id.commentEt);
        mOrderButton = (Button) findViewById(R.id.buttonSubmit);
        // The listener reads mQuantityEditor, mNameEditor and mPhoneButton, which are assigned
        // further down; this works because a click can only happen after onCreate has finished.
        mOrderButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                execute(new OrderAccessory(mOfferInfo.accessory.offers[mOfferInfo.offerIndex].id,
                        getQuantity(mQuantityEditor.getText().toString()),
                        mNameEditor.getText().toString(),
                        mCommentTv.getText().toString(),
                        mPhoneButton.getText().toString()));
            }
        });

        mPhoneButton = (TextView) findViewById(R.id.phoneValue);
        mPhoneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PhoneVerifyDialogFragment.showDialog(AccessoryOrderActivity.this);
            }
        });
        mNameEditor = (EditText) findViewById(R.id.user_name_value);
        mQuantityEditor = (EditText) findViewById(R.id.quantityEt);

        // Sets the total from the quantity field's starting text, because the watcher that keeps
        // it current is attached later and only fires on changes.
        updateTotalPrice(mQuantityEditor.getText().toString());

        // Takes the first runtime user; the list must hold at least one entry, since get(0) on an
        // empty list throws.
        User u = SyroniaManager.getInstance().getHelper().getRunTimeUserDao().queryForAll().get(0);
        // A stored phone of "None" is not copied in, so the view keeps its layout text.
        if (!u.phone().equals("None")) {
            mPhoneButton.setText(u.phone());
        }
        // Prefills the name only when it is not null, empty or the literal "null".
        if (u.showingName() != null && !u.showingName().equals("") && !u.showingName().equals("null") ) {
            mNameEditor.setText(u.showingName());
        }

        // Watchers are attached after the prefill, so the explicit check below sets the button's
        // starting state.
        mQuantityEditor.addTextChangedListener(new SumTextChangeWatcher());
        mNameEditor.addTextChangedListener(new TextChangeWatcher());
        checkSubmitEnabled();
    }

    /**
     * Multiplies the parsed quantity by the offer price; for example quantity "3" with price 250.5
     * gives 751.5 before formatting and the currency suffix.
     */
    private void updateTotalPrice(CharSequence s) {
        double p = SyroniaUtils.getInt(s.toString())
                * mOfferInfo.accessory.offers[mOfferInfo.offerIndex].price;
        ((TextView) findViewById(R.id.accTotalPrice)).setText(Accessory.floatToString2(p) + " " + getString(R.string.rub));
    }

    private void checkSubmitEnabled() {
        String n = mNameEditor.getText().toString();
        String s = mPhoneButton.getText().toString();
        int quantity = getQuantity(mQuantityEditor.getText().toString());
        // The button is enabled only if the phone text has no '*', the name is non-empty and the
        // quantity is non-zero; an empty or non-numeric quantity parses to 0 and keeps it
        // disabled.
        final boolean enable = !s.contains("*") && (n.length() >= 1) && (quantity != 0);
        mOrderButton.setEnabled(enable);
    }

    /**
     * Returns 0 for any text that Integer.parseInt rejects, such as "", "abc" or "99999999999"
     * (beyond int range); "12" gives 12.
     */
    private int getQuantity(final String string) {
        int i = 0;
        try {
            i = Integer.parseInt(string);
        } catch (NumberFormatException e) {
            // NOP
        }
        return i;
    }

    private class TextChangeWatcher implements TextWatcher {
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
    /**
     * Unlike TextChangeWatcher, also refreshes the total price on every quantity edit.
     */
    private class SumTextChangeWatcher implements TextWatcher {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }
        @Override
        public void afterTextChanged(Editable s) {
        }
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            checkSubmitEnabled();
            updateTotalPrice(s);
        }
    }

    @Override
    public void getCode(String phoneNumber) {
        // A null code asks the server to send a code to this number; verify sends the code the
        // user typed.
        execute(new PhoneVerify(phoneNumber, null));
    }

    @Override
    public void verify(String phoneNumber, String code) {
        execute(new PhoneVerify(phoneNumber, code));
    }

    @Override
    public void handle(PhoneVerifyResult result) {
        super.handle(result);
        // The phone view has no text watcher, so the button state is rechecked by hand after a
        // correct code changes it.
        if (result.isCodeCorrect) {
            mPhoneButton.setText(result.phone);
            checkSubmitEnabled();
        }
    }

    @Override
    public void handle(OrderAccessoryResult result) {
        // Outcomes are checked in a fixed order: authentication, success, a general error,
        // per-field input errors, and otherwise a network error.
        if (result.isAuthenticationRequired) {
            authenticate();
        } else if (result.success) {
            SyroniaDialogFragment.showDialog(getString(R.string.bookingSuccess), getString(R.string.done), this);
        } else if (result.error != null){
            SyroniaDialogFragment.showDialog(result.error, getString(R.string.error), this);
        } else if (result.inputErrors != null){
            SyroniaDialogFragment.showDialog(OrderAccessory.getErrorsString(result.inputErrors, this), getString(R.string.error), this);
        } else {
            SyroniaDialogFragment.showDialog(getString(R.string.network_error), getString(R.string.error), this);
        }
    }

    @Override
    public void onOk(String message, String title, String button) {
        // Every dialog this activity shows uses it as listener, so both success and error dialogs
        // close the activity.
        finish();
    }

    @Override
    public void onSyroniaDialogCanceled(String message, String title, String button) {
        finish();
    }

    public interface PhoneVerifyListener {
        public void getCode(String phoneNumber);
        public void verify(String phoneNumber, String code);
    }
}
