/*
 * Signals a rejected login.
 */
package com.syronia.client.exceptions;

public class SyroniaIncorrectUsernamePasswordException extends
        SyroniaException {

    private static final long serialVersionUID = 8022101053739263986L;

    /**
     * Both arguments are dropped and no cause is set, so the inherited getMessage returns "Error".
     */
    public SyroniaIncorrectUsernamePasswordException(String string, Exception e) {
    } 
}
