/*
 * Orders services by straight-line distance from a fixed reference location, nearest first. Each
 * comparison computes both distances with the platform's distanceBetween.
 */
package com.syronia.client.db.objects.comparators;

import android.location.Location;

import com.syronia.client.db.objects.Service;

import java.util.Comparator;

public class ServiceSortByLocation implements Comparator<Service> {

	/**
	 * Fixed at construction, so every comparison in one sort uses the same point.
	 */
	private final Location mLocation;

	public ServiceSortByLocation(Location location) {
		mLocation = location;
	}

	@Override
	public int compare(Service s1, Service s2) {
		int res = 0;
		float distance1 = 0, distance2 = 0;
		// One array serves both distance calls; distance1 is copied out before the second call
		// overwrites results[0].
		float[] results = new float[1];

		Location.distanceBetween(mLocation.getLatitude(),
				mLocation.getLongitude(), s1.latitude, s1.longitude, results);
		if (results != null) {
			distance1 = results[0];
		}

		Location.distanceBetween(mLocation.getLatitude(),
				mLocation.getLongitude(), s2.latitude, s2.longitude, results);
		if (results != null) {
			distance2 = results[0];
		}

		// Distances are in metres; for example 300 against 1200 gives -1, so the nearer service
		// sorts first.
		if (distance1 < distance2) {
			res = -1;
		} else if (distance1 > distance2) {
			res = 1;
		}
		return res;
	}

}
