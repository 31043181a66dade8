/*
 * Carries the two group arrays from GetAccessoriesTypes, or null for both with an error message or
 * the authentication flag set, and passes itself to the handler's matching handle overload.
 */
package com.syronia.client.interactions.net;

import com.syronia.client.ISyroniaInteractionResult;
import com.syronia.client.ISyroniaInteractionResultHandler;
import com.syronia.client.activities.AccessoriesTypesActivity;

public class GetAccessoriesTypesResult implements ISyroniaInteractionResult {
	
	/**
	 * Groups for the car index read from preferences.
	 */
	public final AccessoriesTypesActivity.AccGroup[] accessoriesGroups;
	/**
	 * Groups from the request made with -1 instead of a car index.
	 */
	public final AccessoriesTypesActivity.AccGroup[] accessoriesAllGroups;
	public final String error;
	public final boolean isAuthenticationRequired;

	/**
	 * The argument order is arrays, then error, then flag, which differs from the flag-first order
	 * of GetAccessoriesResult, so call sites must match it.
	 */
	public GetAccessoriesTypesResult(
			final AccessoriesTypesActivity.AccGroup[] accessories,
			final AccessoriesTypesActivity.AccGroup[] accessoriesAll,
			final String error, final boolean isAuthenticationRequired) {
		accessoriesGroups = accessories;
		accessoriesAllGroups = accessoriesAll;
		this.error = error;
		this.isAuthenticationRequired = isAuthenticationRequired;
	}

	@Override
	public void accept(final ISyroniaInteractionResultHandler handler) {
		handler.handle(this);
	}

}
