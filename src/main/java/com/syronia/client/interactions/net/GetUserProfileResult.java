/*
 * Holds the result of a profile fetch in final fields. profile is null after an authentication or
 * API failure: isAuthorizationRequired marks the first case and errorMessage the second. accept
 * passes it to the handler overload for this type.
 */
package com.syronia.client.interactions.net;

import com.syronia.client.ISyroniaInteractionResult;
import com.syronia.client.ISyroniaInteractionResultHandler;
import com.syronia.client.db.objects.User;

public class GetUserProfileResult implements ISyroniaInteractionResult
{
	public final User profile;

	public final String errorMessage;

	public final boolean isAuthorizationRequired;
	
	public final int carNumber;

	public GetUserProfileResult(User profile, boolean isAuthorizationRequired, String errorMessage, int carNumber)
	{
		this.profile = profile;
		this.isAuthorizationRequired = isAuthorizationRequired;
		this.carNumber = carNumber;
		this.errorMessage = errorMessage;
	}

	@Override
	public void accept(ISyroniaInteractionResultHandler handler)
	{
		handler.handle(this);
	}
}
