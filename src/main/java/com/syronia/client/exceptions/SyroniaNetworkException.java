package com.syronia.client.exceptions;

public class SyroniaNetworkException extends
    SyroniaException {

    private static final long serialVersionUID = -2927329896546360209L;

    public SyroniaNetworkException(){
        super();
    }

    public SyroniaNetworkException(String string, Throwable e) {
    }

	/**
	 * Always the localized network error text. Wrapping SyroniaExceptions report this same
	 * text.
	 */
	@Override
	public String getMessage() {
		return NETWORK_ERROR;
	}

}
