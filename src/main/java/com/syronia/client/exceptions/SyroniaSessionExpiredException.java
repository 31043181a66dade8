package com.syronia.client.exceptions;

/**
 * Extends Exception directly, so catch blocks for SyroniaException do not catch it. data holds
 * an optional string payload.
 */
public class SyroniaSessionExpiredException extends Exception {

	private static final long serialVersionUID = 97573872713662070L;
	
	private String data;

	@Override
	public String getMessage() {
		return SyroniaException.AUTH_REQUIRED_ERROR;
	}

    public void setData(String data) {
        this.data = data;
        
    }

    public String getData() {
        return data;
        
    }
}
