/*
 * A unit of work run against the manager that reports whether it may be interrupted.
 */
package com.syronia.client;

import com.syronia.client.exceptions.SyroniaSessionExpiredException;

public interface ISyroniaInteraction {
	boolean isInterruptable();

	ISyroniaInteractionResult run(SyroniaManager manager) throws SyroniaSessionExpiredException;
}
