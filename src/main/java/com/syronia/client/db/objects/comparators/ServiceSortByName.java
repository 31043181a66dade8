/*
 * Orders services alphabetically by name, ignoring case.
 */
package com.syronia.client.db.objects.comparators;

import com.syronia.client.db.objects.Service;

import java.util.Comparator;

public class ServiceSortByName implements Comparator<Service> {

	@Override
	public int compare(Service lhs, Service rhs) {
		// Case is ignored, so "garage" and "Garage" compare equal.
		return lhs.name.compareToIgnoreCase(rhs.name);
	}

}
