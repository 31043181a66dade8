/*
 * Base class for the Robolectric tests. Before each test it clears two singletons by reflection
 * and starts a SyroniaServer on the port of the base_url resource. After each test it waits until
 * the AsyncTask pool and the main looper are idle, then stops the server and releases the ORMLite
 * helper. The helpers share one pattern: they act on views directly, and waitFor pumps the main
 * looper while polling a condition, because requests run on background threads and post their
 * results back. login, loginToDashboard, next and nextController chain screens by reading the
 * intent each activity started and building the new activity from it.
 */
package com.syronia.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.syronia.client.activities.CarInfoActivity;
import com.syronia.client.activities.fragments.SyroniaListDialogFragment;
import com.syronia.client.utils.SyroniaUtils;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.syronia.server.SyroniaServer;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

/** Starts the server stand-in on the port of base_url; each test begins as a fresh process. */
public abstract class ServerTest {
	protected SyroniaServer server;

	@Before
	public void startServer() throws Exception {
		// A fresh process: the first activity creates the app's manager for this application.
		Field instance = SyroniaManager.class.getDeclaredField("instance");
		instance.setAccessible(true);
		// The private static instance field is set to null by reflection, so the singleton from
		// the previous test is not reused.
		instance.set(null, null);
		// ... and its user date format, from that application's locale.
		Field utils = SyroniaUtils.class.getDeclaredField("instance");
		utils.setAccessible(true);
		utils.set(null, null);
		// The port comes from base_url, so the app's requests reach this server without any change
		// to its configuration. Uri.getPort gives -1 when the URL names no port.
		server = SyroniaServer.start(Uri.parse(RuntimeEnvironment.getApplication().getString(R.string.base_url)).getPort());
	}

	@After
	public void stopServer() throws Exception {
		// The test's background tasks, and what they post to the main thread, end before its
		// process does.
		ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		// Checking the executor's active count and queue covers the tasks run on AsyncTask's
		// shared pool. Looper idleness means their posted results have run too.
		waitFor(() -> pool.getActiveCount() == 0 && pool.getQueue().isEmpty()
				&& shadowOf(Looper.getMainLooper()).isIdle());
		server.stop();
		// releaseHelper drops the reference that OpenHelperManager keeps for the app's database
		// helper.
		OpenHelperManager.releaseHelper();
	}

	/** Lets background tasks and the main looper run until the condition holds. */
	protected static void waitFor(BooleanSupplier condition) {
		// The deadline is 15 seconds of wall-clock time. It is checked only after a failed poll,
		// so a condition that is already true returns at once.
		long end = System.currentTimeMillis() + 15000;
		while (true) {
			// idle runs everything posted to the main looper so far, which is how results from
			// background threads reach the views.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean())
				return;
			// Fails with "timed out" when the condition is still false at the deadline.
			assertTrue("timed out", System.currentTimeMillis() < end);
			try {
				// The 20 ms sleep gives background threads time between polls.
				Thread.sleep(20);
			} catch (InterruptedException e) {
				// An interrupt is rethrown unchecked, so callers need no throws clause.
				throw new RuntimeException(e);
			}
		}
	}

	/** Starts the launcher and submits its login form. */
	protected static CarInfoActivity login(String email, String password) {
		// setup runs create, start, resume and visible, so the form's views exist before typing.
		CarInfoActivity a = Robolectric.buildActivity(CarInfoActivity.class).setup().get();
		type(a, R.id.editTextUsername, email);
		type(a, R.id.editTextPassword, password);
		// Returns right after the click. Callers wait for the outcome they expect.
		a.findViewById(R.id.loginButton).performClick();
		return a;
	}

	/** Logs the seeded user with one car in and waits for the dashboard. */
	protected static CarInfoActivity loginToDashboard() {
		CarInfoActivity a = login("ivan@example.com", "secret1");
		waitFor(() -> a.findViewById(R.id.carName) != null);
		return a;
	}

	/** Waits for the activity that from starts, checks its class and creates it as the system would. */
	protected static <T extends Activity> T next(Activity from, Class<T> cls) {
		return nextController(from, cls).get();
	}

	/** As next, keeping the controller of a screen that the test recreates. */
	protected static <T extends Activity> ActivityController<T> nextController(Activity from, Class<T> cls) {
		// peek leaves the intent queued and getNext then takes it, so each started intent is used
		// once.
		waitFor(() -> shadowOf(from).peekNextStartedActivity() != null);
		Intent i = shadowOf(from).getNextStartedActivity();
		assertEquals(cls.getName(), i.getComponent().getClassName());
		// The new activity gets the exact intent that was started, so it sees the extras the
		// previous screen set.
		return Robolectric.buildActivity(cls, i).setup();
	}

	/** The launcher's side-menu row with the given title. */
	protected static View menuRow(CarInfoActivity a, int title) {
		ViewGroup menu = a.findViewById(R.id.menuList);
		for (int i = 0; i < menu.getChildCount(); i++) {
			TextView name = menu.getChildAt(i).findViewById(R.id.menuItemName);
			// Rows without a name view are skipped. contentEquals compares directly with the
			// CharSequence shown.
			if (name != null && a.getString(title).contentEquals(name.getText()))
				return menu.getChildAt(i);
		}
		throw new AssertionError("no side-menu row " + a.getString(title));
	}

	/** The list of the shown SyroniaListDialogFragment, or null while none is shown. */
	protected static ListView listDialog(FragmentActivity a) {
		DialogFragment f = (DialogFragment) a.getSupportFragmentManager().findFragmentByTag(SyroniaListDialogFragment.TAG);
		// Null while the fragment is absent or its dialog is not yet created, so callers can
		// waitFor a non-null result.
		return f == null || f.getDialog() == null ? null : ((AlertDialog) f.getDialog()).getListView();
	}

	/** Taps the row of the list dialog that shows the text. */
	protected static void pickFromListDialog(FragmentActivity a, String item) {
		ListView l = listDialog(a);
		for (int k = 0; k < l.getCount(); k++)
			if (item.equals(l.getItemAtPosition(k))) {
				// No view is passed; only the position and id reach the click listener.
				l.performItemClick(null, k, k);
				return;
			}
		throw new AssertionError("no " + item);
	}

	protected static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}
}
