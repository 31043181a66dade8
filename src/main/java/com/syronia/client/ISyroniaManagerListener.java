/*
 * Receives interaction start, finish and cancel events, and lets its owner be checked for
 * finishing or told to finish.
 */
package com.syronia.client;

public interface ISyroniaManagerListener {
	void onInteractionStarted(ISyroniaInteraction i);
	boolean isFinishing();
	void finish();
	void onInteractionFinished(ISyroniaInteractionResult result);
	void onInteractionCancelled(ISyroniaInteraction interaction);
}
