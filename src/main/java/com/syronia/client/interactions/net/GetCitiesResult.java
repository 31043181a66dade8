/*
 * Holds the id-to-name city map from GetCities with the authorization flag and an error message,
 * and passes itself to the handler's matching handle overload. The map is null on failure or when
 * the server returned no cities.
 */
package com.syronia.client.interactions.net;

import com.syronia.client.ISyroniaInteractionResult;
import com.syronia.client.ISyroniaInteractionResultHandler;

import java.util.Map;

public class GetCitiesResult implements ISyroniaInteractionResult {

	public final String error;
	public final boolean isAuthorizationRequired;
	/**
	 * Keys are city ids written as decimal strings; the map is unmodifiable when present.
	 */
	public final Map<String, String> cities;

	public GetCitiesResult(boolean isAuthorizationRequired, String error, Map<String, String> citiesList) {
		this.error = error;
		this.isAuthorizationRequired = isAuthorizationRequired;
		this.cities = citiesList;
	}

	@Override
	public void accept(ISyroniaInteractionResultHandler handler) {
		handler.handle(this);
	}
}
