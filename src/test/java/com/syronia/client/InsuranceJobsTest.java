/*
 * Drives the insurance screens end to end against the local server under Robolectric. Each test
 * logs in through ServerTest, opens the Insurance list from the side menu, fills the KASKO or
 * OSAGO form, and follows every started activity with next. The static helpers act on views
 * directly: find walks the view tree, rows and text read adapter rows and fields, and dialog and
 * dismiss read and close the SyroniaDialogFragment found by its tag. Assertions compare several
 * fields joined into one string, so a failure shows them all together.
 */
package com.syronia.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcel;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.syronia.client.activities.CarInfoActivity;
import com.syronia.client.activities.InsuranceActivity;
import com.syronia.client.activities.KaskoActivity;
import com.syronia.client.activities.KaskoCompaniesActivity;
import com.syronia.client.activities.KaskoInputActivity;
import com.syronia.client.activities.KaskoPaymentsActivity;
import com.syronia.client.activities.OsagoInputActivity;
import com.syronia.client.activities.PaymentActivity;
import com.syronia.client.activities.fragments.SyroniaDialogFragment;
import com.syronia.client.db.objects.InsuranceCompany;
import com.syronia.client.db.objects.Payment;
import com.syronia.client.interactions.net.PostOsagoCalculation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Jobs 41-43: KASKO quotes, a KASKO offer and its payments, the OSAGO price. */
@RunWith(RobolectricTestRunner.class)
public class InsuranceJobsTest extends ServerTest {

