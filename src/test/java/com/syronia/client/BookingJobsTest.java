/*
 * Robolectric tests of booking a repair service: the user goes from the launcher through the
 * repair map, the service list and a service's page to the booking form, then to the list of
 * bookings and to one booking's page. As in the account tests, each next activity is built by hand
 * with next() from the intent the previous one recorded. The server is set up and checked through
 * its helpers (proposed times, confirming, sent phone codes, calendar events). A shadow of
 * AccountManager and a JVM-wide URL handler let the calendar client run in the test, reaching the
 * server.
 */
package com.syronia.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.syronia.client.activities.BookingActivity;
import com.syronia.client.activities.BookingsActivity;
import com.syronia.client.activities.CarInfoActivity;
import com.syronia.client.activities.RepairListActivity;
import com.syronia.client.activities.RepairMapActivity;
import com.syronia.client.activities.ServiceInfoActivity;
import com.syronia.client.activities.ViewBookingActivity;
import com.syronia.client.db.objects.Service;
import com.syronia.client.db.objects.TimeBooking;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAccountManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.time.LocalDate;

/** Jobs 37 to 40: book a slot in the app, my bookings, view/cancel/accept a time, add to Google Calendar. */
@RunWith(RobolectricTestRunner.class)
public class BookingJobsTest extends ServerTest {
	/**
	 * A number not yet verified for the account, used by both booking-form tests.
	 */
	private static final String NEW_PHONE = "+7 (912) 000-1122";

	@Test
	public void job37_bookSlotWithSmsCodeThenBookingOpens() {
		BookingActivity b = openBookingFormOfTyres24();
		fillForm(b);
		verifyPhone(b, NEW_PHONE, true);
		// Submit is enabled once the form is filled and the phone dialog has closed.
		assertTrue(b.findViewById(R.id.buttonSubmit).isEnabled());
		b.findViewById(R.id.buttonSubmit).performClick();
		// On success the booking form finishes and opens the saved booking.
		waitFor(b::isFinishing);
		assertEquals(b.getString(R.string.booking_success), ShadowToast.getTextOfLatestToast());
		ViewBookingActivity v = next(b, ViewBookingActivity.class);
		assertEquals("Tyres 24", text(v, R.id.service_name));
		assertEquals(b.getString(R.string.status_new), text(v, R.id.status_value));
		assertEquals("Change summer tyres", text(v, R.id.extra_value));
		// The booking in the extra is the one sent back by the server.
		TimeBooking saved = v.getIntent().getParcelableExtra("TIMEBOOKINGS"); // the server's record
		assertEquals(2, saved.id);
		// The date is built from today, e.g. the form filled for tomorrow at 10:00 to 11:00 gives
		// tomorrow's ISO date followed by " 10:00-11:00".
		assertEquals(LocalDate.now().plusDays(1) + " 10:00-11:00", saved.date + " " + saved.startTime + "-" + saved.endTime);
	}

	@Test
	public void job37_phoneWithoutSmsCodeShowsServerFieldError() {
		BookingActivity b = openBookingFormOfTyres24();
		fillForm(b);
		// No code is asked for, and "1234" is typed, so the app accepts the number while the
		// server still has it unverified.
		verifyPhone(b, NEW_PHONE, false); // no code was sent to it
		assertTrue(b.findViewById(R.id.buttonSubmit).isEnabled());
		b.findViewById(R.id.buttonSubmit).performClick();
		waitFor(() -> b.getSupportFragmentManager().findFragmentByTag("SyroniaDialogFragment") != null);
		View dlg = b.getSupportFragmentManager().findFragmentByTag("SyroniaDialogFragment").getView();
		// The field error is shown as the label, ": ", the server's message, then a trailing
		// newline.
		assertEquals(b.getString(R.string.phone_number) + ": The phone number is not verified.\n",
				((TextView) dlg.findViewById(R.id.text)).getText().toString());
		// A refused booking leaves the form open.
		assertTrue(!b.isFinishing());
	}

	@Test
	public void job38_myBookingsFromSideMenu() {
		BookingsActivity list = openMyBookings();
		// The adapter builds the first row directly, without laying out the list.
		View row = list.<ListView>findViewById(R.id.bookings_list).getAdapter().getView(0, null, null);
		assertEquals("VW Leninsky", ((TextView) row.findViewById(R.id.title)).getText().toString());
		assertEquals(list.getString(R.string.status_new), ((TextView) row.findViewById(R.id.status)).getText().toString());
	}

