/*
 * Shows the loading view, cancels the manager's loading task and runs a RefreshDb interaction
 * sharing the same Waiter object. Once the refresh finishes, it picks the next state from the
 * stored session id.
 */
package com.syronia.client.activities.state;

import android.content.Context;
import android.content.SharedPreferences;

import com.syronia.client.SyroniaManager;
import com.syronia.client.ISyroniaInteractionResult;
import com.syronia.client.interactions.db.RefreshDb;

public class RefreshState extends State {

	public RefreshState(IStateOwner owner) {
		super(owner);
	}

	@Override
	public String getTag() {
		return States.REFRESH.name();
	}

	@Override
	public void process() {
		setLoadingUi();
		if (!getOwner().isInteractionInProcess()) {
			SyroniaManager.Waiter w = new SyroniaManager.Waiter();
			SyroniaManager.getInstance().cancelLoadingTask(w);
			getOwner().execute(new RefreshDb(w));
		}
	}

	@Override
	public void handle(ISyroniaInteractionResult res) {
		State state;
		SharedPreferences prefs = getOwner().getSharedPreferences(
				"Global", Context.MODE_PRIVATE);
		String sid = prefs.getString("sessionid",
				"");
		// A missing session id reads as "" and leads to login; any other value leads to
		// GetUserState.
		if (sid.equals(""))
			state = new AuthenticationState(getOwner());
		else
			state = new GetUserState(getOwner());
		getOwner().changeState(state);
	}
}
