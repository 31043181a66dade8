/*
 * Outcome of deleting an expense: the server's success flag, an error for the deletion itself, the
 * authorization flag and a separate error for the statistics refresh that follows. accept passes
 * it to the handler's matching handle overload.
 */
package com.syronia.client.interactions.net;

import com.syronia.client.ISyroniaInteractionResult;
import com.syronia.client.ISyroniaInteractionResultHandler;

public class DeleteExpenseResult implements ISyroniaInteractionResult
{
	public final boolean success;
	public final String error;
	public final boolean isAuthorizationRequired;
	public final String statisticsError;

	public DeleteExpenseResult(boolean success, String error, boolean auth, String statisticsError)
	{
		this.success = success;
		this.error = error;
		isAuthorizationRequired = auth;
		this.statisticsError = statisticsError;
	}

	@Override
	public void accept(ISyroniaInteractionResultHandler handler)
	{
		handler.handle(this);

	}

}
