package com.syronia.client.activities;

import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.syronia.client.R;
import com.syronia.client.activities.fragments.accessories.AccListFragment;
import com.syronia.client.activities.fragments.accessories.AccessoryFragment;

public class AccessoryDetailsActivity extends BaseActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The result code is the list position from the TYPES extra, 0 if absent, so the parent
		// can reopen the same item when this activity finishes in landscape.
		setResult(getIntent().getIntExtra(AccListFragment.ListFragmentTags.TYPES.name(), 0), getIntent());
		setContentView(R.layout.empty_activity);

		//Если ориентация альбомная то данная активность не нужна, тк данные будут показыватся во FrameLayout'e
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			finish();
		} else if (savedInstanceState == null) { //если приложение было только открыто, а не переключено с альбомной ориентации
			Fragment newDetailsFragment = new AccessoryFragment();
			newDetailsFragment.setArguments(getIntent().getExtras());

			getSupportFragmentManager().beginTransaction().add(R.id.frameLayout, newDetailsFragment).commit();
		}
	}
}
