/*
 * Runs the car screens end to end under Robolectric. Each test logs in with the base class
 * helpers, taps through the dashboard, the side menu and the selection screens, and checks both
 * the views and, through direct HTTP calls, what the server stored. Robolectric does not run
 * started activities by itself, so each one is taken with next. Once it finishes, handBack passes
 * its result back up the chain so the caller reacts as it would on a device. Mileage and
 * maintenance figures are compared as six-character strings built from the wheel widgets by
 * wheels. The session id and the chosen car index are read from the "Global" shared preferences
 * through prefs and sid.
 */
package com.syronia.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.syronia.client.activities.AddCarVersionActivity;
import com.syronia.client.activities.CarInfoActivity;
import com.syronia.client.activities.ListCarActivity;
import com.syronia.client.activities.PostCarActivity;
import com.syronia.client.activities.SelectionActivity;
import com.syronia.client.activities.UpdateMilageActivity;
import com.syronia.client.activities.fragments.SyroniaAlertDialog;
import com.syronia.client.activities.fragments.SyroniaDialogFragment;
import com.syronia.client.activities.fragments.SyroniaListDialogFragment;
import com.syronia.client.db.objects.Mileage;
import com.syronia.client.utils.SyroniaUtils;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.Map;

import kankan.wheel.widget.WheelView;

/** Jobs 12 to 19: the cars, from the launcher's dashboard and side menu. */
@RunWith(RobolectricTestRunner.class)
public class CarJobsTest extends ServerTest {
	/**
	 * Six wheel ids per reading, leftmost digit first: the dashboard mileage, the maintenance
	 * target, the new-car form and the mileage update screen. wheels reads them in array order, so
	 * reordering an array reorders the digits it returns.
	 */
	private static final int[] DASH = { R.id.mi_2, R.id.mi_3, R.id.mi_4, R.id.mi_5, R.id.mi_6, R.id.mi_7 };
	private static final int[] MAINT = { R.id.ma_2, R.id.ma_3, R.id.ma_4, R.id.ma_5, R.id.ma_6, R.id.ma_7 };
	private static final int[] POST = { R.id.n_2, R.id.n_3, R.id.n_4, R.id.n_5, R.id.n_6, R.id.n_7 };
	private static final int[] UPDATE = { R.id.m_2, R.id.m_3, R.id.m_4, R.id.m_5, R.id.m_6, R.id.m_7 };

