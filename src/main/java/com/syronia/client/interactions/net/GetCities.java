/*
 * Downloads the city list and builds an unmodifiable map from city id, as a string, to city name.
 * An empty array or any failure gives a null map; an authentication failure sets the flag and
 * other failures set an error message. The package-level getCity helper separately turns one city
 * JSON object into a City, using defaults for absent fields.
 */
package com.syronia.client.interactions.net;

import com.syronia.client.SyroniaManager;
import com.syronia.client.ISyroniaInteraction;
import com.syronia.client.ISyroniaInteractionResult;
import com.syronia.client.db.objects.City;
import com.syronia.client.exceptions.SyroniaAuthenticationRequiredException;
import com.syronia.client.exceptions.SyroniaException;
import com.syronia.client.exceptions.SyroniaSessionExpiredException;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetCities extends BaseNetInteraction implements
		ISyroniaInteraction {

	@Override
	public ISyroniaInteractionResult run(SyroniaManager manager) throws SyroniaSessionExpiredException {
		boolean isAuthenticationRequired = false;
		String error = null;
		JSONArray jCityArray;
		Map<String, String> citiesList = null;

		try {
			String jString = manager.getAPI().getCities(getSessionId());

			jCityArray = new JSONArray(jString);

			// An empty reply leaves citiesList null rather than an empty map, so callers must
			// handle null even when no error is set.
			if (jCityArray.length() != 0) {
				citiesList = new HashMap<String, String>(jCityArray.length());

				for (int i = 0; i < jCityArray.length(); i++) {
					JSONObject jCity = jCityArray.getJSONObject(i);
					
					// A missing id falls back to Integer.MAX_VALUE - i, so each id-less entry
					// still gets its own key; for example, index 2 gives "2147483645". A missing
					// name becomes "None". A repeated id keeps the later name, and the HashMap
					// keeps no order from the reply.
					citiesList.put(Integer.toString(jCity.optInt("id", Integer.MAX_VALUE - i)),
							jCity.optString("name", "None"));
				}
			}
		} catch (JSONException e) {
			error = SyroniaException.getError(e);
		} catch (SyroniaAuthenticationRequiredException e) {
			isAuthenticationRequired = true;

		} catch (SyroniaException e) {
			error = e.getMessage();
		}

		// Only a non-null map is wrapped, because Collections.unmodifiableMap rejects null.
		return citiesList != null ? new GetCitiesResult(
				isAuthenticationRequired, error, Collections.unmodifiableMap(citiesList))
				: new GetCitiesResult(isAuthenticationRequired, error,
						citiesList);
	}

	@Override
	public boolean isInterruptable() {
		return false;
	}
	
	/**
	 * Null input gives id 0, name "None", zero coordinates and zoom 0. A non-null object that
	 * lacks zoom gets 10 instead, and its other missing fields match the null case.
	 */
	static City getCity(final JSONObject jObject) {
		int id = 0;
		String cityName = "None"; 
		double lat = 0d;
		double lon = 0d;
		int zoom = 0;
		
		if (jObject != null) {
			id = jObject.optInt("id", 0);
			cityName = jObject.optString("name", "None");
			lat = jObject.optDouble("latitude", 0);
			lon = jObject.optDouble("longitude", 0);
			zoom = jObject.optInt("zoom", 10);
		}
		
		return new City(id, cityName, lat, lon, zoom);
	}
}