	/** The first view of the tree under v, v itself included, that p accepts, or null. */
	private static View find(View v, java.util.function.Predicate<View> p) {
		// The walk is pre-order and depth first: a node is tested before its children, and the
		// first match ends the search. Earlier siblings therefore win over later ones.
		if (p.test(v))
			return v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View f = find(((ViewGroup) v).getChildAt(i), p);
				if (f != null)
					return f;
			}
		return null;
	}

	private static void clickButton(Activity a) {
		// Clicks the first Button in the window's tree. When the screen has no Button, find
		// returns null and the call throws NullPointerException, which fails the test.
		find(a.getWindow().getDecorView(), v -> v instanceof Button).performClick();
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** Text of the dialog on top, or null. */
	private static String dialog(FragmentActivity a) {
		// Returns null both when no fragment has the tag and when the fragment exists but has no
		// view yet, so waitFor can poll until the dialog is drawn. Title and text are joined with
		// a pipe, as in "Error|...".
		DialogFragment d = (DialogFragment) a.getSupportFragmentManager().findFragmentByTag(SyroniaDialogFragment.TAG);
		return d == null || d.getView() == null ? null
				: ((TextView) d.getView().findViewById(R.id.title)).getText() + "|" + ((TextView) d.getView().findViewById(R.id.text)).getText();
	}

	/**
	 * Taps OK and then pumps the looper until the dialog is gone, so a later dialog poll cannot
	 * read the old one.
	 */
	private static void dismiss(FragmentActivity a) {
		((DialogFragment) a.getSupportFragmentManager().findFragmentByTag(SyroniaDialogFragment.TAG)).getView().findViewById(R.id.ok).performClick();
		waitFor(() -> dialog(a) == null);
	}

	/** From the dashboard: side menu, Insurance, then the given row of the insurance list. */
	private static <T extends Activity> T openInsurance(int row, Class<T> cls) {
		// Every call logs in anew, so each test starts from a fresh dashboard.
		CarInfoActivity a = loginToDashboard();
		a.findViewById(R.id.menu).performClick();
		menuRow(a, R.string.insurance).performClick();
		InsuranceActivity ins = next(a, InsuranceActivity.class);
		ListView lv = ins.findViewById(R.id.insList);
		// The row view is built from the adapter with no convert view, so the click does not
		// depend on the list's laid-out children. The position and the id both get the row index.
		lv.performItemClick(lv.getAdapter().getView(row, null, lv), row, row);
		// next waits for the started intent and fails if it names a class other than cls.
		return next(ins, cls);
	}

	/**
	 * Fills age and experience and taps Calculate. The caller waits for what follows, which is
	 * either a dialog or the next activity.
	 */
	private static void driver(Activity a, String age, String experience) {
		type(a, R.id.ageEditor, age);
		type(a, R.id.experienceEditor, experience);
		a.findViewById(R.id.buttonCalculate).performClick();
	}

	/** KASKO up to the drivers step: deductible 5000, a sum of 500000. */
	private static KaskoInputActivity kaskoForm() {
		KaskoInputActivity k = openInsurance(0, KaskoInputActivity.class);
		((Spinner) k.findViewById(R.id.deductibleSpinner)).setSelection(1);
		// The form is paged: the first Next leaves the deductible step and the second leaves the
		// sum step, so the sum must be typed between the two clicks.
		k.findViewById(R.id.buttonNext).performClick();
		type(k, R.id.sumInsuredEditor, "500000");
		k.findViewById(R.id.buttonNext).performClick();
		// Returned on the drivers step, where driver fills in the fields.
		return k;
	}

	private static List<String> rows(ListView lv) {
		List<String> rows = new ArrayList<>();
		for (int i = 0; i < lv.getAdapter().getCount(); i++) {
			View r = lv.getAdapter().getView(i, null, lv);
			// Each row becomes title, rating and sum joined by spaces, e.g. a row rated "A++" with
			// sum 19950 reads "<title> A++ 19950".
			rows.add(((TextView) r.findViewById(R.id.title)).getText() + " " + ((TextView) r.findViewById(R.id.rating)).getText()
					+ " " + ((TextView) r.findViewById(R.id.sum)).getText());
		}
		return rows;
	}

	@Test
	public void job41_kaskoQuotesSortByPriceRatingName() {
		KaskoInputActivity k = kaskoForm();
		// Age 17 is outside the 18 to 100 range in the message. The error dialog is dismissed
		// before the corrected values are sent.
		driver(k, "17", "0");
		waitFor(() -> dialog(k) != null);
		assertEquals("Error|Age (0): \nEnter an age from 18 to 100.\n", dialog(k));
		dismiss(k);
		driver(k, "30", "10");
		KaskoCompaniesActivity c = next(k, KaskoCompaniesActivity.class);
		ListView lv = c.findViewById(R.id.companiesList);
		String ingos = "Ingosstrakh A++ 21375", reso = "RESO A++ 19950", soglasie = "Soglasie No 24225";
		// The list opens in name order.
		assertEquals(Arrays.asList(ingos, reso, soglasie), rows(lv));
		c.findViewById(R.id.sumSort).performClick();
		// Sum sort is ascending: 19950, 21375, 24225.
		assertEquals(Arrays.asList(reso, ingos, soglasie), rows(lv));
		c.findViewById(R.id.ratingSort).performClick();
		// Rating sort puts the "No" row first, and the two "A++" rows follow with the cheaper one
		// first.
		assertEquals(Arrays.asList(soglasie, reso, ingos), rows(lv));
		c.findViewById(R.id.nameSort).performClick();
		// Name sort brings back the opening order.
		assertEquals(Arrays.asList(ingos, reso, soglasie), rows(lv));
	}

	@Test
	public void job42_kaskoOfferPaymentPlanOrderOpensSite() {
		KaskoInputActivity in = kaskoForm();
		driver(in, "30", "10");
		KaskoCompaniesActivity c = next(in, KaskoCompaniesActivity.class);
		ListView lv = c.findViewById(R.id.companiesList);
		// Row 1 in the opening name order is the 19950 quote.
		lv.performItemClick(lv.getAdapter().getView(1, null, lv), 1, 1);
		KaskoActivity k = next(c, KaskoActivity.class);
		assertEquals("SAO RESO-Garantia|once a year|standard alarm",
				text(k, R.id.title) + "|" + text(k, R.id.desc) + "|" + text(k, R.id.alarms));
		// The offer screen's first Button leads to its payment plans.
		clickButton(k);
		KaskoPaymentsActivity ps = next(k, KaskoPaymentsActivity.class);
		ListView pl = ps.findViewById(R.id.paymentsList);
		// There are two plans, and the assertions read row 1.
		assertEquals(2, pl.getAdapter().getCount());
		View row = pl.getAdapter().getView(1, null, pl);
		assertEquals("20748 4.15% 4 payments for 12 months", ((TextView) row.findViewById(R.id.sum)).getText() + " "
				+ ((TextView) row.findViewById(R.id.percent)).getText() + " " + ((TextView) row.findViewById(R.id.amount)).getText()
				+ " " + ((TextView) row.findViewById(R.id.months)).getText());
		// Picking the plan opens the payment screen, which repeats its price, payment count,
		// months and instalment wording.
		pl.performItemClick(row, 1, 1);
		PaymentActivity p = next(ps, PaymentActivity.class);
		assertEquals("20748 4 for 12 months in 4 instalments", text(p, R.id.priceValue) + " " + text(p, R.id.paymentsAmount)
				+ " " + text(p, R.id.forMonths) + " " + text(p, R.id.details));
		// Ordering ends in a "coming soon" dialog, and after it is dismissed a browser intent for
		// base_url is started.
		clickButton(p);
		waitFor(() -> dialog(p) != null);
		assertEquals(p.getString(R.string.coming_soon) + "|" + p.getString(R.string.orderOnSite), dialog(p));
		dismiss(p);
		// The browser intent is read after the dismiss. getNextStartedActivity also removes it
		// from the shadow's queue.
		Intent browser = shadowOf(p).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals(p.getString(R.string.base_url), browser.getDataString());
		// Soglasie sells no payment plans online: its offer lists none.
		lv.performItemClick(lv.getAdapter().getView(2, null, lv), 2, 2);
		// The same companies activity c starts a second KaskoActivity, and next reads its newest
		// started intent.
		KaskoActivity none = next(c, KaskoActivity.class);
		clickButton(none);
		// An empty payment array gives an adapter with count 0.
		assertEquals(0, ((ListView) next(none, KaskoPaymentsActivity.class).findViewById(R.id.paymentsList)).getAdapter().getCount());
	}

	@Test
	public void job43_osagoPriceAfterTooMuchExperienceIsRefused() {
		OsagoInputActivity o = openInsurance(1, OsagoInputActivity.class);
		// A single Next leads to the drivers step of the OSAGO form.
		o.findViewById(R.id.buttonNext).performClick();
		driver(o, "30", "14");
		waitFor(() -> dialog(o) != null);
		// The refusal text is the ageOrExpIsIncorrect string formatted with the age and the
		// experience, 30 and 14.
		assertEquals("Error|" + o.getString(R.string.ageOrExpIsIncorrect, 30, 14), dialog(o));
		dismiss(o);
		driver(o, "30", "10");
		// A valid driver brings up the price dialog instead of an error.
		waitFor(() -> dialog(o) != null);
		// Moscow (2.0), 105 hp (1.2), one experienced driver, a year
		assertEquals("Insurance price|9600 rub.", dialog(o));
	}

	/** The server's error on the driver count is labelled as the driver count. */
	@Test
	public void osagoDriverCountErrorIsLabelledNumberOfDrivers() {
		OsagoInputActivity o = openInsurance(1, OsagoInputActivity.class);
		// The form always sends a driver, so this sends what a form without drivers would.
		Bundle noDrivers = new Bundle();
		// Only duration, registration and owner type are put into the bundle, with no driver keys
		// at all.
		noDrivers.putString("duration", "12");
		noDrivers.putString("car_registration", "77");
		noDrivers.putString("owner_type", "individual");
		// execute runs the request through the activity, so the server's error reaches the same
		// dialog the form uses.
		o.execute(new PostOsagoCalculation(noDrivers));
		waitFor(() -> dialog(o) != null);
		// The message starts with the driver count's label and a newline, then gives the server's
		// text.
		assertEquals("Error|Number of drivers: \nAdd a driver or choose the multidrive programme.", dialog(o));
	}

	/** A company without payment plans keeps its later fields across a parcel. */
	@Test
	public void companyWithoutPaymentsSurvivesParcel() {
		// The company is written from offset 0 and then rewound, so createFromParcel reads the
		// same bytes in order.
		Parcel p = Parcel.obtain();
		// An empty Payment array, not null; reparation and alarms are written after it.
		new InsuranceCompany("A", "X", 100, "9", "Full X", new Payment[0], "twice a year", "alarm").writeToParcel(p, 0);
		p.setDataPosition(0);
		InsuranceCompany c = InsuranceCompany.CREATOR.createFromParcel(p);
		assertNotNull(c.payments);
		// A length of 0 together with the right reparation and alarms shows that reading the empty
		// array left the parcel at the next field.
		assertEquals("0|twice a year|alarm", c.payments.length + "|" + c.reparation + "|" + c.alarms);
	}
}
