/*
 * Carries a service list, its city and an error message as public final fields, stored as given
 * without copying. accept hands it to the handler's overload for this type.
 */
package com.syronia.client.interactions.net;

import com.syronia.client.ISyroniaInteractionResult;
import com.syronia.client.ISyroniaInteractionResultHandler;
import com.syronia.client.db.objects.City;
import com.syronia.client.db.objects.Service;

import java.util.List;

public class GetServicesResult implements ISyroniaInteractionResult {

	public final String error;
	public final List<Service> services;
	public final City city;

	public GetServicesResult(String error, List<Service> services, City city) {
		super();
		this.error = error;
		this.services = services;
		this.city = city;
	}

	@Override
	public void accept(ISyroniaInteractionResultHandler handler) {
		handler.handle(this);
	}

}
