/*
 * Immutable carrier of one expense page from GetExpenses; accept passes it to the handler's
 * overload for this type, and getData copies it into a data manager's holder.
 */
package com.syronia.client.interactions.net;

import com.syronia.client.DataManager;
import com.syronia.client.ISyroniaInteractionResultHandler;
import com.syronia.client.db.objects.Expense;

import java.util.ArrayList;

public class GetExpensesResult implements DataManager.DataResult<Expense> {
	public final boolean isAuthorizationRequired;
	public final String error;
	public final ArrayList<Expense> expences;
	public final int limit;
	public final boolean isEndReached;
	public final boolean isBottom;

	public GetExpensesResult(boolean isAuth, String error,
			ArrayList<Expense> expences, int limit, boolean isEndReached, boolean isBottom) {
		this.error = error;
		this.isAuthorizationRequired = isAuth;
		this.expences = expences;
		this.limit = limit;
		this.isBottom = isBottom;
		this.isEndReached = isEndReached;
	}

	@Override
	public void accept(ISyroniaInteractionResultHandler handler) {
		handler.handle(this);

	}

	/**
	 * Copies the list and the end and bottom flags but not limit; the list is null when
	 * authentication was required or the API failed.
	 */
	@Override
	public void getData(DataManager.ManagableData<Expense> d) {
		d.isBottom = isBottom;
		d.data = expences;
		d.isEndReached = isEndReached;
	}

}
