/*
 * Serves as the base exception of the client, with messages drawn from localized string resources.
 * The two-argument constructors wrap an IO or JSON failure in a SyroniaNetworkException, so the
 * reported message comes from that cause. The static getError overloads map an exception type to
 * one of the shared texts.
 */
package com.syronia.client.exceptions;

import com.syronia.client.SyroniaManager;
import com.syronia.client.R;

import java.io.IOException;

import org.json.JSONException;

public class SyroniaException extends Exception {

	private static final long serialVersionUID = 2361491175132639816L;
	/**
	 * These strings are resolved once, when the class first loads, so SyroniaManager must
	 * already hold a context by then. A later locale change does not update them.
	 */
	public static final String INTERNAL_ERROR = SyroniaException.getString(R.string.internal_error);
	public static final String NETWORK_ERROR = SyroniaException.getString(R.string.network_error);
	public static final String SERVER_ERROR = SyroniaException.getString(R.string.server_error);
	public static final String AUTH_REQUIRED_ERROR = SyroniaException.getString(R.string.auth_required);

	/**
	 * With no cause, getMessage returns the plain "Error".
	 */
	public SyroniaException() {
		super();
	}

    public SyroniaException(String errorMessage, IOException e) {
        // getMessage of the result reads the wrapped cause, so it reports the network text rather
        // than errorMessage.
        super(errorMessage, new SyroniaNetworkException(errorMessage, e));
    }

    public SyroniaException(String errorMessage, JSONException e) {
        super(errorMessage, new SyroniaNetworkException(errorMessage, e));
    }

    private static String getString(int stringId) {
    	// Throws if the manager or its context is not yet available while the constants
    	// initialise.
    	return SyroniaManager.getInstance().getContext().getString(stringId);
    }
    @Override
    public String getMessage() {
    	// Delegates to the cause when one is present, so the message depends on how the exception
    	// was built.
    	return (getCause() == null) ? "Error" : getCause().getMessage();
    }

	@Override
	public String getLocalizedMessage() {
		return getMessage();
	}

	/**
	 * Overloads are chosen by the declared type at compile time, and each ignores its argument and
	 * returns a fixed text.
	 */
	public static String getError(JSONException e) {
		return NETWORK_ERROR;
	}

	public static String getError(SyroNiaFileNotFoundException e) {
		return SERVER_ERROR;
	}

	public static String getError(
			SyroniaAuthenticationRequiredException e) {
		return AUTH_REQUIRED_ERROR;
	}
}
