package com.syronia.client;

import static org.junit.Assert.assertEquals;

import android.view.View;

import com.syronia.client.activities.CarInfoActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CarInfoActivityTest extends ServerTest { // ServerTest also resets the app singleton after the test

	@Test
	public void freshStartWithoutSessionShowsLoginForm() {
		CarInfoActivity a = Robolectric.buildActivity(CarInfoActivity.class).setup().get();
		assertEquals(View.VISIBLE, a.findViewById(R.id.login).getVisibility());
		assertEquals(View.VISIBLE, a.findViewById(R.id.editTextUsername).getVisibility());
		assertEquals(View.GONE, a.findViewById(R.id.carInfoState).getVisibility());
	}
}
