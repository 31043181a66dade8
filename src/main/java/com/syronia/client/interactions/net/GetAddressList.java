/*
 * Reverse-geocodes a latitude and longitude with the platform Geocoder and turns each returned
 * Address into one display string. The street name and house number are used when both exist;
 * otherwise all address lines are joined. An IOException from the geocoder becomes an error result
 * with a null list.
 */
package com.syronia.client.interactions.net;

import android.location.Address;
import android.location.Geocoder;

import com.syronia.client.SyroniaManager;
import com.syronia.client.ISyroniaInteraction;
import com.syronia.client.ISyroniaInteractionResult;
import com.syronia.client.exceptions.SyroniaSessionExpiredException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class GetAddressList extends BaseNetInteraction
		implements ISyroniaInteraction {

	private final double mLatitude;
	private final double mLongitude;

	public GetAddressList(final double latitude, final double longitude) {
		mLatitude = latitude;
		mLongitude = longitude;
	}

	@Override
	public ISyroniaInteractionResult run(SyroniaManager manager)
			throws SyroniaSessionExpiredException {
		Geocoder geocoder = new Geocoder(manager.getContext());
		GetAddressListResult result;

		try {
			// It asks for at most one match, so the list holds zero or one entries.
			List<Address> addresses = geocoder.getFromLocation(mLatitude,
					mLongitude, 1);
			List<String> addressList = new ArrayList<String>();

			// A null reply is treated as no match and gives an empty list rather than an error.
			if (null != addresses) {
				for (Address address : addresses) {
					StringBuilder addressString = new StringBuilder();

					if (null != address.getThoroughfare()
							&& null != address.getSubThoroughfare()) {
						// For example, thoroughfare "Main Street" with sub-thoroughfare "5" gives
						// "Main Street, 5".
						addressString.append(address.getThoroughfare())
								.append(", ")
								.append(address.getSubThoroughfare());
					} else {
						// The bound is inclusive because getMaxAddressLineIndex returns the last
						// index, or -1 when there are no lines, which leaves the string empty.
						// Every line, including the last, is followed by "; ".
						for (int j = 0; j <= address.getMaxAddressLineIndex(); j++) {
							addressString.append(address.getAddressLine(j)).append("; ");
						}
					}

					addressList.add(addressString.toString());
				}
			}

			// The list is wrapped as unmodifiable so that handlers cannot change it.
			result = new GetAddressListResult(Collections
					.unmodifiableList(addressList), null);
		} catch (IOException e) {
			result = new GetAddressListResult(null, e.getLocalizedMessage());
		}

		return result;
	}

	@Override
	public boolean isInterruptable() {
		return true;
	}
}
