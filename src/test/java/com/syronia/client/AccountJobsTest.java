/*
 * Robolectric tests drive the launcher CarInfoActivity and the activities it opens through real
 * clicks against the running SyroniaServer inherited from ServerTest, then check the views, the
 * "Global" shared preferences, the local database and the server itself. Robolectric does not
 * launch started activities here: each step takes the intent the previous activity recorded with
 * started(), which also checks its class, and builds that activity by hand, so steps must follow
 * the order in which the app fires them. Background requests are awaited with the inherited
 * waitFor, which keeps idling until its condition holds. serverLogin asks the server directly, so
 * the server's state is checked apart from the app's UI.
 */
package com.syronia.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.text.InputType;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.syronia.client.activities.About;
import com.syronia.client.activities.AuthorizationActivity;
import com.syronia.client.activities.CarInfoActivity;
import com.syronia.client.activities.SettingsActivity;
import com.syronia.client.activities.SignUpActivity;
import com.syronia.client.db.SyroniaDatabaseHelper;
import com.syronia.server.SyroniaServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/** Jobs 3-11: the account jobs, started from the launcher. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest extends ServerTest {

	/** Job 3: register from the login form; a bad form shows the server's field errors. */
	@Test
	public void signUpFromLoginFormShowsFieldErrorsThenCompletes() throws Exception {
		// The controller is kept, not just the activity, so that later the same launcher instance
		// can be handed a new intent with newIntent.
		ActivityController<CarInfoActivity> c = Robolectric.buildActivity(CarInfoActivity.class).setup();
		CarInfoActivity a = c.get();
		a.findViewById(R.id.register).performClick();
		// The click only records an intent; started() takes it and checks that it targets
		// SignUpActivity before the form is built from it.
		SignUpActivity s = Robolectric.buildActivity(SignUpActivity.class, started(a, SignUpActivity.class)).setup().get();
		// An address the server already knows plus two different passwords, so one request yields
		// two field errors in the same dialog.
		signUp(s, "ivan@example.com", "secret9", "other9");
		waitFor(() -> dialogText(s) != null);
		String errors = dialogText(s);
		// Each error is shown as the field's label from resources, a newline, then the server's
		// message.
		assertTrue(errors, errors.contains(s.getString(R.string.emailColon) + "\nA user with this e-mail already exists."));
		assertTrue(errors, errors.contains(s.getString(R.string.newPasswordAgain) + "\nThe two passwords do not match."));
		// The rejected form must leave no account behind: these credentials must not open a
		// session.
		assertFalse(serverLogin("ivan@example.com", "secret9"));
		// Closing the error dialog finishes the sign-up activity, so the second attempt needs a
		// fresh one built from a new intent.
		fragment(s, "SyroniaDialogFragment").getView().findViewById(R.id.ok).performClick();
		assertTrue(s.isFinishing());

		a.findViewById(R.id.register).performClick();
		SignUpActivity s2 = Robolectric.buildActivity(SignUpActivity.class, started(a, SignUpActivity.class)).setup().get();
		signUp(s2, "petr@example.com", "secret3", "secret3");
		// Success is seen by sign-up starting the next activity, which is the launcher again.
		waitFor(() -> shadowOf(s2).peekNextStartedActivity() != null);
		// Hands the intent to the existing launcher instance instead of building a new one, as
		// when an activity already on top is brought back.
		c.newIntent(started(s2, CarInfoActivity.class));
		waitFor(() -> a.findViewById(R.id.login).getVisibility() == View.VISIBLE
				&& a.getString(R.string.registrationIsComplete).equals(text(a, R.id.tv)));
		// The account made through the form must now be accepted by the server.
		assertTrue(serverLogin("petr@example.com", "secret3"));
	}

	/** Job 4: log out by the options menu and by the side menu; the local database is emptied. */
	@Test
	public void logOutFromOptionsMenuAndSideMenuReturnsToLoginWithEmptyDb() {
		CarInfoActivity a = loginToDashboard();
		// Goes through optionsMenu so the item comes from the menu the activity really builds.
		optionsMenu(a, R.id.logout);
		waitFor(() -> a.findViewById(R.id.login).getVisibility() == View.VISIBLE);
		// The default is "", so the check passes whether the key is removed or blank.
		assertEquals("", a.getSharedPreferences("Global", Context.MODE_PRIVATE).getString("sessionid", ""));
		assertEquals(0, db().getRunTimeUserDao().countOf());
		assertEquals(0, db().getRunTimeCarDao().countOf());

		// Logout cleared everything, so a fresh login is needed before the side-menu path can be
		// tried.
		type(a, R.id.editTextUsername, "ivan@example.com");
		type(a, R.id.editTextPassword, "secret1");
		a.findViewById(R.id.loginButton).performClick();
		// Waits for the car card, which shows only after the profile and cars are loaded again.
		waitFor(() -> a.findViewById(R.id.carName) != null && a.findViewById(R.id.carInfoState).getVisibility() == View.VISIBLE);
		// Unlike the options menu, the side-menu logout asks for confirmation first.
		sideMenuRow(a, R.string.logout).performClick();
		AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(a.getString(R.string.leaveAccount), shadowOf(confirm).getMessage().toString());
		confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(() -> a.findViewById(R.id.login).getVisibility() == View.VISIBLE);
		// The car panel must also be hidden, not only the login panel shown.
		assertEquals(View.GONE, a.findViewById(R.id.carInfoState).getVisibility());
		assertEquals(0, db().getRunTimeUserDao().countOf());
		assertEquals(0, db().getRunTimeCarDao().countOf());
	}

	/** Job 5: side menu Refresh reloads the profile and cars from the server. */
	@Test
	public void refreshFromSideMenuReloadsFromServer() {
		CarInfoActivity a = loginToDashboard();
		// The local tables are emptied first, so every value checked afterwards can only have come
		// from the server.
		db().getRunTimeCarDao().delete(db().getRunTimeCarDao().queryForAll());
		db().getRunTimeUserDao().delete(db().getRunTimeUserDao().queryForAll());
		sideMenuRow(a, R.string.refresh).performClick();
		// Checked right after the click, before any waiting: the refresh hides the car panel at
		// once, not after the response.
		assertEquals(View.GONE, a.findViewById(R.id.carInfoState).getVisibility());
		waitFor(() -> a.findViewById(R.id.carInfoState).getVisibility() == View.VISIBLE);
		assertEquals(1, db().getRunTimeCarDao().countOf());
		assertEquals("Golf 1.6 MT", text(a, R.id.carName));
		assertEquals("ivan", db().getRunTimeUserDao().queryForAll().get(0).userName());
	}

	/** Job 6: a 403 leads to the login screen saying the session expired; logging in carries on. */
	@Test
	public void expiredSessionAsksToLogInAgainAndCarriesOn() {
		CarInfoActivity a = loginToDashboard();
		// The server drops the session stored after login, so the next request sent with it fails.
		server.expireSession(a.getSharedPreferences("Global", Context.MODE_PRIVATE).getString("sessionid", ""));
		optionsMenu(a, R.id.refresh);
		// The login screen is started for a result, so the launcher waits for its answer before
		// going on.
		waitFor(() -> shadowOf(a).peekNextStartedActivityForResult() != null);
		assertEquals(a.getString(R.string.sessionHasExpired), text(a, R.id.tv));
		// The same intent is kept because receiveResult must be given the intent of the pending
		// request to deliver its result.
		Intent i = shadowOf(a).getNextStartedActivityForResult().intent;
		AuthorizationActivity auth = Robolectric.buildActivity(AuthorizationActivity.class, i).setup().get();
		assertEquals(a.getString(R.string.sessionHasExpired), text(auth, R.id.authorization_text));
		type(auth, R.id.editTextUsername, "ivan@example.com");
		type(auth, R.id.editTextPassword, "secret1");
		auth.findViewById(R.id.buttonLogin).performClick();
		waitFor(auth::isFinishing);
		// Robolectric does not pass the result back by itself; RESULT_OK tells the launcher the
		// new login worked.
		shadowOf(a).receiveResult(i, Activity.RESULT_OK, null);
		// The launcher does not reload by itself after the result; the retry button sends the
		// request again.
		a.findViewById(R.id.buttonRetry).performClick();
		waitFor(() -> a.findViewById(R.id.carInfoState).getVisibility() == View.VISIBLE);
		assertEquals("Golf 1.6 MT", text(a, R.id.carName));
	}

	/** Job 7: a first login without a city asks for one; Settings changes it, and keeps it when offline. */
	@Test
	public void homeCityChosenOnFirstLoginAndChangedInSettings() throws Exception {
		// This account has no home city yet, so the city list is offered right after login.
		CarInfoActivity a = login("olga@example.com", "secret2");
		waitFor(() -> listDialog(a) != null);
		pickFromListDialog(a, "Saint Petersburg");
		// After the city is chosen, the account with no cars ends on the no-cars message.
		waitFor(() -> a.getString(R.string.no_cars).equals(text(a, R.id.tv)));
		// The pick is stored in the user row as city id 2.
		assertEquals(2, db().getRunTimeUserDao().queryForAll().get(0).getCityId());

		optionsMenu(a, R.id.settings);
		// Opening Settings from the options menu records an intent, which is built here by hand.
		SettingsActivity s = Robolectric.buildActivity(SettingsActivity.class, started(a, SettingsActivity.class)).setup().get();
		assertEquals("Saint Petersburg", text(s, R.id.city));
		((View) s.findViewById(R.id.city).getParent()).performClick();
		// The row holding the city text is clicked through its parent, which opens the list
		// dialog.
		pickFromListDialog(s, "Moscow");
		waitFor(() -> "Moscow".equals(text(s, R.id.city)));
		// Moscow is stored as city id 1.
		assertEquals(1, db().getRunTimeUserDao().queryForAll().get(0).getCityId());

		// without a connection the change fails and the stored city stays
		server.stop();
		((View) s.findViewById(R.id.city).getParent()).performClick();
		// With the server stopped, this change cannot reach it.
		pickFromListDialog(s, "Saint Petersburg");
		// Waits until Settings reports no request running, which means the failed call has ended.
		waitFor(() -> !s.isInteractionInProcess());
		// Restarted on the port taken from base_url so the app's URL reaches it again, and the
		// field refers to the running server.
		server = SyroniaServer.start(Uri.parse(s.getString(R.string.base_url)).getPort());
		// Both the database and the screen keep the last city the server accepted.
		assertEquals(1, db().getRunTimeUserDao().queryForAll().get(0).getCityId());
		assertEquals("Moscow", text(s, R.id.city));
	}

	/** Job 8: side menu Settings shows the profile. */
	@Test
	public void settingsShowProfile() {
		// Settings is reached through the side menu and built from the intent it records.
		SettingsActivity s = settings(loginToDashboard());
		assertEquals("ivan@example.com", text(s, R.id.email));
		assertEquals("ivan", text(s, R.id.login));
		assertEquals("Ivan", text(s, R.id.name));
		assertEquals("Petrov", text(s, R.id.family));
		assertEquals("Moscow", text(s, R.id.city));
		assertEquals("+7 (912) 345-6789", text(s, R.id.phone));
	}

	/**
	 * Job 9: change the password in Settings; the show box shows the passwords as visible
	 * passwords and hides them again; a wrong old password shows the server's error.
	 */
	@Test
	public void changePasswordRejectsWrongOldOneThenChanges() throws Exception {
		SettingsActivity s = settings(loginToDashboard());
		s.findViewById(R.id.passwordLayout).performClick();
		DialogFragment f = fragment(s, "PW_DIALOG");
		CheckBox show = f.getView().findViewById(R.id.showCb);
		// The first click must switch every field to visible passwords and the second must switch
		// back; each variation is checked after its own click, e.g. TYPE_CLASS_TEXT |
		// TYPE_TEXT_VARIATION_VISIBLE_PASSWORD after the first.
		for (int variation : new int[] {InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD, InputType.TYPE_TEXT_VARIATION_PASSWORD}) {
			show.performClick();
			for (int id : new int[] {R.id.oldPw, R.id.newPw, R.id.newPwAgain})
				assertEquals(InputType.TYPE_CLASS_TEXT | variation, ((EditText) f.getView().findViewById(id)).getInputType());
		}
		// A wrong old password with matching new ones, so only the old-password error can come
		// back.
		fillPasswords(f, "wrong1", "newpass1", "newpass1");
		waitFor(() -> dialogText(s) != null);
		assertTrue(dialogText(s), dialogText(s).contains("The old password is incorrect."));
		// changePassword opens the dialog again and sends the right old password with the new one
		// twice.
		changePassword(s, "secret1", "newpass1");
		waitFor(() -> s.getString(R.string.done).equals(ShadowToast.getTextOfLatestToast()));
		// The server must now accept the new password.
		assertTrue(serverLogin("ivan@example.com", "newpass1"));
	}

	/** Job 10: verify a phone with the code the server sends; a wrong code is refused. */
	@Test
	public void phoneVerifiedWithServersCode() {
		SettingsActivity s = settings(loginToDashboard());
		String phone = "+7 (903) 111-2233";
		s.findViewById(R.id.phoneLayout).performClick();
		View d = fragment(s, "VERI_DIALOG").getView();
		((EditText) d.findViewById(R.id.phone_value)).setText(phone);
		// Asks the server to send a code to this number.
		d.findViewById(R.id.getCode).performClick();
		waitFor(() -> s.getString(R.string.codeIsSent).equals(ShadowToast.getTextOfLatestToast()));
		((EditText) d.findViewById(R.id.code_value)).setText("x" + server.phoneCode(phone));
		// The code typed just before has an extra leading "x", so it can never equal the server's
		// code and verifying must fail.
		d.findViewById(R.id.verifyCode).performClick();
		waitFor(() -> s.getString(R.string.incorrect_code).equals(ShadowToast.getTextOfLatestToast()));
		// A refused code leaves the shown phone unchanged.
		assertEquals("+7 (912) 345-6789", text(s, R.id.phone));

		// The dialog is opened again and a new code is asked for.
		s.findViewById(R.id.phoneLayout).performClick();
		View d2 = fragment(s, "VERI_DIALOG").getView();
		((EditText) d2.findViewById(R.id.phone_value)).setText(phone);
		d2.findViewById(R.id.getCode).performClick();
		// Waits for the code and also for the request to finish, so the verify click is not made
		// while the app is still busy.
		waitFor(() -> server.phoneCode(phone) != null && !s.isInteractionInProcess());
		((EditText) d2.findViewById(R.id.code_value)).setText(server.phoneCode(phone));
		d2.findViewById(R.id.verifyCode).performClick();
		waitFor(() -> phone.equals(text(s, R.id.phone)));
		assertEquals(s.getString(R.string.verified), ShadowToast.getTextOfLatestToast());
		// The verified number must also be saved in the local user row.
		assertEquals(phone, db().getRunTimeUserDao().queryForAll().get(0).phone());
	}

	/** Job 11: About from the info button of the login panel and from the side menu. */
	@Test
	public void aboutFromInfoButtonAndSideMenu() {
		// A fresh launcher, before any login, shows the login panel with its info button.
		CarInfoActivity first = Robolectric.buildActivity(CarInfoActivity.class).setup().get();
		first.findViewById(R.id.info).performClick();
		About about = Robolectric.buildActivity(About.class, started(first, About.class)).setup().get();
		// The version text must begin with the version label and a space.
		assertTrue(text(about, R.id.version).startsWith(about.getString(R.string.version) + " "));

		CarInfoActivity a = loginToDashboard();
		sideMenuRow(a, R.string.about).performClick();
		// Only the started intent is checked here; the About screen is not built a second time.
		started(a, About.class);
	}

	/** The launcher recreated while cities load keeps loading them, no retry panel. */
	@Test
	public void recreatingLauncherWhileCitiesLoadStillOffersCities() {
		// Collects the background tasks instead of running them.
		List<Runnable> held = new ArrayList<>();
		// AsyncTasks are queued in held, so the test decides when each one runs.
		ShadowPausedAsyncTask.overrideExecutor(held::add);
		ActivityController<CarInfoActivity> c = Robolectric.buildActivity(CarInfoActivity.class).setup();
		type(c.get(), R.id.editTextUsername, "olga@example.com");
		type(c.get(), R.id.editTextPassword, "secret2");
		c.get().findViewById(R.id.loginButton).performClick();
		// the profile stores "email" in the step that starts GetCities, which stays held
		waitFor(() -> c.get().getSharedPreferences("Global", Context.MODE_PRIVATE).contains("email") || run(held));
		// Exactly one task is left waiting: the city loading queued by that last step.
		assertEquals(1, held.size());
		// The launcher is destroyed and rebuilt while the city loading is still waiting to run.
		c.recreate();
		CarInfoActivity a = c.get();
		// The new instance must show the loading message, not a retry panel.
		assertEquals(a.getString(R.string.loading), text(a, R.id.tv));
		// Running the held task now must deliver the cities to the rebuilt instance, which shows
		// the list dialog.
		waitFor(() -> run(held) || listDialog(a) != null);
		assertEquals(a.getString(R.string.select_city), text(a, R.id.tv));
	}

	/** Runs the held background tasks on this thread; false, so waitFor goes on idling. */
	private static boolean run(List<Runnable> held) {
		// Tasks run in queue order, and any task queued while one runs is picked up because the
		// loop checks the list again.
		while (!held.isEmpty())
			held.remove(0).run();
		// Always false, so when used inside a waitFor condition it only drains the queue and never
		// ends the wait itself.
		return false;
	}

	// helpers

	/** Selects an item of the options menu as the activity builds it. */
	private static void optionsMenu(Activity a, int id) {
		// A menu built in memory is filled by the activity itself, so the item chosen is one the
		// activity really offers.
		RoboMenu m = new RoboMenu(a);
		// Create, then prepare, then select, as the platform calls them, so items hidden or
		// changed in onPrepareOptionsMenu are handled as in the app.
		a.onCreateOptionsMenu(m);
		a.onPrepareOptionsMenu(m);
		a.onOptionsItemSelected(m.findItem(id));
	}

	private static SyroniaDatabaseHelper db() {
		// Every test reads the database through the singleton's helper.
		return SyroniaManager.getInstance().getHelper();
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static Intent started(Activity from, Class<?> cls) {
		// Takes the next recorded intent, so each call consumes one start, and checks that its
		// component class is the expected one.
		Intent i = shadowOf(from).getNextStartedActivity();
		assertEquals(cls.getName(), i.getComponent().getClassName());
		return i;
	}

	private static DialogFragment fragment(FragmentActivity a, String tag) {
		// Gives null while no fragment has this tag.
		return (DialogFragment) a.getSupportFragmentManager().findFragmentByTag(tag);
	}

	/** The text of the error dialog (SyroniaDialogFragment), or null while none is shown. */
	private static String dialogText(FragmentActivity a) {
		DialogFragment f = fragment(a, "SyroniaDialogFragment");
		// Null while no error fragment is present, which waitFor uses to wait for the dialog.
		return f == null ? null : ((TextView) f.getView().findViewById(R.id.text)).getText().toString();
	}

	/** Opens the side menu and returns its row with the given title. */
	private static View sideMenuRow(CarInfoActivity a, int title) {
		// The menu must be open before its rows can be found.
		a.findViewById(R.id.menu).performClick();
		return menuRow(a, title);
	}

	private static SettingsActivity settings(CarInfoActivity a) {
		sideMenuRow(a, R.string.settings).performClick();
		// The activity is built from the intent that the side-menu click recorded.
		return Robolectric.buildActivity(SettingsActivity.class, started(a, SettingsActivity.class)).setup().get();
	}

	/** Fills the three fields of the password dialog (shared by sign-up) and submits. */
	private static void fillPasswords(DialogFragment f, String first, String pw, String pw2) {
		// The first field is the old password in Settings; sign-up passes the e-mail into it.
		View v = f.getView();
		((EditText) v.findViewById(R.id.oldPw)).setText(first);
		((EditText) v.findViewById(R.id.newPw)).setText(pw);
		((EditText) v.findViewById(R.id.newPwAgain)).setText(pw2);
		// The apply button sends the form as the user would.
		v.findViewById(R.id.onApplyPw).performClick();
	}

	private static void signUp(SignUpActivity s, String email, String pw, String pw2) {
		// The sign-up form reuses the password dialog: its first field takes the e-mail.
		fillPasswords(fragment(s, "SIGNUP_DIALOG"), email, pw, pw2);
	}

	private static void changePassword(SettingsActivity s, String old, String pw) {
		s.findViewById(R.id.passwordLayout).performClick();
		// The new password goes into both new fields, so only the old one can be wrong.
		fillPasswords(fragment(s, "PW_DIALOG"), old, pw, pw);
	}

	/** Asks the server directly whether it accepts these credentials. */
	private static boolean serverLogin(String email, String password) throws Exception {
		HttpURLConnection h = (HttpURLConnection) new URL(
				RuntimeEnvironment.getApplication().getString(R.string.base_url) + "/api/login/").openConnection();
		// Enabling output makes the connection send a POST with the form body.
		h.setDoOutput(true);
		try (OutputStream o = h.getOutputStream()) {
			// The values are joined as they are, without URL encoding.
			o.write(("email=" + email + "&password=" + password).getBytes(StandardCharsets.UTF_8));
		}
		// The credentials count as accepted when the response text contains "sessionid".
		return new String(h.getInputStream().readAllBytes(), StandardCharsets.UTF_8).contains("sessionid");
	}
}
