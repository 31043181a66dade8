/*
 * Downloads each of a user's cars by index, builds Car objects along with their mileage and
 * service activity lists, stores them through SaveCars and returns the saved list. The user is the
 * one passed in, or otherwise the first row of the run-time user table. Cars are requested in
 * order for indexes 1 to carNum. Authentication and not-found failures stop the loop but still
 * save the cars gathered so far; any other SyroniaException returns at once with no cars.
 */
package com.syronia.client.interactions.net;

import com.syronia.client.SyroniaManager;
import com.syronia.client.ISyroniaInteraction;
import com.syronia.client.ISyroniaInteractionResult;
import com.syronia.client.R;
import com.syronia.client.db.SyroniaDatabaseHelper;
import com.syronia.client.db.objects.Car;
import com.syronia.client.db.objects.Mileage;
import com.syronia.client.db.objects.ServiceActivity;
import com.syronia.client.db.objects.User;
import com.syronia.client.exceptions.SyroNiaFileNotFoundException;
import com.syronia.client.exceptions.SyroniaAuthenticationRequiredException;
import com.syronia.client.exceptions.SyroniaException;
import com.syronia.client.exceptions.SyroniaSessionExpiredException;
import com.syronia.client.interactions.db.SaveCars;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class GetCars extends BaseNetInteraction implements
		ISyroniaInteraction {
	
	/**
	 * Resolved when the class loads, so SyroniaManager must already hold a context before
	 * GetCars is first used.
	 */
	private static final String INTERNAL_ERROR = SyroniaManager.getInstance().getContext().getString(R.string.internal_error);
	
	/**
	 * Null when the no-argument constructor is used; run then loads the user from the database.
	 */
	private final User mUser;
	
	public GetCars() {
		super();
		mUser = null;
	}
	
	public GetCars(final User u) {
		super();
		mUser = u;
	}

	@Override
	public ISyroniaInteractionResult run(final SyroniaManager manager) throws SyroniaSessionExpiredException {
		User u = mUser;
		if (u == null) {
			final SyroniaDatabaseHelper dbHelper = manager.getHelper();
			// Requires at least one run-time user row, because get(0) throws on an empty result.
			u = dbHelper.getRunTimeUserDao().queryForAll().get(0);
		}
		String err = null;
		JSONObject jObject;
		ArrayList<Car> cars = new ArrayList<Car>();
		ArrayList<ArrayList<ServiceActivity>> laList = new ArrayList<ArrayList<ServiceActivity>>();
		ArrayList<Mileage> mileages = new ArrayList<Mileage>();
		boolean req = false;
		try {
			// Indexes are 1-based and include carNum. With carNum 0 no request is made and an
			// empty list is saved.
			for (int i = 1; i <= u.carNum; i++) {
				ArrayList<ServiceActivity> la = new ArrayList<ServiceActivity>();
				// Each car gets its own Mileage and activity list, passed into the Car constructor
				// with the JSON. They are kept in parallel lists, so entry k of cars, mileages and
				// laList belongs to the same car.
				Mileage m = new Mileage(0, "2012-03-14");
				String jsonString = manager.getAPI().getCar(i, getSessionId());
				try {
					jObject = new JSONObject(jsonString);
				} catch (JSONException e) {
					e.printStackTrace();
					throw new SyroniaException("Unable to parse JSON", e);
				}
				// The three lists grow together only after a car parses, so they stay the same
				// length when the loop stops early.
				cars.add(new Car(jObject, i, u, la, m));
				mileages.add(m);
				laList.add(la);
			}
		} catch (final SyroniaAuthenticationRequiredException authEx) {
			req = true;
		} catch (final SyroNiaFileNotFoundException noCars) {
			if (noCars != null) {
				// A not-found failure ends the loop with this message, but the cars already
				// fetched are still saved below.
				err = "Object not found";
			}
		} catch (final SyroniaException ex) {
			// Other failures skip the save entirely, and req is still false here.
			return new GetCarsResult(null, req, ex.getMessage());
		}
		List<Car> cc = null;
		try {
			// The save also runs after an authentication or not-found failure, using whatever was
			// gathered. A storage failure replaces any earlier error text with INTERNAL_ERROR and
			// leaves cc null.
			cc = SaveCars.save(cars, u, manager, mileages, laList);
		} catch (final SyroniaException exStore) {
			err = INTERNAL_ERROR;
		}
		
		return new GetCarsResult(cc, req, err);
	}

	@Override
	public boolean isInterruptable() {
		return false;
	}

}
