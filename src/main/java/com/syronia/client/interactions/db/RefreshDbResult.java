/*
 * Empty result whose only job is to tell a handler, through accept, that the refresh finished.
 */
package com.syronia.client.interactions.db;

import com.syronia.client.ISyroniaInteractionResult;
import com.syronia.client.ISyroniaInteractionResultHandler;

public class RefreshDbResult implements ISyroniaInteractionResult {

	public RefreshDbResult() {
		
	}
	
	@Override
	public void accept(ISyroniaInteractionResultHandler h) {
		h.handle(this);
	}

}
