/*
 * Runs the expense screens end to end: statistics, filter, list, add, edit and delete. Each test
 * starts from a logged-in dashboard and checks both what the screens show and what the server
 * holds, read through direct HTTP calls. Statistics open from the dashboard's side menu and the
 * list from the statistics screen; either opens the add or edit form. A finished screen's result
 * is passed back to its caller with giveBack, since Robolectric does not deliver it by itself. Car
 * 1 starts with four expenses totalling 11300.5, and the expected sums below are built from them.
 */
package com.syronia.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Adapter;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.syronia.client.activities.AddExpenseActivity;
import com.syronia.client.activities.CarInfoActivity;
import com.syronia.client.activities.CommonOptionsMenuBaseAcivity;
import com.syronia.client.activities.ExpenseActivity;
import com.syronia.client.activities.ExpensesFilterActivity;
import com.syronia.client.activities.ExpensesStatisticsActivity;
import com.syronia.client.activities.ListCarActivity;
import com.syronia.client.db.objects.Accessory;
import com.syronia.client.db.objects.Car;
import com.syronia.client.utils.SyroniaUtils;

import kankan.wheel.widget.WheelView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;
import java.util.Locale;
import java.util.Scanner;

/** Jobs 21-26: expense statistics, filter, list, add, edit and delete. */
@RunWith(RobolectricTestRunner.class)
public class ExpenseJobsTest extends ServerTest {

	@Test
	public void job21StatisticsOfLast30Days() {
		// The statistics screen opens on its default period of 30 days.
		ExpensesStatisticsActivity s = openStatistics(loginToDashboard());
		assertEquals(View.GONE, s.findViewById(R.id.noExpences).getVisibility());
		assertEquals("30", text(s, R.id.daysValue));
		// 2000.5 + 8500 + 500 + 300 = 11300.5, the four starting expenses. The expected text goes
		// through the same formatter the screen uses.
		assertEquals(Accessory.floatToString2(2000.5 + 8500 + 500 + 300), text(s, R.id.totalSumValue));
		assertEquals("200", text(s, R.id.totalMileageValue));
		assertEquals(View.VISIBLE, s.findViewById(R.id.fuelling).getVisibility());
	}

	@Test
	public void job22StatisticsForChosenTypesAndPeriod() {
		ExpensesStatisticsActivity s = openStatistics(loginToDashboard());
		// All six type boxes start ticked (see filterWithoutTypesCannotBeSubmitted), so each click
		// here clears one, leaving fuelling and wash.
		s.findViewById(R.id.filterExpences).performClick();
		ExpensesFilterActivity f = next(s, ExpensesFilterActivity.class);
		for (int box : new int[] { R.id.checkMaintenance, R.id.checkTyres, R.id.checkParking, R.id.checkOthers })
			f.findViewById(box).performClick();
		assertEquals(s.getString(R.string.fuelling) + ", " + s.getString(R.string.wash), text(f, R.id.typeValue));
		f.findViewById(R.id.days90Button).performClick();
		f.findViewById(R.id.submit).performClick();
		// The filter has finished with its choice as the result, which the statistics screen
		// applies.
		giveBack(f, s);
		// The types line on the statistics screen matches the filter's once the result has been
		// applied.
		waitFor(() -> text(s, R.id.typesValue).equals(text(f, R.id.typeValue)));
		// 11300.5 without the 8500 and 300 expenses leaves 2500.5.
		assertEquals(Accessory.floatToString2(2500.5), text(s, R.id.totalSumValue));
		assertEquals("90", text(s, R.id.daysValue));
		assertEquals(View.VISIBLE, s.findViewById(R.id.wash).getVisibility());
		assertEquals(View.GONE, s.findViewById(R.id.maintenance).getVisibility());
		// An expense added from the filtered statistics is counted in the same filter.
		s.findViewById(R.id.addExpence).performClick();
		AddExpenseActivity a = next(s, AddExpenseActivity.class);
		a.findViewById(R.id.wash).performClick();
		type(a, R.id.sumValue, "100");
		a.findViewById(R.id.buttonSubmit).performClick();
		waitFor(a::isFinishing);
		// The added 100 wash makes 2500.5 into 2600.5.
		giveBack(a, s);
		waitFor(() -> text(s, R.id.totalSumValue).equals(Accessory.floatToString2(2600.5)));
		// The statistics screen keeps the filter's types and its 90 days after the add.
		assertEquals(text(f, R.id.typeValue), text(s, R.id.typesValue));
		assertEquals("90", text(s, R.id.daysValue));
	}

