/*
 * Shows one insurance company received as the "INSURANCE" parcelable, with its full name,
 * reparation text and alarms text, and opens its payments from onPayments.
 */
package com.syronia.client.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.syronia.client.R;
import com.syronia.client.db.objects.InsuranceCompany;

public class KaskoActivity extends BaseActivity {
    private InsuranceCompany mCompany;

    @Override
    public void onCreate(Bundle in) {
        super.onCreate(in);

        this.setContentView(R.layout.ins_company);

        // getExtras must be non-null here, since nothing handles a start without the company.
        mCompany = (InsuranceCompany) this.getIntent().getExtras().getParcelable("INSURANCE");

        TextView tv = (TextView) this.findViewById(R.id.title);

        tv.setText(mCompany.fullName);
        // Each text field falls back to the noInfo string when it is null or holds the literal
        // "null".
        String text = this.getString(R.string.noInfo);
        if (mCompany.reparation != null && !mCompany.reparation.equals("null")) {
            text = mCompany.reparation;
        }
        tv = (TextView) this.findViewById(R.id.desc);
        tv.setText(text);

        text = this.getString(R.string.noInfo);
        if (mCompany.alarms != null && !mCompany.alarms.equals("null")) {
            text = mCompany.alarms;
        }
        tv = (TextView) this.findViewById(R.id.alarms);
        tv.setText(text);
    }

    /**
     * Runs on a view click; the "INSURANCE" key carries the whole company for the list screen but
     * a single payment for PaymentActivity.
     */
    public void onPayments(View v) {
        Intent intent;
        // A single payment opens directly; none or several open the list screen.
        if (mCompany.payments.length != 1) {
            intent = new Intent(this.getApplicationContext(), KaskoPaymentsActivity.class);
            intent.putExtra("INSURANCE", mCompany);
        } else {
            intent = new Intent(this.getApplicationContext(), PaymentActivity.class);
            intent.putExtra("INSURANCE", mCompany.payments[0]);
        }
        this.startActivity(intent);
    }
    
}
