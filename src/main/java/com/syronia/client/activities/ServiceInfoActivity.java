/*
 * Shows a ServiceInfoFragment inside an empty layout and gives it this activity's intent extras as
 * its arguments.
 */
package com.syronia.client.activities;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.syronia.client.R;
import com.syronia.client.activities.fragments.services.ServiceInfoFragment;

public class ServiceInfoActivity extends BaseActivity{
    public static final String SERVICES = "SERVICES";
    public static final String START_TIME = "START_TIME";
    public static final String END_TIME = "END_TIME";
    public static final String HIDE_ON_MAP = "HIDE_ON_MAP";

    @Override
    public void onCreate(Bundle in){
        super.onCreate(in);
        setContentView(R.layout.empty_activity);
        // On recreation the fragment manager restores the fragment, so it is only added on first
        // creation to avoid a duplicate.
        if (in == null) {
            Fragment f = new ServiceInfoFragment();
            f.setArguments(getIntent().getExtras());
            getSupportFragmentManager().beginTransaction().add(R.id.frameLayout, f).commit();
        }
    }

}