	@Test
	public void job23PagedSortedAndFilteredList() throws Exception {
		// Logs in over HTTP to add expenses the way another device would.
		String sid = httpLogin();
		// Days run from 2013-01-01 to 2013-01-27 with values 1 to 27. Days below 10 are
		// zero-padded to keep the yyyy-MM-dd form.
		for (int k = 1; k <= 27; k++) // 31 expenses: one page of 30 and one more
			http("POST", "/api/profile/car/1/expenses/", sid, "type=other&date=2013-01-" + (k < 10 ? "0" + k : k) + "&value=" + k);
		ExpenseActivity l = openList(loginToDashboard());
		// Only the first page of 30 is loaded at first.
		assertEquals(30, rows(l).getCount());
		assertEquals(s(R.string.parking), rowText(l, 0, R.id.title)); // newest first
		ListView list = l.findViewById(R.id.expenceList);
		// The list's scroll listener is called directly, first with a fling state and then with a
		// position.
		AbsListView.OnScrollListener scroll = shadowOf(list).getOnScrollListener();
		scroll.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_FLING);
		// 20 first visible plus 12 visible reaches the total of 32 items, which is what asks for
		// the next page.
		scroll.onScroll(list, 20, 12, 32); // the last row (30 rows + header + footer) comes into view
		waitFor(() -> rows(l).getCount() == 31);
		// Row 30 is the 31st and oldest, the k = 1 expense. getSyroniaDateString turns the shown
		// date back into yyyy-MM-dd for the comparison.
		assertEquals("2013-01-01", SyroniaUtils.getInstance().getSyroniaDateString(rowText(l, 30, R.id.date)));

		l.findViewById(R.id.sumSort).performClick(); // descending sums
		// Changing the sort reloads from the first page, back to 30 rows.
		waitFor(() -> rows(l).getCount() == 30);
		assertEquals(Accessory.floatToString2(8500), rowText(l, 0, R.id.sum));
		l.findViewById(R.id.typeSort).performClick(); // ascending types
		waitFor(() -> rows(l).getCount() == 30);
		assertEquals(s(R.string.fuelling), rowText(l, 0, R.id.title));
		// The top row, a fuelling, also shows its litres.
		assertEquals(Accessory.floatToString2(40.5), rowText(l, 0, R.id.litersValue));

