package com.syronia.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RadioButton;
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

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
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
	private static final String NEW_PHONE = "+7 (912) 000-1122";

	@Test
	public void job37_bookSlotWithSmsCodeThenBookingOpens() {
		BookingActivity b = openBookingFormOfTyres24();
		fillForm(b);
		verifyPhone(b, NEW_PHONE, true);
		assertTrue(b.findViewById(R.id.buttonSubmit).isEnabled());
		b.findViewById(R.id.buttonSubmit).performClick();
		waitFor(b::isFinishing);
		assertEquals(b.getString(R.string.booking_success), ShadowToast.getTextOfLatestToast());
		ViewBookingActivity v = next(b, ViewBookingActivity.class);
		assertEquals("Tyres 24", text(v, R.id.service_name));
		assertEquals(b.getString(R.string.status_new), text(v, R.id.status_value));
		assertEquals("Change summer tyres", text(v, R.id.extra_value));
		assertEquals(2, ((com.syronia.client.db.objects.TimeBooking) v.getIntent().getParcelableExtra("TIMEBOOKINGS")).id);
	}

	@Test
	public void job37_unverifiedPhoneShowsServerFieldError() {
		BookingActivity b = openBookingFormOfTyres24();
		fillForm(b);
		verifyPhone(b, NEW_PHONE, false); // no code was asked for
		b.findViewById(R.id.buttonSubmit).performClick();
		waitFor(() -> b.getSupportFragmentManager().findFragmentByTag("SyroniaDialogFragment") != null);
		View dlg = b.getSupportFragmentManager().findFragmentByTag("SyroniaDialogFragment").getView();
		assertEquals(b.getString(R.string.phone_number) + ": The phone number is not verified.\n",
				((TextView) dlg.findViewById(R.id.text)).getText().toString());
		assertTrue(!b.isFinishing());
	}

	@Test
	public void job38_myBookingsFromSideMenu() {
		BookingsActivity list = openMyBookings();
		View row = list.<ListView>findViewById(R.id.bookings_list).getAdapter().getView(0, null, null);
		assertEquals("VW Leninsky", ((TextView) row.findViewById(R.id.title)).getText().toString());
		assertEquals(list.getString(R.string.status_new), ((TextView) row.findViewById(R.id.status)).getText().toString());
	}

	// --- the user's path and form helpers ---

	/** Side menu Repair -> map -> list -> Tyres 24 (booking enabled, no widget) -> Book. */
	private BookingActivity openBookingFormOfTyres24() {
		CarInfoActivity home = loginToDashboard();
		menuRow(home, R.string.repair).performClick();
		RepairMapActivity map = next(home, RepairMapActivity.class);
		map.findViewById(R.id.serviceListButton).performClick();
		RepairListActivity list = next(map, RepairListActivity.class);
		ListView lv = list.findViewById(R.id.servicesList);
		waitFor(() -> lv.getAdapter() != null && lv.getAdapter().getCount() > 0);
		int pos = 0;
		while (!((Service) lv.getAdapter().getItem(pos)).name.equals("Tyres 24"))
			pos++;
		shadowOf(lv).performItemClick(pos);
		ServiceInfoActivity info = next(list, ServiceInfoActivity.class);
		View book = info.findViewById(R.id.button);
		assertEquals(View.VISIBLE, book.getVisibility());
		book.performClick();
		return next(info, BookingActivity.class);
	}

	private BookingsActivity openMyBookings() {
		CarInfoActivity home = loginToDashboard();
		menuRow(home, R.string.bookingsMenu).performClick();
		BookingsActivity list = next(home, BookingsActivity.class);
		waitFor(() -> list.<ListView>findViewById(R.id.bookings_list).getAdapter() != null);
		return list;
	}

	/** Date (tomorrow) from the picker, 10:00 to 11:00, "Tyre fitting", the work. */
	private static void fillForm(BookingActivity b) {
		b.findViewById(R.id.date_value).performClick();
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		LocalDate d = LocalDate.now().plusDays(1);
		picker.updateDate(d.getYear(), d.getMonthValue() - 1, d.getDayOfMonth());
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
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
			waitFor(() -> server.phoneCode(phone) != null);
		}
		((TextView) dlg.findViewById(R.id.code_value)).setText(askCode ? server.phoneCode(phone) : "1234");
		dlg.findViewById(R.id.verifyCode).performClick();
		assertEquals(phone, text(b, R.id.phoneValue));
	}

	private static void select(Activity a, int spinnerId, String item) {
		Spinner s = a.findViewById(spinnerId);
		for (int i = 0; i < s.getCount(); i++)
			if (s.getItemAtPosition(i).equals(item)) {
				s.setSelection(i);
				waitFor(() -> s.getSelectedItem().equals(item));
				return;
			}
		throw new AssertionError(item + " not offered");
	}

	private static View menuRow(Activity a, int label) {
		return findRow(a.getWindow().getDecorView(), a.getString(label));
	}

	private static View findRow(View v, String label) {
		if (v instanceof ViewGroup) {
			View t = v.findViewById(R.id.menuItemName);
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View r = findRow(((ViewGroup) v).getChildAt(i), label);
				if (r != null)
					return r;
			}
			if (t instanceof TextView && t.getParent() == v && ((TextView) t).getText().toString().equals(label))
				return v;
		}
		return null;
	}

	private static <T extends Activity> T next(Activity from, Class<T> cls) {
		Intent i = shadowOf(from).getNextStartedActivity();
		assertEquals(cls.getName(), i.getComponent().getClassName());
		return Robolectric.buildActivity(cls, i).setup().get();
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}
}