	@Test
	public void job39_acceptProposedTimeThenCancel() {
		String day = LocalDate.now().plusDays(6).toString();
		// Two times six days ahead are proposed for booking 1.
		server.proposeTimes(1, day + " 09:00", day + " 15:30");
		BookingsActivity list = openMyBookings();
		ViewBookingActivity v = openBooking(list);
		// A booking with proposed times shows the updated status.
		assertEquals(v.getString(R.string.updated_single_string), text(v, R.id.status_value));
		RadioGroup times = v.findViewById(R.id.radioGroup);
		assertEquals(3, times.getChildCount()); // two proposed times and "cancel booking"
		// Index 1 is the second proposed time, 15:30.
		times.getChildAt(1).performClick();
		v.findViewById(R.id.send).performClick();
		waitFor(() -> text(v, R.id.status_value).equals(v.getString(R.string.confirmed)));
		// The result intent carries the booking with the time just accepted.
		assertEquals(day + " 15:30", result(v).confirmedDateTime);
		AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog(); // add to Google Calendar? no
		assertEquals(v.getString(R.string.addToGoogleCalendar), shadowOf(offer).getMessage().toString());
		// Declining the calendar offer keeps the test off the calendar path.
		offer.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();

		v.findViewById(R.id.cancel).performClick();
		// Cancelling asks for confirmation first.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> text(v, R.id.status_value).equals(v.getString(R.string.cancelled)));
		// A cancelled booking can no longer be cancelled.
		assertEquals(View.GONE, v.findViewById(R.id.cancel).getVisibility());
		v.finish();
		// The result is passed back to the list by hand, and the list must update the booking's
		// row.
		shadowOf(list).receiveResult(v.getIntent(), shadowOf(v).getResultCode(), shadowOf(v).getResultIntent());
		View row = list.<ListView>findViewById(R.id.bookings_list).getAdapter().getView(0, null, null);
		assertEquals(v.getString(R.string.cancelled), ((TextView) row.findViewById(R.id.status)).getText().toString());
	}

