/*
 * Orders insurance companies by ascending minPrice, for sorting lists.
 */
package com.syronia.client.db.objects.comparators;

import com.syronia.client.db.objects.InsuranceCompany;

import java.util.Comparator;

public class InsuranceCompanyCompareByMinPrice implements Comparator<InsuranceCompany> {

	@Override
	public int compare(InsuranceCompany icl, InsuranceCompany icr) {
		// Equal prices give 0; for example 100 against 250 gives -1, so the cheaper company sorts
		// first.
		int res = 0;
		if (icl.minPrice < icr.minPrice) {
			res = -1;
		}
		if (icl.minPrice > icr.minPrice) {
			res = 1;
		}
		return res;
	}
}
