/*
 * Callbacks marking when guide loading begins and when it ends.
 */
package com.syronia.client;

public interface IGuidesLoadingListener {

	void startLoadingGuides();
	void doneLoadingGuides();

}
