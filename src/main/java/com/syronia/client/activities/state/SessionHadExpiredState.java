/*
 * Runs RefreshState's refresh, then clears every entry in the "Global" preferences, session id and
 * stored cities included, and moves to the ANONYM state.
 */
package com.syronia.client.activities.state;

import android.content.Context;
import android.content.SharedPreferences;

import com.syronia.client.ISyroniaInteractionResult;

public class SessionHadExpiredState extends RefreshState {

	public SessionHadExpiredState(IStateOwner owner) {
		super(owner);
	}

	@Override
	public String getTag() {
		return States.SESSION_EXP.name();
	}

	@Override
	public void handle(ISyroniaInteractionResult res) {
		SharedPreferences prefs = getOwner().getSharedPreferences(
				"Global", Context.MODE_PRIVATE);
		prefs.edit().clear().commit();
		getOwner().changeState(getState(States.ANONYM.name(), getOwner()));
	}
}
