/*
 * Shows the current user's profile from the local database and the email from the "Global"
 * preferences, and lets the user change the phone, city and password. Each change is sent as a
 * network request, and its handle method either asks for authentication, shows an error or
 * refreshes the screen through init(). The phone is set in two calls to PhoneVerify, first without
 * a code and then with the code the user enters. The city list is reused from SelectCityState when
 * cached and fetched with GetCities otherwise.
 */
package com.syronia.client.activities;

import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.syronia.client.SyroniaManager;
import com.syronia.client.R;
import com.syronia.client.activities.fragments.SyroniaDialogFragment;
import com.syronia.client.activities.fragments.SyroniaListDialogFragment;
import com.syronia.client.activities.fragments.ChangePasswordDialogFragment;
import com.syronia.client.activities.fragments.PhoneVerifyDialogFragment;
import com.syronia.client.activities.state.GetCitiesState;
import com.syronia.client.activities.state.SelectCityState;
import com.syronia.client.db.objects.User;
import com.syronia.client.interactions.net.ChangePassword;
import com.syronia.client.interactions.net.ChangePasswordResult;
import com.syronia.client.interactions.net.GetCities;
import com.syronia.client.interactions.net.GetCitiesResult;
import com.syronia.client.interactions.net.PhoneVerify;
import com.syronia.client.interactions.net.PhoneVerifyResult;
import com.syronia.client.interactions.net.PostCity;
import com.syronia.client.interactions.net.PostCityResult;

import java.util.List;

public class SettingsActivity extends BaseActivity implements
		PhoneVerifyDialogFragment.PhoneVerifyListener,
		SyroniaListDialogFragment.OnItemClickListener,
		ChangePasswordDialogFragment.ChangePasswordListener {
	
	/**
	 * Read from preferences in init(); defaults to "" when none is stored.
	 */
	private String mEmail;
	/**
	 * First user row from the database, reloaded on each init() call.
	 */
	private User mUser;
	
	@Override
	public void onCreate(Bundle in) {
		super.onCreate(in);
		setContentView(R.layout.settings);
		init();
	}
	
	public void onPhoneClicked(View v) {
		PhoneVerifyDialogFragment.showDialog(this);
	}
	
	/**
	 * Cached cities open the dialog at once; otherwise handle(GetCitiesResult) saves them and then
	 * opens it.
	 */
	public void onCityClicked(View v) {
		if (SelectCityState.getCities(this) != null) {
			SelectCityState.buildCityDialog(this);
		} else {
			execute(new GetCities());
		}
	}
	
	@Override
	public void handle(GetCitiesResult result) {
		if (result.isAuthorizationRequired) {
			authenticate();
		} else if (result.error == null && result.cities != null) {
			GetCitiesState.saveCities(this, result.cities);
			SelectCityState.buildCityDialog(this);
		} else {
			Toast.makeText(this, result.error, Toast.LENGTH_SHORT).show();
		}
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		// Settings is removed from the menu since this screen is already open.
		menu.removeItem(R.id.settings);
		return true;
	}
	
	@Override
	public void handle(PostCityResult result) {
		if (result.isAuthorisationRequired) {
			authenticate();
		} else if (result.error != null) {
			Toast.makeText(getApplicationContext(), result.error,
					Toast.LENGTH_SHORT).show();
		} else {
			// After a city change, getServiceList(null) is called when servicesExist() is false,
			// then init() refreshes the shown city.
			if (!servicesExist()) {
				getServiceList(null);
			}
			init();
		}
	}
	
	private void init() {
		mEmail = getSharedPreferences("Global",
				MODE_PRIVATE).getString("email", "");
		
		List<User> ul = getHelper().getRunTimeUserDao().queryForAll();
		// Without a user row nothing can be shown, so the screen finishes; the return keeps
		// ul.get(0) from running.
		if (ul == null || ul.size() < 1) {
			Toast.makeText(this, R.string.internal_error, Toast.LENGTH_SHORT)
					.show();
			finish();
			return;
		}
		// The first row is taken as the current user.
		mUser = ul.get(0);
		
		SyroniaManager manager = SyroniaManager.getInstance();
		
		// Anonymous users get the password and phone rows disabled and no email shown.
		if (manager.isAnonymous()) {
			findViewById(R.id.passwordLayout).setEnabled(false);
			findViewById(R.id.phoneLayout).setEnabled(false);
		} else {
			((TextView) findViewById(R.id.email)).setText(mEmail);
		}
		
		((TextView) findViewById(R.id.login)).setText(mUser.userName());
		((TextView) findViewById(R.id.name)).setText(mUser.firstName());
		((TextView) findViewById(R.id.family)).setText(mUser.lastName());
		((TextView) findViewById(R.id.nick)).setText(mUser.showingName());
		((TextView) findViewById(R.id.city)).setText(mUser.city().name());
		((TextView) findViewById(R.id.bonus)).setText(Integer
				.toString(mUser.bonus()));
		
		// A phone value of "None" leaves the phone field as laid out.
		if (!mUser.phone().equals("None")) {
			((TextView) findViewById(R.id.phone)).setText(mUser.phone());
		}
	}
	
	@Override
	public void getCode(String phoneNumber) {
		// getCode sends the number with a null code; verify() later sends the same number with the
		// entered code.
		execute(new PhoneVerify(phoneNumber, null));
	}
	
	@Override
	public void verify(String phoneNumber, String code) {
		execute(new PhoneVerify(phoneNumber, code));
	}
	
	@Override
	public void handle(PhoneVerifyResult result) {
		// Base handling runs first; the screen reloads only when the code was accepted, so the new
		// phone appears.
		super.handle(result);
		if (result.isCodeCorrect) {
			init();
		}
	}
	
	@Override
	public void onListDialogClick(int id) {
		// The dialog row id is turned into a city id through SelectCityState.
		execute(new PostCity(SelectCityState.getCityId(this, id)));
	}
	
	public void onPasswordClicked(View v) {
		ChangePasswordDialogFragment.showDialog(this);
	}
	
	@Override
	public void onChanged(String oldPassword, String newPassword,
			String confirmPassword) {
		execute(new ChangePassword(oldPassword, newPassword, confirmPassword));
	}
	
	@Override
	public void handle(ChangePasswordResult result) {
		// Checks run in order: authentication, success, a server message, field input errors, then
		// a generic network error.
		if (result.isAuthenticationRequired) {
			authenticate();
		} else if (result.success) {
			Toast.makeText(this, R.string.done, Toast.LENGTH_SHORT).show();
		} else if (result.error != null) {
			SyroniaDialogFragment.showDialog(result.error,
					getString(R.string.error), this);
		} else if (result.inputErrors != null) {
			SyroniaDialogFragment.showDialog(ChangePassword.getErrorsString(
					result.inputErrors, this), getString(R.string.error), this);
		} else {
			SyroniaDialogFragment.showDialog(
					getString(R.string.network_error),
					getString(R.string.error), this);
		}
	}
}
