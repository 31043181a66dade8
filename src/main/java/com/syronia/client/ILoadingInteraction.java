/*
 * One guide-loading step run against the manager; it can signal an expired session.
 */
package com.syronia.client;

import com.syronia.client.exceptions.SyroniaSessionExpiredException;

public interface ILoadingInteraction {

	IGuideLoadingResult run(SyroniaManager manager) throws SyroniaSessionExpiredException;

}
