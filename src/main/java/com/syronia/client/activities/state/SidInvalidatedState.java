/*
 * Keeps the whole login form of AuthenticationState, but replaces its prompt with the
 * registration-complete message and reports itself under the SID_INV tag.
 */
package com.syronia.client.activities.state;

import com.syronia.client.R;

public class SidInvalidatedState extends AuthenticationState {

	public SidInvalidatedState(IStateOwner owner) {
		super(owner);
	}
	
	@Override
	public String getTag() {
		return States.SID_INV.name();
	}

	@Override
	protected void setTextStrings() {
		activateUI(getOwner().getContext().getString(R.string.registrationIsComplete), getOwner().getContext().getString(R.string.log_in));
	}

}
