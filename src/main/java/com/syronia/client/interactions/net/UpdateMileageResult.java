/*
 * Immutable outcome of a mileage update: whether authentication is required, an error text, the
 * mileage the server returned, and the success flag. success can be true together with an error
 * when the server accepted the value but the local refresh failed.
 */
package com.syronia.client.interactions.net;

import com.syronia.client.ISyroniaInteractionResult;
import com.syronia.client.ISyroniaInteractionResultHandler;
import com.syronia.client.db.objects.Mileage;

public class UpdateMileageResult implements ISyroniaInteractionResult {

    public final boolean isAuthorizationRequired;
    public final String error;
    public final Mileage mileage;
    public final boolean success;

    public UpdateMileageResult(boolean isAuthorizationRequired, String error, Mileage mileage, boolean success) {
        this.isAuthorizationRequired = isAuthorizationRequired;
        this.error = error;
        this.mileage = mileage;
        this.success = success;

    }

    @Override
    public void accept(ISyroniaInteractionResultHandler vhr) {
        vhr.handle(this);
    }

}
