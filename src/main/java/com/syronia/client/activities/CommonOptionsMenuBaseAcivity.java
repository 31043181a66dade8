/*
 * Base FragmentActivity that supplies the shared options menu. It rebuilds the menu on every
 * prepare, showing log in or log out depending on whether the user is anonymous. Logout and
 * refresh both send the user back to CarInfoActivity with the REFRESH state tag.
 */
package com.syronia.client.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.app.FragmentActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.syronia.client.SyroniaManager;
import com.syronia.client.R;
import com.syronia.client.activities.state.State;

public class CommonOptionsMenuBaseAcivity extends FragmentActivity {
	public static final int NEW_CAR_ID = 122;

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.menu, menu);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Clearing and inflating again restores whichever item was removed last time, so the login
		// and logout items follow changes in login status.
		menu.clear();
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.menu, menu);

		if (SyroniaManager.getInstance().isAnonymous())
			menu.removeItem(R.id.logout);
		else
			menu.removeItem(R.id.log_in);

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.logout:
			SharedPreferences.Editor editor = getSharedPreferences("Global", MODE_PRIVATE).edit();
			// Clearing "Global" removes the stored session before CarInfoActivity is reached.
			editor.clear();
			editor.commit();
			startCarInfoActivity();
			break;

		case R.id.refresh:
			startCarInfoActivity();
			break;

		case R.id.settings:
			Intent intent = new Intent(getApplicationContext(),
					SettingsActivity.class);
			startActivity(intent);
			break;

		default:
			return super.onOptionsItemSelected(item);
		}

		return true;
	}

	protected void startCarInfoActivity() {
		Intent intent = new Intent(getApplicationContext(),
				CarInfoActivity.class);
		intent.putExtra(CarInfoActivity.STATE, State.States.REFRESH.name());
		// When an existing CarInfoActivity receives this intent, its onNewIntent turns the REFRESH
		// tag into refresh(false).
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
	}
}