	@Test
	public void job12_userWithoutCarsGetsTheAddCarPanel() {
		// Logs in as an account that has no cars.
		CarInfoActivity a = login("olga@example.com", "secret2");
		AlertDialog cities = dialog(a, SyroniaListDialogFragment.TAG);
		// The list dialog that appears after login is answered with its first row; only after that
		// is the next screen started.
		shadowOf(cities).clickOnItem(0);
		// peek leaves the started intent in place, so the last assertion can still take it with
		// getNextStartedActivity.
		waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
		assertEquals(a.getString(R.string.no_cars), text(a, R.id.tv));
		assertEquals(a.getString(R.string.add_car), text(a, R.id.buttonRetry));
		assertEquals(View.GONE, a.findViewById(R.id.carInfoState).getVisibility());
		assertEquals(SelectionActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void job13_addCarFromSideMenuThroughMakeModelYearVersionAndMileageWheels() {
		// Starts from a dashboard already showing the account's first car, which is why the car
		// added here ends up at CAR_INDEX 2.
		CarInfoActivity a = loginToDashboard();
		a.findViewById(R.id.menu).performClick();
		menuRow(a, a.getString(R.string.add_car)).performClick();
		Activity makes = next(a, SelectionActivity.class);
		pick(makes, "Toyota");
		Activity models = next(makes, SelectionActivity.class);
		pick(models, "Camry");
		Activity years = next(models, SelectionActivity.class);
		pick(years, "2011");
		Activity versions = next(years, SelectionActivity.class);
		// The versions screen title ends with a trailing space. The form's title, once a version
		// is picked, has no trailing space.
		assertEquals("Toyota > Camry > 2011 ", text(versions, R.id.carName));
		pick(versions, "Camry 2.5 AT");
		PostCarActivity post = next(versions, PostCarActivity.class);
		assertEquals("Toyota > Camry > 2011 > Camry 2.5 AT", text(post, R.id.carName));
		// Wheel positions 0,3,5,0,0,0 spell a starting mileage of 035000, which the dashboard must
		// show once the car is added.
		int[] digits = { 0, 3, 5, 0, 0, 0 };
		for (int i = 0; i < POST.length; i++)
			((WheelView) post.findViewById(POST[i])).setCurrentItem(digits[i]);
		post.findViewById(R.id.buttonSubmit).performClick();
		// Submitting posts the car and finishes the form; the chain below is unwound only after
		// that.
		waitFor(post::isFinishing);
		Activity[] chain = { a, makes, models, years, versions, post };
		// Results go back from the innermost screen outwards: the form hands to versions first and
		// makes hands to the dashboard last. This is the order a real back stack delivers them, so
		// each caller sees its child's result before it reports to its own caller.
		for (int i = chain.length - 1; i > 0; i--)
			handBack(chain[i], chain[i - 1]);

		waitFor(() -> "Camry 2.5 AT".equals(text(a, R.id.carName)));
		assertEquals("035000", wheels(a, DASH));
		assertEquals("040000", wheels(a, MAINT));
		// The new car's own next maintenance, not the first car's.
		assertEquals("[Every 10000 km or 12 months, Oil and oil filter change, Every 40000 km or 24 months, Brake fluid change]", rowTitles(a.findViewById(R.id.activities_list)));
		// The added car becomes the selected one; job15 shows the first car at index 1.
		assertEquals(2, prefs().getInt("CAR_INDEX", 0));
	}

	@Test
	public void job14_proposeMissingCarWithEngineAndBody() {
		// Opens the first selection screen (the makes) and, from its footer, the proposal form.
		SelectionActivity makes = openMakes(loginToDashboard());
		AddCarVersionActivity p = proposeForm(makes);
		// Submit stays off on the empty form; the fields below are filled before it is pressed.
		assertFalse(p.findViewById(R.id.buttonSubmit).isEnabled());
		type(p, R.id.makeEdit, "Skoda");
		type(p, R.id.modelEdit, "Octavia");
		type(p, R.id.prodYear, "2012");
		type(p, R.id.engineVolumeEdit, "1.8");
		((Spinner) p.findViewById(R.id.motorTypeSpinner)).setSelection(2);
		((Spinner) p.findViewById(R.id.bodyTypeSpinner)).setSelection(4);
		// The spinner positions set above, 2 and 4, must map to the engine type and body style
		// strings the server records at the end.
		p.findViewById(R.id.buttonSubmit).performClick();
		// The server's answer is shown in the one-button dialog. Closing it with ok finishes the
		// form.
		View shown = okDialog(p);
		assertEquals(p.getString(R.string.carProposalAdded), text(shown, R.id.text));
		shown.findViewById(R.id.ok).performClick();
		assertTrue(p.isFinishing());
		// carProposals gives what the test server received; entry 0 is this submission. Four
		// fields are joined with spaces so one assertion covers them.
		Map<String, String> sent = server.carProposals().get(0);
		assertEquals("Skoda Octavia 2012 1.8", sent.get("make") + " " + sent.get("model") + " " + sent.get("year") + " " + sent.get("engine_volume"));
		// The chosen engine and body are sent.
		assertEquals("Diesel", sent.get("engine_type"));
		assertEquals("estate", sent.get("body_style"));
	}

	@Test
	public void job15_chooseCarFromTheListThenFromTheSideMenu() throws Exception {
		// Logs in directly over HTTP and adds a second car, version 4, before the app logs in. The
		// account then has two cars and the app starts with none selected.
		String sid = new JSONObject(http("POST", "/api/login/", "email=ivan@example.com&password=secret1", null)).getString("sessionid");
		http("POST", "/api/profile/car/", "version_id=4&year=2011&mileage=35000", sid);
		CarInfoActivity a = login("ivan@example.com", "secret1");
		waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
		assertEquals(a.getString(R.string.no_car_is_selected), text(a, R.id.tv));
		// With no car selected, the app opens the car list itself. Adapter position 1 is the car
		// just added.
		ListCarActivity list = next(a, ListCarActivity.class);
		ListView lv = list.findViewById(R.id.cars_list);
		assertEquals(2, lv.getAdapter().getCount());
		assertEquals("Camry 2.5 AT", text(lv.getAdapter().getView(1, null, lv), R.id.text));
		lv.performItemClick(null, 1, 1);
		assertTrue(list.isFinishing());
		// The list has finished, so its result is handed to the dashboard.
		handBack(list, a);
		// The car's id, not its name column, is the index chosen.
		waitFor(() -> "Camry 2.5 AT".equals(text(a, R.id.carName)));
		assertEquals("035000", wheels(a, DASH));

		a.findViewById(R.id.menu).performClick();
		// Choosing a car from the side menu involves no other activity. The name, the wheels and
		// CAR_INDEX change at once, without handBack.
		menuRow(a, "Golf 1.6 MT").performClick();
		assertEquals("Golf 1.6 MT", text(a, R.id.carName));
		assertEquals("041200", wheels(a, DASH));
		assertEquals(1, prefs().getInt("CAR_INDEX", 0));
	}

	@Test
	public void job16_dashboardShowsMileageMaintenanceWorksDetailsAndPicture() {
		// The controller is kept so the test can pause and resume the dashboard later.
		ActivityController<CarInfoActivity> c = launchToDashboard();
		CarInfoActivity a = c.get();
		assertEquals("Golf 1.6 MT", text(a, R.id.carName));
		assertEquals("041200", wheels(a, DASH));
		// day(-15) is the date fifteen days before today, written in the user's date format.
		assertEquals(day(-15), text(a, R.id.mileageDate));
		assertEquals("045000", wheels(a, MAINT));
		// 3800 is 45000 minus 41200. With integer arithmetic, 3800 * 365 / 20000 = 1387000 / 20000
		// = 69, so the expected date is day(54), 54 days after today.
		assertEquals(day(-15 + 3800 * 365 / 20000), text(a, R.id.maintenanceDate));
		assertEquals("[Every 15000 km or 12 months, Oil and oil filter change]", rowTitles(a.findViewById(R.id.activities_list)));
		// The button is expected to be visible once a car with maintenance data is shown.
		assertEquals(View.VISIBLE, a.findViewById(R.id.fnbbutton).getVisibility());
		assertEquals("2010 A123BC77 hatchback, 5 doors 1.6 l, 105 hp 5-speed manual",
				String.join(" ", text(a, R.id.production_date_value), text(a, R.id.registration_number_value),
						text(a, R.id.body_value), text(a, R.id.engine_value), text(a, R.id.transmission_value)));
		ImageView picture = a.findViewById(R.id.car_image);
		// The picture is the one downloaded from the server, not the placeholder.
		waitFor(() -> shadowOf(picture.getDrawable()).getCreatedFromResId() == -1);

		// An older, lower reading stored after the latest one: the date beside the highest
		// mileage stays that reading's own.
		Mileage old = new Mileage(30000, "2012-03-14");
		// The extra reading is attached to car 1 straight through the local DAO, so the server
		// never sees it.
		old.setCar(SyroniaManager.getInstance().getHelper().getRunTimeCarDao().queryForId(1));
		SyroniaManager.getInstance().getHelper().getRunTimeMileageDao().create(old);
		// Pause then resume so the dashboard goes through its resume path again with the extra row
		// stored.
		c.pause().resume();
		assertEquals("041200", wheels(a, DASH));
		assertEquals(day(-15), text(a, R.id.mileageDate));
	}

	@Test
	public void job17_updateMileageOnTheWheels() throws Exception {
		ActivityController<CarInfoActivity> c = launchToDashboard();
		CarInfoActivity a = c.get();
		// Pausing right after the tap mirrors what happens when the update screen covers the
		// dashboard. The later resume is what has to bring the dashboard up to date.
		a.findViewById(R.id.changeMileage).performClick();
		c.pause();
		UpdateMilageActivity u = next(a, UpdateMilageActivity.class);
		// The update screen opens on the current reading.
		assertEquals("041200", wheels(u, UPDATE));
		// The submit button stays off until a wheel changes the reading.
		assertFalse(u.findViewById(R.id.mileage_button).isEnabled());
		// UPDATE[2] is the third wheel. Dragging it up two items turns its 1 into 3, which makes
		// 041200 into 043200.
		drag(u.findViewById(R.id.m_4), 2);
		assertEquals("043200", wheels(u, UPDATE));
		assertTrue(u.findViewById(R.id.mileage_button).isEnabled());
		u.findViewById(R.id.mileage_button).performClick();
		waitFor(u::isFinishing);
		// The done toast is shown before the screen finishes.
		assertEquals(u.getString(R.string.done), ShadowToast.getTextOfLatestToast());
		c.resume();
		assertEquals("043200", wheels(a, DASH));
		// day(0) is today: a reading is dated on the day it was entered.
		assertEquals(day(0), text(a, R.id.mileageDate));
		// The server, read with the stored session, holds the new value too.
		assertEquals(43200, new JSONObject(http("GET", "/api/profile/car/1/", null, sid())).getJSONObject("mileage").getInt("value"));
	}

	@Test
	public void job18_changeVersionFromSideMenu() throws Exception {
		CarInfoActivity a = loginToDashboard();
		a.findViewById(R.id.menu).performClick();
		// findViewWithTag("name") finds the side menu row of the selected car. Its opt_0 button
		// opens the version list; opt_1 (job19) asks to delete the car.
		View selected = a.findViewById(R.id.menuList).findViewWithTag("name");
		selected.findViewById(R.id.opt_0).performClick();
		AlertDialog versions = dialog(a, SyroniaListDialogFragment.TAG);
		// Only one other version is offered for this car, so item 0 is the one chosen.
		assertEquals(1, versions.getListView().getAdapter().getCount());
		assertEquals("Golf 1.4 TSI DSG", versions.getListView().getAdapter().getItem(0));
		shadowOf(versions).clickOnItem(0);
		waitFor(() -> "Golf 1.4 TSI DSG".equals(text(a, R.id.carName)));
		assertEquals(a.getString(R.string.done), ShadowToast.getTextOfLatestToast());
		// The side menu row shows the new version name as well as the dashboard.
		assertEquals("Golf 1.4 TSI DSG", text(selected, R.id.text));
		assertEquals("1.4 l TSI, 122 hp 7-speed DSG", text(a, R.id.engine_value) + " " + text(a, R.id.transmission_value));
		// The server now records version 2 for car 1.
		assertEquals(2, new JSONObject(http("GET", "/api/profile/car/1/", null, sid())).getJSONObject("version").getInt("id"));
	}

	@Test
	public void job19_deleteCarAfterConfirming() throws Exception {
		CarInfoActivity a = loginToDashboard();
		a.findViewById(R.id.menu).performClick();
		// opt_1 on the selected car's row opens the delete confirmation.
		a.findViewById(R.id.menuList).findViewWithTag("name").findViewById(R.id.opt_1).performClick();
		AlertDialog confirm = dialog(a, SyroniaAlertDialog.TAG);
		// The question is the delete_car string followed by a question mark.
		assertEquals(a.getString(R.string.delete_car) + "?", shadowOf(confirm).getMessage().toString());
		confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(() -> a.getString(R.string.no_cars).equals(text(a, R.id.tv)));
		assertEquals(View.GONE, a.findViewById(R.id.carInfoState).getVisibility());
		// After deletion the profile's cars object has no entries.
		assertEquals(0, new JSONObject(http("GET", "/api/profile/", null, sid())).getJSONObject("cars").length());
	}

	@Test
	public void proposalWithBadYearShowsServerErrorAndKeepsForm() {
		AddCarVersionActivity p = proposeForm(openMakes(loginToDashboard()));
		type(p, R.id.makeEdit, "Skoda");
		type(p, R.id.modelEdit, "Octavia");
		// A two-digit year goes to the server, which rejects it. The message appears in the
		// one-button dialog, ok leaves the form open, and no proposal is stored.
		type(p, R.id.prodYear, "12");
		p.findViewById(R.id.buttonSubmit).performClick();
		View shown = okDialog(p);
		assertTrue(text(shown, R.id.text).contains("Enter a year of 4 digits."));
		shown.findViewById(R.id.ok).performClick();
		assertFalse(p.isFinishing());
		assertTrue(server.carProposals().isEmpty());
	}

	@Test
	public void mileageBelowTheLastReadingIsRefused() throws Exception {
		CarInfoActivity a = loginToDashboard();
		a.findViewById(R.id.changeMileage).performClick();
		UpdateMilageActivity u = next(a, UpdateMilageActivity.class);
		// UPDATE[1] is the second wheel. Dragging it down one item makes 041200 into 031200, below
		// the stored reading.
		drag(u.findViewById(R.id.m_3), -1);
		assertEquals("031200", wheels(u, UPDATE));
		u.findViewById(R.id.mileage_button).performClick();
		waitFor(() -> ShadowToast.getLatestToast() != null);
		// The incorrect_mileage toast replaces the submission: the screen stays open and the
		// server keeps 41200.
		assertEquals(u.getString(R.string.incorrect_mileage), ShadowToast.getTextOfLatestToast());
		assertFalse(u.isFinishing());
		assertEquals(41200, new JSONObject(http("GET", "/api/profile/car/1/", null, sid())).getJSONObject("mileage").getInt("value"));
	}

	@Test
	public void nextYearsModelOpensTheMileageWheelsAtZero() {
		SelectionActivity makes = openMakes(loginToDashboard());
		pick(makes, "Lada");
		Activity models = next(makes, SelectionActivity.class);
		pick(models, "Granta");
		Activity years = next(models, SelectionActivity.class);
		// The year list must offer next year. Picking it leads to a form whose wheels start at
		// 000000 rather than at some reading.
		pick(years, Integer.toString(LocalDate.now().getYear() + 1));
		Activity versions = next(years, SelectionActivity.class);
		pick(versions, "Granta 1.6 MT");
		PostCarActivity post = next(versions, PostCarActivity.class);
		assertEquals("000000", wheels(post, POST));
	}

	// --- helpers

	private static ActivityController<CarInfoActivity> launchToDashboard() {
		// Logs in through the login form and returns the controller rather than the activity, for
		// tests that pause and resume it.
		ActivityController<CarInfoActivity> c = Robolectric.buildActivity(CarInfoActivity.class).setup();
		CarInfoActivity a = c.get();
		type(a, R.id.editTextUsername, "ivan@example.com");
		type(a, R.id.editTextPassword, "secret1");
		a.findViewById(R.id.loginButton).performClick();
		// carName exists only once the dashboard layout has replaced the login form.
		waitFor(() -> a.findViewById(R.id.carName) != null);
		return c;
	}

	private static SelectionActivity openMakes(CarInfoActivity a) {
		// Opens the side menu and taps its add-car row; the screen returned is the first selection
		// step.
		a.findViewById(R.id.menu).performClick();
		menuRow(a, a.getString(R.string.add_car)).performClick();
		return next(a, SelectionActivity.class);
	}

	/** Taps the "can't find my car" footer of a selection list. */
	private static AddCarVersionActivity proposeForm(SelectionActivity s) {
		// The adapter is set only once the list has loaded, hence the wait.
		ListView lv = s.findViewById(R.id.selectionList);
		waitFor(() -> lv.getAdapter() != null);
		// The last adapter position is the footer row. getView builds a fresh row view, and the
		// click goes to that view's own listener, not through the list's item click.
		lv.getAdapter().getView(lv.getAdapter().getCount() - 1, null, lv).performClick();
		return next(s, AddCarVersionActivity.class);
	}

	/** Passes a finished activity's result back to the one that started it. */
	private static void handBack(Activity child, Activity parent) {
		// Robolectric looks up the request code from the child's intent, which must be one the
		// parent started. The child's result code and data are then delivered to the parent's
		// onActivityResult.
		shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
	}

	private static void pick(Activity a, String item) {
		ListView lv = a.findViewById(R.id.selectionList);
		waitFor(() -> lv.getAdapter() != null);
		// Items are compared through String.valueOf, so any adapter item whose string form equals
		// the label matches. The first match wins.
		for (int i = 0; i < lv.getAdapter().getCount(); i++)
			if (item.equals(String.valueOf(lv.getAdapter().getItem(i)))) {
				// The position is also passed as the row id.
				lv.performItemClick(null, i, i);
				return;
			}
		// Fails the test when no row matches, rather than leaving the screen unchanged.
		fail("no " + item);
	}

	/** The side-menu row showing this text. */
	private static View menuRow(Activity a, String label) {
		ViewGroup menu = a.findViewById(R.id.menuList);
		for (int i = 0; i < menu.getChildCount(); i++) {
			View row = menu.getChildAt(i);
			// Plain rows show their label in menuItemName, car rows in text (see job18). text
			// returns null for a missing view, which never equals the label.
			if (label.equals(text(row, R.id.menuItemName)) || label.equals(text(row, R.id.text)))
				return row;
		}
		throw new AssertionError("no menu row " + label);
	}

	private static AlertDialog dialog(FragmentActivity a, String tag) {
		// The fragment is added before its dialog is created, so both must exist before the cast
		// below.
		waitFor(() -> a.getSupportFragmentManager().findFragmentByTag(tag) != null
				&& ((DialogFragment) a.getSupportFragmentManager().findFragmentByTag(tag)).getDialog() != null);
		// The cast assumes the fragment's dialog is an AlertDialog.
		return (AlertDialog) ((DialogFragment) a.getSupportFragmentManager().findFragmentByTag(tag)).getDialog();
	}

	/** Waits for the one-button dialog and returns its view. */
	private static View okDialog(FragmentActivity a) {
		// Returns the fragment's own view, where the message (text) and the ok button live.
		waitFor(() -> a.getSupportFragmentManager().findFragmentByTag(SyroniaDialogFragment.TAG) != null);
		return a.getSupportFragmentManager().findFragmentByTag(SyroniaDialogFragment.TAG).getView();
	}

	/** Drags a wheel up by this many items (down when negative). */
	private static void drag(WheelView w, int items) {
		// With a height of 300 a step is 100, so items = 2 moves the finger from y 500 to 300. The
		// max keeps the step at least 1 when the wheel has no height yet.
		int h = Math.max(1, w.getHeight() / 3);
		long t = SystemClock.uptimeMillis();
		// All three events share one timestamp, so the gesture is a drag with no fling speed.
		w.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 500, 0));
		w.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 5, 500 - items * h, 0));
		w.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 5, 500 - items * h, 0));
	}

	private static String wheels(Activity a, int[] ids) {
		StringBuilder s = new StringBuilder();
		// The current item index is appended, so wheels at 0,4,1,2,0,0 give "041200". An index
		// above 9 would add two characters.
		for (int id : ids)
			s.append(((WheelView) a.findViewById(id)).getCurrentItem());
		return s.toString();
	}

	private static String rowTitles(ViewGroup list) {
		StringBuilder s = new StringBuilder("[");
		for (int i = 0; i < list.getChildCount(); i++) {
			View v = list.getChildAt(i);
			// Children that are plain TextViews are taken as they are; other rows contribute their
			// title child. Items are joined with ", " inside brackets.
			s.append(i == 0 ? "" : ", ").append(v instanceof TextView ? ((TextView) v).getText() : text(v, R.id.title));
		}
		return s.append("]").toString();
	}

	private static String text(Activity a, int id) {
		// Searches the whole window, so views outside the content layout, such as the side menu,
		// are found too.
		return text(a.getWindow().getDecorView(), id);
	}

	private static String text(View v, int id) {
		View t = v.findViewById(id);
		// Returns null when the view is missing or is not a TextView, so callers may compare
		// against it with equals.
		return t instanceof TextView ? ((TextView) t).getText().toString() : null;
	}

	private static String day(int offset) {
		// Today moved by offset days and formatted as the app formats dates for the user, so
		// expectations follow the device locale.
		return SyroniaUtils.getInstance().getUserDateString(java.sql.Date.valueOf(LocalDate.now().plusDays(offset)));
	}

	private static android.content.SharedPreferences prefs() {
		// The file in which the app keeps the session id and CAR_INDEX.
		return RuntimeEnvironment.getApplication().getSharedPreferences("Global", Context.MODE_PRIVATE);
	}

	private static String sid() {
		// Falls back to an empty string when no session is stored.
		return prefs().getString("sessionid", "");
	}

	/** A request to the server as another device of the user would make it. */
	private static String http(String method, String path, String body, String sid) throws IOException {
		// The parameters are (method, path, body, sid), unlike ExpenseJobsTest's http, which takes
		// the session before the form.
		HttpURLConnection c = (HttpURLConnection) new URL(RuntimeEnvironment.getApplication().getString(R.string.base_url) + path).openConnection();
		c.setRequestMethod(method);
		// The session travels as a cookie, the same way the app's own requests are expected to
		// carry it.
		if (sid != null)
			c.setRequestProperty("Cookie", "sessionid=" + sid);
		if (body != null) {
			c.setDoOutput(true);
			// The body is written as UTF-8 with no content type set here.
			c.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
		}
		// getInputStream throws an IOException for an error status, so a rejected request fails
		// the test instead of returning text.
		return new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
	}
}
