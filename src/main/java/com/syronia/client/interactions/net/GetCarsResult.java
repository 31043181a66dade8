/*
 * Holds the saved cars from GetCars together with the authentication flag and an error message,
 * and exposes them through getters and ISyroniaAuthCheck. The flag or the message can be set
 * alongside a non-null car list, because saving still runs after an authentication or not-found
 * failure.
 */
package com.syronia.client.interactions.net;

import com.syronia.client.ISyroniaInteractionResult;
import com.syronia.client.ISyroniaInteractionResultHandler;
import com.syronia.client.db.objects.Car;

import java.util.List;

public class GetCarsResult implements ISyroniaInteractionResult, ISyroniaAuthCheck {
	
	private final boolean mAuthReq;
	private final String mErrMsg;
	private final List<Car> mCars;
	
	public GetCarsResult(final List<Car> cars, final boolean req, final String err) {
		mAuthReq = req;
		mErrMsg = err;
		mCars = cars;
	}

	@Override
	public void accept(final ISyroniaInteractionResultHandler handler) {
		handler.handle(this);
	}
	
	public boolean isEmpty () {
		// A null list, left when the save was skipped or failed, counts the same as a list with no
		// cars.
		return mCars == null || mCars.isEmpty();
	}
	
	public String getErrorMessage() {
		return mErrMsg;
	}
	
	@Override
	public boolean isAuthorizationRequired() {
		return mAuthReq;
	}
	
	public List<Car> getCars() {
		return mCars;
	}
}
