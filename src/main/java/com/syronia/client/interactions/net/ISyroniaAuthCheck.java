/*
 * Lets callers ask any implementing result whether authentication is required.
 */
package com.syronia.client.interactions.net;

public interface ISyroniaAuthCheck
{
	public boolean isAuthorizationRequired();
}
