/*
 * Root screen whose behaviour is delegated to the current State object. Every interaction result,
 * retry, dialog click, activity result, menu event, resume and pause is forwarded to mState.
 * changeState swaps the state and runs its process() at once. The first state depends on whether a
 * session id is stored: ReadUserState if one is, AuthenticationState if not. The state tag is kept
 * across recreation, and other screens can switch the state or force a refresh through the STATE
 * intent extra.
 */
package com.syronia.client.activities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.syronia.client.ISyroniaInteraction;
import com.syronia.client.ISyroniaInteractionResult;
import com.syronia.client.R;
import com.syronia.client.activities.fragments.SyroniaListDialogFragment;
import com.syronia.client.activities.state.AuthenticationState;
import com.syronia.client.activities.state.IStateOwner;
import com.syronia.client.activities.state.ReadUserState;
import com.syronia.client.activities.state.State;
import com.syronia.client.interactions.db.ReadUserProfileResult;
import com.syronia.client.interactions.db.RefreshDbResult;
import com.syronia.client.interactions.net.AuthorizationResult;
import com.syronia.client.interactions.net.BaseNetInteraction;
import com.syronia.client.interactions.net.ChangeVersion;
import com.syronia.client.interactions.net.ChangeVersionResult;
import com.syronia.client.interactions.net.DeleteCar;
import com.syronia.client.interactions.net.DeleteCarResult;
import com.syronia.client.interactions.net.GetCarsResult;
import com.syronia.client.interactions.net.GetCitiesResult;
import com.syronia.client.interactions.net.GetUserProfileResult;
import com.syronia.client.interactions.net.GetVersions;
import com.syronia.client.interactions.net.GetVersionsResult;
import com.syronia.client.interactions.net.PostCityResult;
import com.syronia.client.interactions.net.SessionHasExpiredResult;
import com.syronia.client.interactions.net.UpdateMileage;
import com.syronia.client.interactions.net.UpdateMileageResult;

