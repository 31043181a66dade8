/*
 * Holds the outcome of GetAccessories in public final fields: the accessories on success,
 * otherwise null with either the authentication flag or an error message set.
 */
package com.syronia.client.interactions.net;

import com.syronia.client.ISyroniaInteractionResult;
import com.syronia.client.ISyroniaInteractionResultHandler;
import com.syronia.client.db.objects.Accessory;

public class GetAccessoriesResult implements ISyroniaInteractionResult {

	public final String error;
	public final boolean isAuthenticationRequired;
	public final Accessory[] accessories;

	public GetAccessoriesResult(final boolean isAuthenticationRequired,
			final String error, final Accessory[] accessories) {
		this.error = error;
		this.isAuthenticationRequired = isAuthenticationRequired;
		this.accessories = accessories;
	}

	@Override
	public void accept(final ISyroniaInteractionResultHandler handler) {
		// The static type of this selects the handler's handle overload for this result type.
		handler.handle(this);
	}

}
