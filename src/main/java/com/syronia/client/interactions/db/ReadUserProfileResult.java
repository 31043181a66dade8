/*
 * Immutable carrier for a profile read: user, error message, car count and single car id, handed
 * to a handler through accept.
 */
package com.syronia.client.interactions.db;

import com.syronia.client.ISyroniaInteractionResult;
import com.syronia.client.ISyroniaInteractionResultHandler;
import com.syronia.client.db.objects.User;

public class ReadUserProfileResult implements ISyroniaInteractionResult {

	private final User mUser;
	private final String mErr;
	private final int    mCarNumber;
	/**
	 * Integer.MIN_VALUE unless the user had exactly one car.
	 */
	public  final int 	 carId;
	
	public ReadUserProfileResult(User u, String err, int carNumber, int carId) {
		mErr = err;
		mUser = u;
		mCarNumber = carNumber;
		this.carId = carId;
	}
	
	@Override
	public void accept(ISyroniaInteractionResultHandler h) {
		h.handle(this);
	}

	public User getUser() {
		return mUser;
	}
	
	public String getErrorMessage() {
		return mErr;
	}

	public int getCarNumber() {
		return mCarNumber;
	}
	
}
