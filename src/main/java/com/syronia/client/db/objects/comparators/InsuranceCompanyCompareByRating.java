/*
 * Compares companies by rating in ascending order: unrated companies first, then by first letter,
 * then by the net count of plus and minus signs.
 */
package com.syronia.client.db.objects.comparators;

import com.syronia.client.R;
import com.syronia.client.SyroniaManager;
import com.syronia.client.db.objects.InsuranceCompany;

import java.util.Comparator;

/**
 * Orders companies from the lowest rating to the highest. Ratings are letter grades such as
 * "A++", "A+", "A", "B++": an earlier letter is higher, and within a letter each '+' raises and
 * each '-' lowers the grade. "null", "" and the not-assigned text mean no rating, which is lowest.
 */
public class InsuranceCompanyCompareByRating implements Comparator<InsuranceCompany> {

	@Override
	public int compare(InsuranceCompany icl, InsuranceCompany icr) {
		boolean nl = isNone(icl.rating), nr = isNone(icr.rating);
		if (nl || nr) {
			return nl == nr ? 0 : (nl ? -1 : 1);
		}
		// The subtraction is reversed because an earlier letter ranks higher: A against B gives
		// 'B' - 'A' = 1, so A sorts after B.
		int res = Character.toUpperCase(icr.rating.charAt(0)) - Character.toUpperCase(icl.rating.charAt(0));
		if (res == 0) {
			// A+ against A++ gives 1 - 2 = -1, so A+ comes first.
			res = weight(icl.rating) - weight(icr.rating);
		}
		return res;
	}

	private static boolean isNone(String rating) {
		return rating.length() == 0 || rating.equals("null")
				|| rating.equals(SyroniaManager.getInstance().getContext().getString(R.string.notAssigned));
	}

	private static int weight(String rating) {
		int w = 0;
		// Starts at 1 to skip the letter; characters other than + and - do not count.
		for (int i = 1; i < rating.length(); i++) {
			if (rating.charAt(i) == '+') {
				w++;
			} else if (rating.charAt(i) == '-') {
				w--;
			}
		}
		return w;
	}
}