	@Test
	@Config(shadows = OneGoogleAccount.class)
	public void job40_addConfirmedBookingToGoogleCalendar() {
		// Booking 1 is confirmed on the server before the app loads it, so its page offers a
		// reminder.
		server.confirmBooking(1);
		AccountManager am = AccountManager.get(RuntimeEnvironment.getApplication());
		// One account of type "com.google" with a token for token type "cl", which getAuthToken
		// can then return.
		Account account = new Account("ivan.petrov@gmail.com", "com.google");
		shadowOf(am).addAccount(account);
		am.setAuthToken(account, "cl", "token-1");
		// Calendar requests must reach the test server instead of the network.
		routeGoogleApisToServer();
		ViewBookingActivity v = openBooking(openMyBookings());
		assertEquals(v.getString(R.string.confirmed), text(v, R.id.status_value));
		v.findViewById(R.id.addReminder).performClick();
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The confirmation dialog must be replaced by the next one, the list of calendars.
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != ask);
		AlertDialog calendars = ShadowAlertDialog.getLatestAlertDialog();
		// The second entry of the calendar list is "Family".
		assertEquals("Family", calendars.getListView().getAdapter().getItem(1));
		assertSame(v, OneGoogleAccount.caller); // the chooser is given this activity
		shadowOf(calendars).clickOnItem(1);
		waitFor(() -> ShadowToast.getTextOfLatestToast() != null && ShadowToast.getTextOfLatestToast().equals(v.getString(R.string.done)));
		// Exactly one event must reach the server.
		assertEquals(1, server.calendarEvents().size());
		String event = server.calendarEvents().get(0);
		// The event must name the service and the car and carry a 60-minute reminder.
		assertTrue(event, event.contains("VW Leninsky") && event.contains("Golf 1.6 MT") && event.contains("\"minutes\":60"));
	}

	/**
	 * Robolectric's ShadowAccountManager lacks getAuthTokenByFeatures (its real code needs the system
	 * service). With one account of the type the device asks that account's token; so does this.
	 */
	@Implements(AccountManager.class)
	public static class OneGoogleAccount extends ShadowAccountManager {
		/**
		 * The activity passed in the last call, kept in a static field so the test can check it.
		 */
		static Activity caller;

		@Implementation
		protected AccountManagerFuture<Bundle> getAuthTokenByFeatures(String type, String tokenType, String[] features,
				Activity activity, Bundle addOptions, Bundle options, AccountManagerCallback<Bundle> callback, Handler handler) {
			// Records the activity, then asks for the token of the first account of the requested
			// type.
			caller = activity;
			// Hands the request to the token lookup of ShadowAccountManager.
			return getAuthToken(getAccountsByType(type)[0], tokenType, options, activity, callback, handler);
		}
	}

	/** The Calendar client sends to https://www.googleapis.com: the test routes that host to the stand-in. */
	private static void routeGoogleApisToServer() {
		// Requests are redirected to the test server's base URL.
		String base = RuntimeEnvironment.getApplication().getString(R.string.base_url);
		try {
			// Returns null for other protocols so the JVM keeps its usual handler; only https goes
			// through this one.
			URL.setURLStreamHandlerFactory(protocol -> !protocol.equals("https") ? null : new URLStreamHandler() {
				@Override
				protected URLConnection openConnection(URL u) throws IOException {
					// Any https host but the calendar API fails at once.
					if (!u.getHost().equals("www.googleapis.com"))
						throw new IOException("no network in tests: " + u);
					// getFile keeps the path and query, so only the host part is replaced by base.
					return new URL(base + u.getFile()).openConnection();
				}
			});
		} catch (Error alreadySet) {
			// set by an earlier test of this JVM, to the same route
		}
	}

	// --- the user's path and form helpers ---

	/** Side menu Repair -> map -> list -> Tyres 24 (booking enabled, no widget) -> Book. */
	private BookingActivity openBookingFormOfTyres24() {
		CarInfoActivity home = loginToDashboard();
		// The repair row of the side menu opens the map.
		menuRow(home, R.string.repair).performClick();
		RepairMapActivity map = next(home, RepairMapActivity.class);
		map.findViewById(R.id.serviceListButton).performClick();
		RepairListActivity list = next(map, RepairListActivity.class);
		ListView lv = list.findViewById(R.id.servicesList);
		// Waits for the service list to load.
		waitFor(() -> lv.getAdapter() != null && lv.getAdapter().getCount() > 0);
		int pos = 0;
		// Searches the list for the named service; the position is needed for the item click.
		while (!((Service) lv.getAdapter().getItem(pos)).name.equals("Tyres 24"))
			pos++;
		shadowOf(lv).performItemClick(pos);
		ServiceInfoActivity info = next(list, ServiceInfoActivity.class);
		View book = info.findViewById(R.id.button);
		// The Book button must be visible for this service.
		assertEquals(View.VISIBLE, book.getVisibility());
		book.performClick();
		return next(info, BookingActivity.class);
	}

	private BookingsActivity openMyBookings() {
		CarInfoActivity home = loginToDashboard();
		menuRow(home, R.string.bookingsMenu).performClick();
		BookingsActivity list = next(home, BookingsActivity.class);
		// The list is ready once its adapter is set.
		waitFor(() -> list.<ListView>findViewById(R.id.bookings_list).getAdapter() != null);
		return list;
	}

	private static ViewBookingActivity openBooking(BookingsActivity list) {
		ListView lv = list.findViewById(R.id.bookings_list);
		// Opens the first booking in the list.
		shadowOf(lv).performItemClick(0);
		return next(list, ViewBookingActivity.class);
	}

	private static TimeBooking result(Activity a) {
		// Reads the booking the activity set as its result.
		return shadowOf(a).getResultIntent().getParcelableExtra("TIMEBOOKINGS");
	}

	/** Date (tomorrow) from the picker, 10:00 to 11:00, "Tyre fitting", the work. */
	private static void fillForm(BookingActivity b) {
		b.findViewById(R.id.date_value).performClick();
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		LocalDate d = LocalDate.now().plusDays(1);
		// DatePickerDialog counts months from 0, so the value is shifted, e.g. March, month 3,
		// goes in as 2.
		picker.updateDate(d.getYear(), d.getMonthValue() - 1, d.getDayOfMonth());
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The date field leaves its placeholder only after the picker's choice has reached the
		// form.
		waitFor(() -> !text(b, R.id.date_value).equals(b.getString(R.string.select_date)));
		// Each spinner is set by finding the position of the shown text.
		select(b, R.id.service_types, "Tyre fitting");
		select(b, R.id.user_start_time, "10:00");
		select(b, R.id.user_end_time, "11:00");
		type(b, R.id.work_value, "Change summer tyres");
	}

	/** The phone dialog: a new number, "get code" (when asked), the code the server sent, verify. */
	private void verifyPhone(BookingActivity b, String phone, boolean askCode) {
		b.findViewById(R.id.phoneValue).performClick();
		View dlg = ((DialogFragment) b.getSupportFragmentManager().findFragmentByTag("VERI_DIALOG")).getView();
		((TextView) dlg.findViewById(R.id.phone_value)).setText(phone);
		if (askCode) {
			dlg.findViewById(R.id.getCode).performClick();
			// Waits until the server has made a code for this number.
			waitFor(() -> server.phoneCode(phone) != null);
		}
		((TextView) dlg.findViewById(R.id.code_value)).setText(askCode ? server.phoneCode(phone) : "1234");
		dlg.findViewById(R.id.verifyCode).performClick();
		// The dialog writes the number into the form's field right after verifying.
		assertEquals(phone, text(b, R.id.phoneValue));
	}

	private static void select(Activity a, int spinnerId, String item) {
		Spinner s = a.findViewById(spinnerId);
		// Sets the first position whose item equals the text; if none does, the test fails naming
		// the item.
		for (int i = 0; i < s.getCount(); i++)
			if (s.getItemAtPosition(i).equals(item)) {
				s.setSelection(i);
				return;
			}
		throw new AssertionError(item + " not offered");
	}

	private static String text(Activity a, int id) {
		// Fails with a ClassCastException if the view is not a TextView.
		return ((TextView) a.findViewById(id)).getText().toString();
	}
}
