/*
 * Runs one ISyroniaInteraction off the UI thread and reports its start, result or cancellation to
 * a listener. The listener can be replaced or cleared with attach. The task keeps done and its
 * result, so checkJob can deliver the outcome to a listener attached after the task ended.
 */
package com.syronia.client;

import android.os.AsyncTask;

import com.syronia.client.exceptions.SyroniaSessionExpiredException;
import com.syronia.client.interactions.net.SessionHasExpiredResult;

public class SyroniaInteractionTask extends AsyncTask<Void, ISyroniaInteractionProgress, ISyroniaInteractionResult> {

	private final SyroniaManager mManager;
	private ISyroniaManagerListener mActivity;
	private final ISyroniaInteraction action;
	private boolean done;
	private ISyroniaInteractionResult result;

	public SyroniaInteractionTask(SyroniaManager manager, ISyroniaManagerListener client, ISyroniaInteraction logic) {
		mActivity = client;
		mManager = manager;
		action = logic;
	}

	public ISyroniaInteraction getInteraction() {
		return action;
	}

	/**
	 * Passing null detaches the listener. finished and onCancelled then deliver nothing.
	 */
	public void attach(ISyroniaManagerListener client) {
		mActivity = client;
	}

	@Override
	protected ISyroniaInteractionResult doInBackground(Void... params) {
        ISyroniaInteractionResult result;
        try {
            // A SyroniaSessionExpiredException becomes a SessionHasExpiredResult, so the listener
            // receives it through onInteractionFinished.
            result = action.run(mManager);
        } catch (SyroniaSessionExpiredException e) {
            result = new SessionHasExpiredResult();
        }
		return result;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		// This runs on the UI thread and dereferences mActivity without a null check, so a
		// listener must be attached before execute.
		mActivity.onInteractionStarted(action);
	}

	@Override
	protected void onProgressUpdate(ISyroniaInteractionProgress... values) {
		super.onProgressUpdate(values);
	}

	@Override
	protected void onPostExecute(ISyroniaInteractionResult result) {
		super.onPostExecute(result);
		done = true;
		this.result = result;
		finished();
	}

	@Override
	protected void onCancelled() {
		super.onCancelled();
		done = true;
		// A detached task tells no one now; checkJob() tells the listener attached later.
		if (mActivity != null)
			mActivity.onInteractionCancelled(action);
	}
	
	private void finished() {
		// A listener whose isFinishing() is true is skipped, but the result stays stored for a
		// later checkJob.
		if (mActivity != null && !mActivity.isFinishing()) {
			if (isCancelled())
				mActivity.onInteractionCancelled(action);
			else
				mActivity.onInteractionFinished(result);
		}
	}
	
	/**
	 * Before the task ends this does nothing. Afterwards each call delivers the outcome again.
	 */
	public void checkJob() {
		if (done)
			finished();
	}
}