public class CarInfoActivity extends BaseActivity implements IStateOwner,
		SyroniaListDialogFragment.OnItemClickListener {

	public static final int ADD_CAR = 100;
	/**
	 * Key for the state tag, used in the saved Bundle and in intents sent to this activity.
	 */
	public static final String STATE = "STATE";

	/**
	 * Set in onCreate or by changeState.
	 */
	private State mState;

	/**
	 * process() runs synchronously, so the new state's work starts before the caller continues.
	 */
	public void changeState(State state) {
		mState = state;
		mState.process();
	}

	private void handleResult(ISyroniaInteractionResult result) {
		mState.handle(result);
	}

	@Override
	public void onCreate(Bundle savedState) {
		super.onCreate(savedState);
		setContentView(R.layout.states);
		// Runs only as the task's root; a copy started on top of another activity finishes at once
		// without building a state.
		if (!isTaskRoot())
			finish();
		else if (savedState != null) {
			// A missing tag falls back to ReadUserState.
			String stateTag = savedState.getString(STATE);
			if (stateTag != null)
				mState = State.getState(stateTag, this);
			else
				mState = new ReadUserState(this);
			// process() is not run again for these three restored states; every other restored
			// state restarts its work.
			if (!mState.getTag().equals(State.States.SELECT_CAR.name())
					&& !mState.getTag().equals(State.States.SELECT_CITY.name())
					&& !mState.getTag().equals(State.States.ADD_CAR.name()))
				mState.process();
		} else if (mState == null) {
			mState = getInitialState();
			mState.process();
		}
	}

	private State getInitialState() {
		// The session id comes from the "Global" preferences. An empty or absent value, which
		// defaults to "", leads to AuthenticationState.
		String sessionId = getSharedPreferences("Global", MODE_PRIVATE)
				.getString("sessionid", "");
		return sessionId != null && !sessionId.equals("") ? new ReadUserState(
				this) : new AuthenticationState(this);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		// Integer.MIN_VALUE marks an absent CAR_INDEX extra, so only real indices are stored.
		int index = intent.getIntExtra("CAR_INDEX", Integer.MIN_VALUE);
		if (index != Integer.MIN_VALUE)
			saveIndexToSharedPrefs(index);
		String stateTag = intent.getStringExtra(STATE);
		if (stateTag != null) {
			// A REFRESH tag goes through refresh(false), which removes CAR_INDEX from the
			// preferences, including one just stored from this intent.
			if (stateTag.equals(State.States.REFRESH.name()))
				refresh(false);
			else
				changeState(State.getState(stateTag, this));
		}
	}

	private void saveIndexToSharedPrefs(int index) {
		SharedPreferences.Editor editor = getSharedPreferences("Global", MODE_PRIVATE).edit();
		editor.putInt("CAR_INDEX", index);
		// commit writes synchronously, so later reads of "Global" see the new index.
		editor.commit();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Only the tag is saved; onCreate rebuilds the state object from it with State.getState.
		outState.putString(STATE, mState.getTag());
	}

	/**
	 * Each of these handle overloads only forwards to the current state, which decides what the
	 * result means; an expired session is handled separately further down.
	 */
	@Override
	public void handle(RefreshDbResult result) {
		handleResult(result);
	}

	@Override
	public void handle(ReadUserProfileResult result) {
		handleResult(result);
	}

	@Override
	public void handle(GetUserProfileResult result) {
		handleResult(result);
	}

	@Override
	public void handle(PostCityResult result) {
		handleResult(result);
	}

	@Override
	public void handle(AuthorizationResult result) {
		handleResult(result);
	}

	@Override
	public void handle(ChangeVersionResult result) {
		handleResult(result);
	}

	@Override
	public void handle(UpdateMileageResult result) {
		handleResult(result);
	}

	@Override
	public void handle(GetVersionsResult result) {
		handleResult(result);
	}

	@Override
	public void handle(GetCarsResult result) {
		handleResult(result);
	}

	@Override
	public void handle(DeleteCarResult result) {
		handleResult(result);
	}

	@Override
	public void handle(GetCitiesResult result) {
		handleResult(result);
	}

	@Override
	public void onInteractionStarted(ISyroniaInteraction interaction) {
		// Only these four net interactions reach the base implementation; other net interactions
		// and every non-net interaction start without it.
		if (interaction instanceof BaseNetInteraction) {
			BaseNetInteraction inter = (BaseNetInteraction) interaction;
			if (inter.getTag().equals(GetVersions.class.getSimpleName())
					|| inter.getTag().equals(
							UpdateMileage.class.getSimpleName())
					|| inter.getTag().equals(
							ChangeVersion.class.getSimpleName())
					|| inter.getTag().equals(DeleteCar.class.getSimpleName()))
				super.onInteractionStarted(interaction);
		}
	}

	@Override
	public void onInteractionCancelled(ISyroniaInteraction interaction) {
		// cancellation is ignored here
	}

	public void retry(View view) {
		mState.retry();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code AUTHORIZATION is never passed to the state.
		if (requestCode != AUTHORIZATION)
			mState.onActivityResult(requestCode, resultCode, data);
	}

	public void onInfo(View view) {
		startActivity(new Intent(this, About.class));
	}

	public void onRegisterPressed(View view) {
		startActivity(new Intent(getApplicationContext(),
				SignUpActivity.class));
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Returning false while an interaction runs keeps the menu from being shown; otherwise the
		// base class rebuilds the common menu and the state may adjust it.
		if (isInteractionInProcess())
			return false;
		super.onPrepareOptionsMenu(menu);
		return mState.onPrepareOptionsMenu(menu);
	}

	public void toast(String string, int lenght) {
		Toast.makeText(this, string, lenght).show();
	}

	public void startNewActivityForResult(Intent intent, int requestCode) {
		startActivityForResult(intent, requestCode);
	}

	public void startNewActivity(Intent intent) {
		startActivity(intent);
	}

	public Context getContext() {
		return this;
	}

	@Override
	public void onListDialogClick(int id) {
		mState.onClick(id);
	}

	@Override
	public void onResume() {
		super.onResume();
		mState.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
		mState.onPause();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// The state gets the first chance to consume the item; only unconsumed items reach the
		// shared handling below.
		if (mState != null && mState.onOptionsItemSelected(item))
			return true;

		switch (item.getItemId()) {
		case R.id.logout:
			// Clearing "Global" drops the stored session id and car index, so the refresh that
			// follows starts without a session.
			getSharedPreferences("Global", Context.MODE_PRIVATE).edit().clear()
					.commit();
			refresh(false);
			break;

		case R.id.log_in:
			authenticate();
			break;

		case R.id.refresh:
			refresh(false);
			break;
		default:
			return super.onOptionsItemSelected(item);
		}

		return true;
	}

	/**
	 * With keepCarIdSaved false, CAR_INDEX is removed before the switch to the REFRESH state.
	 */
	public void refresh(boolean keepCarIdSaved) {
		if (!keepCarIdSaved) {
			SharedPreferences prefs = getSharedPreferences("Global",
					Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = prefs.edit();
			editor.remove("CAR_INDEX");
			editor.commit();
		}
		changeState(State.getState(State.States.REFRESH.name(), this));
	}

	@Override
	public void handle(SessionHasExpiredResult result) {
		// The state is looked up by a tag taken from a string resource and is processed before
		// authenticate(true) is called.
		changeState(State.getState(getString(R.string.sessionHasExpired), this));
		authenticate(true);
	}

	public void onNewExpenceClicked(View view) {
		startActivity(new Intent(this, AddExpenseActivity.class));
	}
}
