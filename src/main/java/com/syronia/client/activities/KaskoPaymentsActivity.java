/*
 * Shows the payment options of one insurance company, read from the intent extra under
 * KaskoInputActivity.INSURANCE, in a list whose rows are filled from the company's payments array.
 * Tapping a row opens PaymentActivity with that payment under the same extra key.
 */
package com.syronia.client.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.syronia.client.R;
import com.syronia.client.db.objects.InsuranceCompany;

public class KaskoPaymentsActivity extends BaseActivity {

	private InsuranceCompany mCompany;

	@Override
	public void onCreate(Bundle in) {
		super.onCreate(in);
		
		setContentView(R.layout.kasko_payments);
		// Requires the extras and the company to be present.
		mCompany = getIntent().getExtras().getParcelable(KaskoInputActivity.INSURANCE);
		
		TextView tv = (TextView) findViewById(R.id.title);		
		tv.append(" " + mCompany.fullName);
		
		ListView lv = (ListView) findViewById(R.id.paymentsList);
		// The array of nulls only sets the adapter's count to the number of payments; getView
		// reads each row from mCompany.payments by position.
		lv.setAdapter(new PaymentsAdapter(this, 0, new String[mCompany.payments.length]));
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {				
				Intent intent = new Intent(getApplicationContext(), PaymentActivity.class);
				intent.putExtra(KaskoInputActivity.INSURANCE, mCompany.payments[pos]);
				startActivity(intent);
			}

		});
	}

	private class PaymentsAdapter extends ArrayAdapter<String> {

		public PaymentsAdapter(Context context, int textViewResourceId,
				String[] objects) {
			super(context, R.layout.payment_row, objects);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View container;
			// A recycled row is reused when given; otherwise payment_row is inflated.
			if (convertView == null) {
				container = LayoutInflater.from(KaskoPaymentsActivity.this).inflate(
						R.layout.payment_row, parent, false);
			} else {
				container = convertView;
			}

			TextView tv = (TextView) container.findViewById(R.id.sum);
			tv.setText(Integer.toString(mCompany.payments[position].valueAmount));

			tv = (TextView) container.findViewById(R.id.percent);
			tv.setText(Float.toString(mCompany.payments[position].valuePercent) + '%');

			// Picks the plural form from the count: 11 to 20 always get paymentsM5; otherwise a
			// last digit of 1 gives payments1 (1, 21, 101), a last digit of 2 to 4 gives
			// payments234 (3, 24), and anything else gives paymentsM5 (5, 10, 25).
			int stringResource = R.string.paymentsM5;
			int payments = mCompany.payments[position].creditPayments;
			if (payments < 11 || payments > 20) {
				if (Integer.toString(payments).endsWith("1")) {
					stringResource = R.string.payments1;
				} else if (Integer.toString(payments).endsWith("2")
						|| Integer.toString(payments).endsWith("3")
						|| Integer.toString(payments).endsWith("4")) {
					stringResource = R.string.payments234;
				}
			}
			tv = (TextView) container.findViewById(R.id.amount);
			tv.setText(getString(stringResource, payments));

			tv = (TextView) container.findViewById(R.id.months);
			// A creditMonths of zero hides the months line; setting GONE also clears what a
			// recycled row showed.
			if (mCompany.payments[position].creditMonths != 0) {
				tv.setVisibility(View.VISIBLE);
				tv.setText(getString(R.string.forXMonths, mCompany.payments[position].creditMonths));
			} else {
				tv.setVisibility(View.GONE);
			}

			return container;
		}
	}
}
