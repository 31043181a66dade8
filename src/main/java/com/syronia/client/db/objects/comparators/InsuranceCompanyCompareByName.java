/*
 * Orders insurance companies alphabetically by name, ignoring case.
 */
package com.syronia.client.db.objects.comparators;

import com.syronia.client.db.objects.InsuranceCompany;

import java.util.Comparator;

public class InsuranceCompanyCompareByName implements Comparator<InsuranceCompany> {

	@Override
	public int compare(InsuranceCompany icl, InsuranceCompany icr) {
		// "abc" and "ABC" compare equal, and a null name on either side throws.
		return icl.name.compareToIgnoreCase(icr.name);
	}

}
