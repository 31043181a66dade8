/*
 * Passes a PostModifyExpense outcome to a handler through accept: the login flag, request error,
 * server success, statistics error and the updated Expense. The Expense is null unless the server
 * accepted the edit and its reply could be turned into an Expense.
 */
package com.syronia.client.interactions.net;

import com.syronia.client.ISyroniaInteractionResult;
import com.syronia.client.ISyroniaInteractionResultHandler;
import com.syronia.client.db.objects.Expense;

public class PostModifyExpenseResult implements ISyroniaInteractionResult {
	public final boolean isAuthorizationRequired;
	public final boolean success;
	public final Expense expense;
	public final String error;
	public final String statisticsError;

	public PostModifyExpenseResult(boolean auth, String er, boolean success,
			String statisticsError, Expense expense) {
		error = er;
		isAuthorizationRequired = auth;
		this.success = success;
		this.statisticsError = statisticsError;
		this.expense = expense;
	}

	@Override
	public void accept(ISyroniaInteractionResultHandler handler) {
		handler.handle(this);
	}
}
