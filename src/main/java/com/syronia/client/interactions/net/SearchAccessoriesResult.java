/*
 * Holds the outcome of SearchAccessories: the models, which are null after a failed search, an
 * error text, the authentication flag, the parameter map, and the end and bottom flags. getData
 * copies the models and both flags into a ManagableData for the DataManager. accept passes itself
 * to the handler's handle overload.
 */
package com.syronia.client.interactions.net;

import com.syronia.client.DataManager;
import com.syronia.client.ISyroniaInteractionResultHandler;
import com.syronia.client.db.objects.AccessoryModel;

import java.util.List;
import java.util.Map;

public class SearchAccessoriesResult implements DataManager.DataResult<AccessoryModel> {
    public final List<AccessoryModel> models;
    public final String error;
    public final boolean isAuthenticationRequired, endIsReached, isBottom;
    public final Map<String,String> params;
    public SearchAccessoriesResult(boolean auth, String err, List<AccessoryModel> a, Map<String, String> m, boolean end, boolean bottom) {
        models = a;
        error = err;
        isAuthenticationRequired = auth;
        params = m;
        endIsReached = end;
        isBottom = bottom;
    }
    @Override
    public void accept(ISyroniaInteractionResultHandler handler) {
        handler.handle(this);
    }
    @Override
    public void getData(DataManager.ManagableData<AccessoryModel> md) {
        // Shares the same list reference rather than a copy.
        md.data = models;
        md.isBottom = isBottom;
        md.isEndReached = endIsReached;
    }


}
