/*
 * Holds the outcome of PostNewCar: the stored car or null, an error message, and whether
 * authorization is required. accept passes itself to the handler's handle overload. isEmpty is
 * true whenever no car came back, including after a failed save.
 */
package com.syronia.client.interactions.net;

import com.syronia.client.ISyroniaInteractionResult;
import com.syronia.client.ISyroniaInteractionResultHandler;
import com.syronia.client.db.objects.Car;

public class PostNewCarResult implements ISyroniaInteractionResult, ISyroniaAuthCheck {
    private final boolean mAuthReq;
    private final String mErrMsg;
    private final Car mCar;
    public PostNewCarResult(Car added, boolean req, String err) {
        mAuthReq = req; mErrMsg = err; mCar = added;
    }

    @Override
    public void accept(ISyroniaInteractionResultHandler handler) {
        handler.handle(this);
    }

    public boolean isEmpty() {
        return mCar == null;
    }

    public String getErrorMessage() {
        return mErrMsg;
    }

    @Override
    public boolean isAuthorizationRequired() {
        return mAuthReq;
    }

    public Car getCar() {
        return mCar;
    }

}
