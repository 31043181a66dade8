/*
 * Shows a retry screen with a message set through setMessage, which also serves as the state's
 * tag. The retry button goes to ReadUserState when checkSession passes, otherwise to GetUserState.
 */
package com.syronia.client.activities.state;

import android.view.Menu;

import com.syronia.client.ISyroniaInteractionResult;
import com.syronia.client.R;

/**
 * See {@link State}.
 */
public class RetryState extends State {

	/**
	 * Null until setMessage is called, so set it before process or getTag runs.
	 */
	private String mMessage;

	public RetryState(IStateOwner owner) {
		super(owner);
	}

	@Override
	public String getTag() {
		return mMessage;
	}

	@Override
	public void process() {
		setRetryUi(mMessage, getOwner().getContext().getString(R.string.retry));
	}

	@Override
	public void handle(ISyroniaInteractionResult res) {
		throw new UnsupportedOperationException("Not implemented");
	}

	public void setMessage(String msg) {
		mMessage = msg;
	}

	public String getMessage() {
		return mMessage;
	}

	@Override
	public void retry() {
		if (checkSession())
			getOwner().changeState(new ReadUserState(getOwner()));
		else
			getOwner().changeState(new GetUserState(getOwner()));
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		menu.removeItem(R.id.logout);
		menu.removeItem(R.id.log_in);
		menu.removeItem(R.id.settings);
		return true;
	}
}
