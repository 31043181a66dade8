/*
 * Outcome of one guide-loading step; a non-null error message stops the remaining steps.
 */
package com.syronia.client;

public interface IGuideLoadingResult {

	String getErrorMessage();

}
