/*
 * Displays one payment option taken from the launching Intent's "INSURANCE" Parcelable: its
 * amount, its percentage and, for credit, the number of payments and months. Ordering shows a
 * dialog whose OK button opens the site's base URL in a browser.
 */
package com.syronia.client.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.syronia.client.R;
import com.syronia.client.activities.fragments.SyroniaDialogFragment;
import com.syronia.client.db.objects.Payment;

public class PaymentActivity extends BaseActivity implements SyroniaDialogFragment.OnOkListener {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.payment);
        Payment payment = getIntent().getExtras().getParcelable("INSURANCE");
        ((TextView) findViewById(R.id.priceValue)).setText(Integer.toString(payment.valueAmount));
        ((TextView) findViewById(R.id.percentValue)).setText(Float.toString(payment.valuePercent));
        // Zero credit months means a single payment, so the payment and details sections are
        // hidden.
        if (payment.creditMonths == 0) {
            findViewById(R.id.paymentsLayout).setVisibility(View.GONE);
            findViewById(R.id.detailsLayout).setVisibility(View.GONE);

        } else {
            ((TextView) findViewById(R.id.paymentsAmount)).setText(Integer.toString(payment.creditPayments));
            ((TextView) findViewById(R.id.forMonths)).setText(getString(R.string.forXMonths, payment.creditMonths));
        }
        // The literal text "null" is treated as absent, and the layout's default text is kept.
        if (payment.creditDescription != null && !payment.creditDescription.equals("null")) {
            ((TextView) findViewById(R.id.details)).setText(payment.creditDescription);
        }
    }

    public void onOrder(View v) {
        SyroniaDialogFragment.showDialog(getString(R.string.orderOnSite), getString(R.string.coming_soon), this, getString(R.string.moveToSite));
    }

    @Override
    public void onOk(String message, String title, String button) {
        String url = getString(R.string.base_url);
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse(url));
        startActivity(i);
    }

}
