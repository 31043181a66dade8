/*
 * Runs guide-loading steps in order on a background thread, stopping at the first step whose
 * result carries an error message, or when the task is cancelled. An expired session ends the run
 * with a SessionHasExpiredResult. On completion the last result is reported to the manager with
 * status ok; on cancellation the status is isCancelled and no result is passed.
 */
package com.syronia.client;

import android.os.AsyncTask;

import com.syronia.client.exceptions.SyroniaSessionExpiredException;
import com.syronia.client.interactions.net.SessionHasExpiredResult;

public class LoadGuidesTask extends AsyncTask<ILoadingInteraction, Void, IGuideLoadingResult> {

	private final SyroniaManager mManager;

	LoadGuidesTask(SyroniaManager manager) {
		mManager = manager;
	}

	@Override
	protected IGuideLoadingResult doInBackground(ILoadingInteraction... params) {
		IGuideLoadingResult loadingResult = null;

		for (ILoadingInteraction interaction: params) {
			if (isCancelled()) {
				return loadingResult;
			}

			try {
				loadingResult = interaction.run(mManager);
				String errorMessage = loadingResult.getErrorMessage();
				if (errorMessage != null) {
					return loadingResult;
				}
			} catch (SyroniaSessionExpiredException e) {
				return new SessionHasExpiredResult();
			}
		}
		return loadingResult;
	}

	@Override
	protected void onPostExecute (IGuideLoadingResult result) {
		super.onPostExecute(result);
		mManager.servicesLoaded("ok", result);
	}

	@Override
	public void onCancelled() {
		super.onCancelled();
		mManager.servicesLoaded("isCancelled", null);
	}

}
