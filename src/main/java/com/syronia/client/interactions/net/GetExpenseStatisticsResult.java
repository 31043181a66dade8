/*
 * Holds either the expense figures copied from a server reply or a failure, depending on which
 * constructor built it. The eight-value constructor fills every figure, leaves error null and sets
 * the flag false. The two-value constructor sets the error and flag and zeroes or nulls every
 * figure. Check error and isAuthenticationRequired rather than the figures, because a real reply
 * can also contain zeros.
 */
package com.syronia.client.interactions.net;

import com.syronia.client.ISyroniaInteractionResult;
import com.syronia.client.ISyroniaInteractionResultHandler;

public class GetExpenseStatisticsResult implements ISyroniaInteractionResult {
	
	public final String tillDate;
	public final int sumMileage;
	public final float expencesPerMileage;
	public final String currency;
	public final String sinceDate;
	public final float expencesPerDay;
	public final int period;
	public final float sumExpence;
	public final String error;
	public final boolean isAuthenticationRequired;
	
	/**
	 * Parameters follow the JSON key names used in GetExpenseStatistics. The float values can be
	 * NaN when a key was missing from the reply.
	 */
	public GetExpenseStatisticsResult(final String till, final int sum_mileage, final float expenses_per_mileage_unit, final String currency,
			final String since, final float expenses_per_day, final int period, final float sum_expense) {
		tillDate = till;
		sumMileage = sum_mileage;
		expencesPerMileage = expenses_per_mileage_unit;
		this.currency = currency;
		sinceDate = since;
		expencesPerDay = expenses_per_day;
		this.period = period;
		this.sumExpence = sum_expense;
		error = null;
		isAuthenticationRequired = false;
	}
	
	/**
	 * Numeric figures become 0 and string figures become null, so a handler reading them after a
	 * failure gets no exception.
	 */
	public GetExpenseStatisticsResult(final String error, final boolean isAuthenticationRequired) {
		this.error = error;
		this.isAuthenticationRequired = isAuthenticationRequired;
		tillDate = null;
		sumMileage = 0;
		expencesPerMileage = 0;
		currency = null;
		sinceDate = null;
		expencesPerDay = 0;
		period = 0;
		sumExpence = 0;
	}

	@Override
	public void accept(final ISyroniaInteractionResultHandler handler) {
		handler.handle(this);
	}
}
