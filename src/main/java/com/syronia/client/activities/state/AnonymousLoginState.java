/*
 * Logs in without credentials: process shows the loading view and starts an AnonymousLogin
 * interaction unless one is already running, and handle receives its AuthorizationResult. With no
 * error, the session id is stored in the "Global" preferences and the owner moves to the GET_USER
 * state; otherwise the error text is passed to getState to pick the next state.
 */
package com.syronia.client.activities.state;

import android.content.Context;
import android.content.SharedPreferences;

import com.syronia.client.ISyroniaInteractionResult;
import com.syronia.client.interactions.net.AnonymousLogin;
import com.syronia.client.interactions.net.AuthorizationResult;

public class AnonymousLoginState extends State {

	public AnonymousLoginState(IStateOwner owner) {
		super(owner);
	}

	@Override
	public String getTag() {
		return States.ANONYM.name();
	}

	@Override
	public void process() {
		setLoadingUi();
		if (!getOwner().isInteractionInProcess()) {
			getOwner().execute(new AnonymousLogin());
		}
	}

	@Override
	public void handle(ISyroniaInteractionResult res) {
		AuthorizationResult authRes = (AuthorizationResult) res;
		if (authRes.error == null) {
			SharedPreferences.Editor editor = getOwner().getContext()
					.getSharedPreferences("Global", Context.MODE_PRIVATE)
					.edit();
			editor.putString("sessionid",
					authRes.sessionId);
			// commit writes synchronously, so the session id is stored before the next state runs.
			editor.commit();
			getOwner().changeState(getState(States.GET_USER.name(), getOwner()));
		} else {
			getOwner().changeState(getState(authRes.error, getOwner()));
		}
	}

}
