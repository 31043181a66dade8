/*
 * Holds the address strings from GetAddressList, or a null list with an error message when
 * geocoding failed, and passes itself to the handler's matching handle overload.
 */
package com.syronia.client.interactions.net;

import com.syronia.client.ISyroniaInteractionResult;
import com.syronia.client.ISyroniaInteractionResultHandler;

import java.util.List;

public class GetAddressListResult implements ISyroniaInteractionResult {

	public final String error;
	public final List<String> addresses;

	public GetAddressListResult(List<String> addressList,
			String error) {
		super();
		this.error = error;
		this.addresses = addressList;
	}

	@Override
	public void accept(ISyroniaInteractionResultHandler handler) {
		handler.handle(this);
	}
}
