/*
 * Holds only the error text of a guide load; null means no error was recorded.
 */
package com.syronia.client.interactions.net;

import com.syronia.client.IGuideLoadingResult;

public class GetGuideResult implements  IGuideLoadingResult {

    private String mError;

    public GetGuideResult(String error) {
        mError = error;
    }

    @Override
    public String getErrorMessage() {
        return mError;
    }

}