		l.findViewById(R.id.filterExpences).performClick();
		ExpensesFilterActivity f = next(l, ExpensesFilterActivity.class);
		// Clearing these four leaves wash and parking, so the 27 "other" expenses and the rest
		// drop out.
		for (int box : new int[] { R.id.checkFuelling, R.id.checkMaintenance, R.id.checkTyres, R.id.checkOthers })
			f.findViewById(box).performClick();
		f.findViewById(R.id.submit).performClick();
		giveBack(f, l);
		// Two rows remain, the parking one first, with its comment.
		waitFor(() -> rows(l).getCount() == 2);
		assertEquals(s(R.string.parking), rowText(l, 0, R.id.title));
		assertEquals("Centre", rowText(l, 0, R.id.comment));
	}

	@Test
	public void job24RecordAnExpenseOfEachType() throws Exception {
		CarInfoActivity dash = loginToDashboard();
		// One type button per round; sums run 100 for k = 0 up to 600 for k = 5.
		int[] types = { R.id.fuelling, R.id.repair, R.id.wash, R.id.tyres, R.id.parking, R.id.others };
		for (int k = 0; k < types.length; k++) {
			dash.findViewById(R.id.addExpence).performClick();
			AddExpenseActivity a = next(dash, AddExpenseActivity.class);
			a.findViewById(types[k]).performClick();
			// The litres editor is shown for fuelling only.
			assertEquals(k == 0 ? View.VISIBLE : View.GONE, a.findViewById(R.id.volumeEditor).getVisibility());
			type(a, R.id.sumValue, (k + 1) + "00");
			if (k == 0) {
				type(a, R.id.volumeValue, "30.5");
				// Ticking considerCheck attaches the wheel reading to this expense; only the
				// fuelling round ticks it.
				a.findViewById(R.id.considerCheck).performClick();
				((WheelView) a.findViewById(R.id.w_3)).setCurrentItem(5); // 041200 -> 051200
				// addNote reveals the note editor that is typed into next.
				a.findViewById(R.id.addNote).performClick();
				type(a, R.id.noteEditor, "Full tank");
			}
			a.findViewById(R.id.buttonSubmit).performClick();
			waitFor(a::isFinishing);
			assertEquals(s(R.string.done), ShadowToast.getTextOfLatestToast());
		}
		// Sorted by value, largest first: 8500, 2000.5, 600, 500, 500, 400, 300, 300, 200, 100,
		// which is 4 starting expenses plus 6 new ones.
		JSONArray all = new JSONArray(http("GET", "/api/profile/car/1/expenses/?order_by=-value", sid(dash), null));
		assertEquals(10, all.length());
		// Index 9 is the smallest, the 100 fuelling.
		JSONObject fuel = all.getJSONObject(9);
		assertEquals("fuelling", fuel.getString("type"));
		assertEquals(30.5, fuel.getJSONObject("extra_info").getDouble("liters"), 0);
		assertEquals(51200, fuel.getInt("mileage_value"));
		assertEquals("Full tank", fuel.getString("note"));
		// Index 2 is the 600 "other" expense. Its form left considerCheck unticked, so its mileage
		// value is 0.
		assertEquals("other", all.getJSONObject(2).getString("type"));
		assertEquals(0, all.getJSONObject(2).getInt("mileage_value"));
		// The car's statistics and mileage readings are brought up to date on the device.
		Car car = SyroniaManager.getInstance().getHelper().getRunTimeCarDao().queryForId(1);
		// 100 + 200 + ... + 600 = 2100 is added to the starting 11300.5 in the car's stored sum.
		assertEquals(11300.5f + 2100, car.sumExpence, 0.01);
		// The reading set on the wheels is also stored as a local mileage row.
		assertTrue(SyroniaManager.getInstance().getHelper().getRunTimeMileageDao().queryForAll().stream()
				.anyMatch(m -> m.getMileage() == 51200));
	}

	@Test
	public void job25EditAnExpense() throws Exception {
		ExpenseActivity l = openList(loginToDashboard());
		AddExpenseActivity e = openRow(l, 1); // the 500 wash
		assertEquals(Accessory.floatToString2(500), text(e, R.id.sumValue));
		// Typing replaces the shown 500.
		type(e, R.id.sumValue, "650");
		e.findViewById(R.id.addNote).performClick();
		type(e, R.id.noteEditor, "Wax");
		// An opened row offers buttonEdit rather than buttonSubmit.
		e.findViewById(R.id.buttonEdit).performClick();
		waitFor(e::isFinishing);
		giveBack(e, l);
		// After the edit the list reloads with the same 4 rows.
		waitFor(() -> rows(l).getCount() == 4);
		assertEquals(Accessory.floatToString2(650), rowText(l, 1, R.id.sum));
		assertEquals("Wax", rowText(l, 1, R.id.comment));
		// Filtering on type wash returns the edited expense first.
		JSONObject wash = new JSONArray(http("GET", "/api/profile/car/1/expenses/?type=wash", sid(l), null)).getJSONObject(0);
		assertEquals(650, wash.getDouble("value"), 0);
	}

	@Test
	public void job26DeleteAnExpense() throws Exception {
		ExpenseActivity l = openList(loginToDashboard());
		AddExpenseActivity e = openRow(l, 0); // the parking
		e.findViewById(R.id.buttonDelete).performClick();
		// The confirmation is a plain AlertDialog, found through ShadowAlertDialog rather than by
		// fragment tag.
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(e::isFinishing);
		giveBack(e, l);
		waitFor(() -> rows(l).getCount() == 3);
		// With the parking gone, the first row is the wash. The literal assumes English resources.
		assertEquals("Wash", rowText(l, 0, R.id.title));
		assertEquals(3, new JSONArray(http("GET", "/api/profile/car/1/expenses/", sid(l), null)).length());
	}

	/** The list recreated after its process was killed under the add screen takes the added expense. */
	@Test
	public void listRecreatedAfterProcessDeathTakesTheAddedExpense() {
		ExpensesStatisticsActivity s = openStatistics(loginToDashboard());
		s.findViewById(R.id.viewExpences).performClick();
		// The controller is kept so the list's lifecycle can be driven by hand.
		ActivityController<ExpenseActivity> c = nextController(s, ExpenseActivity.class);
		waitFor(() -> rows(c.get()).getCount() == 4);
		c.get().findViewById(R.id.addExpence).performClick();
		AddExpenseActivity a = next(c.get(), AddExpenseActivity.class);
		Bundle state = new Bundle();
		// Pause, save state and stop: the steps before a background process is killed. state holds
		// what the new list restores.
		c.pause().saveInstanceState(state).stop();
		type(a, R.id.sumValue, "700");
		a.findViewById(R.id.buttonSubmit).performClick();
		waitFor(a::isFinishing);
		// A new list from the saved state gets the result before it resumes.
		ActivityController<ExpenseActivity> c2 = Robolectric.buildActivity(ExpenseActivity.class, c.getIntent())
				.create(state).start().restoreInstanceState(state).postCreate(state);
		// The result is delivered after postCreate and before resume, the point at which a
		// recreated activity receives results. The request code is looked up from the intent the
		// first list started.
		giveBack(a, c2.get());
		c2.resume().visible();
		// The 4 rows present before the add plus the new 700 expense give 5.
		waitFor(() -> rows(c2.get()).getCount() == 5);
	}

	/** A recreated statistics screen shows the same dates, also where dates are written day-month-year. */
	@Test
	@Config(qualifiers = "nl-rNL")
	public void statisticsKeepTheirDatesWhenRecreated() {
		CarInfoActivity dash = loginToDashboard();
		((View) dash.findViewById(R.id.addExpence).getParent()).performClick();
		// The controller is kept so the screen can be recreated.
		ActivityController<ExpensesStatisticsActivity> c = nextController(dash, ExpensesStatisticsActivity.class);
		String from = text(c.get(), R.id.from);
		String till = text(c.get(), R.id.till);
		// recreate destroys the screen and builds it again from its saved state. Under nl-NL the
		// dates read day-month-year.
		c.recreate();
		assertEquals(from, text(c.get(), R.id.from));
		assertEquals(till, text(c.get(), R.id.till));
	}

	/**
	 * "This week" starts on the Monday on or before today, whatever day the user's week starts on
	 * (Android's first-day-of-week preference; here today, which shows the fault on all days but Monday).
	 */
	@Test
	public void thisWeekStartsOnMondayWhateverDayTheWeekStartsOn() {
		ExpensesStatisticsActivity s = openStatistics(loginToDashboard());
		s.findViewById(R.id.filterExpences).performClick();
		ExpensesFilterActivity f = next(s, ExpensesFilterActivity.class);
		// monday starts as now and is walked back only after the click.
		Calendar monday = Calendar.getInstance();
		// Indexed by DAY_OF_WEEK - 1 because Calendar.SUNDAY is 1: on a Thursday, 5 - 1 gives
		// "thu".
		String[] days = { "sun", "mon", "tue", "wed", "thu", "fri", "sat" };
		Locale locale = Locale.getDefault();
		// The "fw" Unicode extension sets the locale's first day of the week to today, so a week
		// counted by the locale would begin today.
		Locale.setDefault(new Locale.Builder().setLocale(locale)
				.setUnicodeLocaleKeyword("fw", days[monday.get(Calendar.DAY_OF_WEEK) - 1]).build());
		try {
			f.findViewById(R.id.thisWeekButton).performClick();
		} finally {
			// Restored in finally so later tests keep the original default locale even if the
			// click throws.
			Locale.setDefault(locale);
		}
		// On a Thursday this steps back three days; on a Monday it does not move.
		while (monday.get(Calendar.DAY_OF_WEEK) != Calendar.MONDAY)
			monday.add(Calendar.DATE, -1);
		assertEquals(SyroniaUtils.getInstance().getUserDateString(monday.getTime()), text(f, R.id.fromButton));
		// The chosen week still leaves a type ticked, so submit stays on.
		assertTrue(f.findViewById(R.id.submit).isEnabled());
	}

	/** "All time" starts at the production date of the chosen car, not of car 1. */
	@Test
	public void allTimeStartsAtChosenCarsProductionDate() throws Exception {
		// Adds a car of version 3 from 2013 over HTTP, giving the account two cars.
		http("POST", "/api/profile/car/", httpLogin(), "version_id=3&year=2013&mileage_unit=km&mileage=1000");
		CarInfoActivity dash = login("ivan@example.com", "secret1");
		// With two cars and none chosen, the dashboard starts the car list for a result.
		waitFor(() -> shadowOf(dash).peekNextStartedActivityForResult() != null);
		Intent list = shadowOf(dash).getNextStartedActivity();
		assertEquals(ListCarActivity.class.getName(), list.getComponent().getClassName());
		// The car list's answer for the second car (the list's own pick is tested in CarJobsTest).
		shadowOf(dash).receiveResult(list, CommonOptionsMenuBaseAcivity.NEW_CAR_ID, new Intent().putExtra("CAR_INDEX", 2));
		waitFor(() -> dash.findViewById(R.id.carName) != null);
		assertEquals("Polo 1.6 MT", ((TextView) dash.findViewById(R.id.carName)).getText().toString());
		ExpensesStatisticsActivity s = openStatistics(dash);
		s.findViewById(R.id.filterExpences).performClick();
		ExpensesFilterActivity f = next(s, ExpensesFilterActivity.class);
		f.findViewById(R.id.allTimeButton).performClick();
		// All time begins on the first day of 2013, the new car's year.
		assertEquals(SyroniaUtils.getInstance().getUserDateString("2013-01-01", "yyyy-MM-dd"), text(f, R.id.fromButton));
	}

	/** The sum rules of the add form: empty keeps the button off, below 1 and too many litres are refused. */
	@Test
	public void emptyOrTooSmallSumAndTooManyLitresAreRefused() throws Exception {
		CarInfoActivity dash = loginToDashboard();
		dash.findViewById(R.id.addExpence).performClick();
		AddExpenseActivity a = next(dash, AddExpenseActivity.class);
		// An empty sum keeps submit off.
		assertFalse(a.findViewById(R.id.buttonSubmit).isEnabled());
		// 0.5 turns submit on, but pressing it only shows the valueIsMoreThanOne toast.
		type(a, R.id.sumValue, "0.5");
		assertTrue(a.findViewById(R.id.buttonSubmit).isEnabled());
		a.findViewById(R.id.buttonSubmit).performClick();
		assertEquals(s(R.string.valueIsMoreThanOne), ShadowToast.getTextOfLatestToast());
		// Clearing the sum turns submit off again.
		type(a, R.id.sumValue, "");
		assertFalse(a.findViewById(R.id.buttonSubmit).isEnabled());
		type(a, R.id.sumValue, "1500");
		// A sum of 1500 passes, but 1000.5 litres is refused with the volumeValue toast and the
		// form stays open.
		type(a, R.id.volumeValue, "1000.5");
		a.findViewById(R.id.buttonSubmit).performClick();
		assertEquals(s(R.string.volumeValue), ShadowToast.getTextOfLatestToast());
		assertFalse(a.isFinishing());
		// None of the attempts reached the server: car 1 still has its 4 expenses.
		assertEquals(4, new JSONArray(http("GET", "/api/profile/car/1/expenses/", sid(dash), null)).length());
	}

	/** The filter's submit needs a type. */
	@Test
	public void filterWithoutTypesCannotBeSubmitted() {
		ExpensesStatisticsActivity s = openStatistics(loginToDashboard());
		s.findViewById(R.id.filterExpences).performClick();
		ExpensesFilterActivity f = next(s, ExpensesFilterActivity.class);
		for (int box : new int[] { R.id.checkFuelling, R.id.checkMaintenance, R.id.checkWash, R.id.checkTyres,
				R.id.checkParking, R.id.checkOthers })
			f.findViewById(box).performClick();
		// With every box cleared the types line is empty and submit is off.
		assertEquals("", text(f, R.id.typeValue));
		assertFalse(f.findViewById(R.id.submit).isEnabled());
	}

	private static ExpensesStatisticsActivity openStatistics(CarInfoActivity dash) {
		((View) dash.findViewById(R.id.addExpence).getParent()).performClick(); // the side menu's Expenses row
		return next(dash, ExpensesStatisticsActivity.class);
	}

	private static ExpenseActivity openList(CarInfoActivity dash) {
		// Waits until the first page has loaded so positions can be used at once.
		ExpensesStatisticsActivity s = openStatistics(dash);
		s.findViewById(R.id.viewExpences).performClick();
		ExpenseActivity l = next(s, ExpenseActivity.class);
		waitFor(() -> rows(l).getCount() > 0);
		return l;
	}

	private static AddExpenseActivity openRow(ExpenseActivity l, int position) {
		ListView list = l.findViewById(R.id.expenceList);
		// getView builds a fresh row and clicks it directly. Positions count expenses only,
		// because rows unwraps the header and footer.
		rows(l).getView(position, null, list).performClick();
		return next(l, AddExpenseActivity.class);
	}

	/** Hands a finished activity's result to the one that started it. */
	private static void giveBack(Activity finished, Activity caller) {
		// Requiring the screen to be finishing makes a screen that stayed open fail here instead
		// of handing over a result it never set.
		assertTrue(finished.isFinishing());
		shadowOf(caller).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(),
				shadowOf(finished).getResultIntent());
	}

	private static Adapter rows(Activity l) {
		Adapter a = ((ListView) l.findViewById(R.id.expenceList)).getAdapter();
		// Null until the list has an adapter. The cast holds because the list has a header and a
		// footer, which makes ListView wrap its adapter in a HeaderViewListAdapter.
		return a == null ? null : ((HeaderViewListAdapter) a).getWrappedAdapter();
	}

	private static String rowText(Activity l, int position, int id) {
		// Builds a fresh row view for that position and reads one of its TextViews.
		return ((TextView) rows(l).getView(position, null, l.findViewById(R.id.expenceList)).findViewById(id)).getText()
				.toString();
	}

	private static String text(Activity a, int id) {
		// Unlike CarJobsTest's text, this throws when the view is missing or not a TextView.
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static String s(int res) {
		return RuntimeEnvironment.getApplication().getString(res);
	}

	private static String sid(Context c) {
		// Null when no session is stored; http then sends no cookie.
		return c.getSharedPreferences("Global", Context.MODE_PRIVATE).getString("sessionid", null);
	}

	/** Logs ivan in straight on the server, as from another device. */
	private static String httpLogin() throws IOException, org.json.JSONException {
		// Arguments are (method, path, sid, form): no session, and the credentials as a form with
		// the at sign percent-encoded.
		return new JSONObject(http("POST", "/api/login/", null, "email=ivan%40example.com&password=secret1"))
				.getString("sessionid");
	}

	/**
	 * The session comes before the form here, the reverse of CarJobsTest's http.
	 */
	private static String http(String method, String path, String sid, String form) throws IOException {
		HttpURLConnection c = (HttpURLConnection) new URL(s(R.string.base_url) + path).openConnection();
		c.setRequestMethod(method);
		if (sid != null)
			c.setRequestProperty("Cookie", "sessionid=" + sid);
		if (form != null) {
			c.setDoOutput(true);
			// The form is labelled as URL-encoded form data.
			c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			// The stream is closed before the response is read.
			try (OutputStream o = c.getOutputStream()) {
				o.write(form.getBytes(StandardCharsets.UTF_8));
			}
		}
		// The "\A" delimiter makes the whole body one token. An empty body has no token and
		// returns "". getInputStream throws an IOException for an error status.
		try (Scanner in = new Scanner(c.getInputStream(), "UTF-8").useDelimiter("\\A")) {
			return in.hasNext() ? in.next() : "";
		}
	}
}
