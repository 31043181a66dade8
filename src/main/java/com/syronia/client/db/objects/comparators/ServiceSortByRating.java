/*
 * Orders services by ascending rating.
 */
package com.syronia.client.db.objects.comparators;

import com.syronia.client.db.objects.Service;

import java.util.Comparator;

public class ServiceSortByRating implements Comparator<Service> {

	@Override
	public int compare(Service s1, Service s2) {
		int res = 0;
		// For example, a rating of 3 against 4 gives -1, so lower ratings sort first and equal
		// ratings give 0.
		if (s1.rating < s2.rating) {
			res = -1;
		} else if (s1.rating > s2.rating) {
			res = 1;
		}
		return res;
	}
}
