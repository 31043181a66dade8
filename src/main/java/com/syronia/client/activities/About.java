/*
 * Shows the about layout and fills its version view with the version label followed by the version
 * name from SyroniaManager.
 */
package com.syronia.client.activities;

import android.os.Bundle;
import android.widget.TextView;

import com.syronia.client.R;
import com.syronia.client.SyroniaManager;

/**
 * The About screen: app version, developers, contact and the libraries used.
 */
public class About extends BaseActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about);
		((TextView) findViewById(R.id.version)).setText(getString(R.string.version) + " "
				+ SyroniaManager.getInstance().getVersionName());
	}
}
