/*
 * Logs in through the launcher's form against the local server and checks both outcomes: the
 * dashboard with the seeded car, or a toast with the form still shown.
 */
package com.syronia.client;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.TextView;

import com.syronia.client.activities.CarInfoActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Job 1: log in from the launcher's form. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest extends ServerTest {

	@Test
	public void seededUserLogsInAndSeesCarDashboard() {
		CarInfoActivity a = login("ivan@example.com", "secret1");
		// login returns right after the click, so the test pumps the looper until the car name
		// view exists.
		waitFor(() -> a.findViewById(R.id.carName) != null);
		assertEquals(View.VISIBLE, a.findViewById(R.id.carInfoState).getVisibility());
		assertEquals(View.GONE, a.findViewById(R.id.login).getVisibility());
		assertEquals("Golf 1.6 MT", ((TextView) a.findViewById(R.id.carName)).getText().toString());
	}

	@Test
	public void wrongPasswordShowsIncorrectNameOrPassword() {
		CarInfoActivity a = login("ivan@example.com", "wrong");
		// A failed login shows a toast that joins two strings with ": ", and the login form stays
		// visible.
		waitFor(() -> ShadowToast.getLatestToast() != null);
		assertEquals(a.getString(R.string.authorization_failed) + ": " + a.getString(R.string.incorrect_name_or_password),
				ShadowToast.getTextOfLatestToast());
		assertEquals(View.VISIBLE, a.findViewById(R.id.login).getVisibility());
	}
}
