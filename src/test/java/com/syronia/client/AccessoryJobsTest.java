package com.syronia.client;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.syronia.client.activities.AccessoriesTypesActivity;
import com.syronia.client.activities.CarInfoActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Jobs 44-50: accessories, from the side menu's Accessories row. */
@RunWith(RobolectricTestRunner.class)
public class AccessoryJobsTest extends ServerTest {

	/** Logs in, taps the side menu's Accessories row and waits for the categories. */
	private static AccessoriesTypesActivity openCategories() {
		CarInfoActivity a = loginToDashboard();
		ViewGroup menu = a.findViewById(R.id.menuList);
		for (int i = 0; i < menu.getChildCount(); i++) {
			TextView name = menu.getChildAt(i).findViewById(R.id.menuItemName);
			if (name != null && name.getText().toString().equals(a.getString(R.string.accessories)))
				menu.getChildAt(i).performClick();
		}
		AccessoriesTypesActivity t = next(a, AccessoriesTypesActivity.class);
		waitFor(() -> t.findViewById(android.R.id.list) != null);
		return t;
	}

	/** Starts the activity the given one started last, checking its class. */
	private static <T extends Activity> T next(Activity from, Class<T> cls) {
		Intent i = shadowOf(from).getNextStartedActivity();
		assertEquals(cls.getName(), i.getComponent().getClassName());
		return Robolectric.buildActivity(cls, i).setup().get();
	}

	/** The texts of one view of each row of the activity's list (headers and footers have none). */
	private static List<String> rows(Activity a, int id) {
		ListView lv = a.findViewById(android.R.id.list);
		ListAdapter ad = lv.getAdapter();
		List<String> out = new ArrayList<>();
		for (int i = 0; ad != null && i < ad.getCount(); i++) {
			TextView t = ad.getView(i, null, lv).findViewById(id);
			if (t != null)
				out.add(t.getText().toString());
		}
		return out;
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	@Test
	public void job44CategoriesThatFitTheCarWithCounts() {
		AccessoriesTypesActivity t = openCategories();
		assertEquals(t.getString(R.string.accessories) + " for Golf 1.6 MT", text(t, R.id.title));
		assertEquals(Arrays.asList("Tyres", "Rims", "Roof racks"), rows(t, R.id.title));
		assertEquals(Arrays.asList("(2)", "(1)", "(1)"), rows(t, R.id.count));
	}
}
