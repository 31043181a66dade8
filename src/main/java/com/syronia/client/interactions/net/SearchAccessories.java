/*
 * Loads one page of accessory models matching the filter parameters. For each model that holds
 * exactly one accessory, a second search fills in its description and its tyre season and studded
 * flag. The page offset is set in the constructor and later through setDataInfo. The limit is
 * raised by one only for the first request and then restored. A failed second search leaves models
 * without those details.
 */
package com.syronia.client.interactions.net;

import com.syronia.client.SyroniaManager;
import com.syronia.client.DataManager;
import com.syronia.client.ISyroniaInteractionResult;
import com.syronia.client.db.objects.Accessory;
import com.syronia.client.db.objects.AccessoryModel;
import com.syronia.client.exceptions.SyroniaAuthenticationRequiredException;
import com.syronia.client.exceptions.SyroniaException;
import com.syronia.client.exceptions.SyroniaSessionExpiredException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;

public class SearchAccessories extends BaseNetInteraction implements DataManager.DataInteraction {
    public enum Params {
        category, phrase, make, order_by, offset, limit, car_index
    }
    private final Map<String,String> mMapParams;
    /**
     * Written by setDataInfo and only copied into the result by run.
     */
    private volatile boolean mIsBottom;
    public SearchAccessories(Map<String,String> m, int offset) {
        // Copies the caller's map, so later offset and limit changes stay inside this object.
        mMapParams = new ConcurrentHashMap<>(m);
        mMapParams.put(Params.offset.name(),Integer.toString(offset));
    }

    @Override
    public ISyroniaInteractionResult run(SyroniaManager manager) throws SyroniaSessionExpiredException {
        AccessoryModel[] accArr = null;
        String err = null;
        boolean auth = false, endIsReached = false;
        int limit = 0;
        String limitParam;
        {
            limitParam = mMapParams.get(Params.limit.name());
            if (limitParam != null) {
                try {
                    limit = Integer.valueOf(limitParam);
                    // request one extra item to detect the end of the list
                    mMapParams.put(Params.limit.name(), Integer.toString(limit + 1));
                } catch (NumberFormatException e) {
                    // A non-numeric limit leaves the map unchanged and passes 0 as the page size.
                    limit = 0;
                }
            }
        }
        try {

            if (!endIsReached) {
                final EndCheck ec = new EndCheck(false);
                // getFromJsonString receives the original limit and reports through ec whether the
                // list has ended.
                accArr = AccessoryModel.getFromJsonString(manager.getAPI().getAccessoriesModels(mMapParams,getSessionId()),ec,limit);
                endIsReached = ec.end;
            } else {
                accArr = AccessoryModel.getFromJsonString(manager.getAPI().getAccessoriesModels(mMapParams,getSessionId()));
            }
        } catch (JSONException e) {
            // In each failure case accArr stays null, so the result carries null models.
            err = SyroniaException.getError(e);
        } catch (SyroniaAuthenticationRequiredException e) {
            auth = true;
        } catch (SyroniaException e) {
            err = e.getLocalizedMessage();
        }
        if (limitParam != null) {
            // restore the limit as given; a params map without one stays without one
            mMapParams.put(Params.limit.name(), limitParam);
        }
        final List<AccessoryModel> models = accArr == null ? null : new ArrayList<>(Arrays.asList(accArr));
        if (accArr != null) {
            Map<Long, AccessoryModel> ids = new HashMap<>();
            for (AccessoryModel am : accArr) {
                // Only models with exactly one accessory are enriched; a repeated modelId keeps
                // the last model.
                if (am.accessoriesCount == 1)
                    ids.put(am.modelId, am);
            }
            // Joins the ids with '|', so ids 5 and 9 give "5|9" or "9|5", in HashMap iteration
            // order.
            StringBuilder sb = new StringBuilder();
            Set<Long> idSet = ids.keySet();
            int idCount = idSet.size();
            if (idCount > 0) {
                int position = 0;
                for (Long id : idSet) {
                    sb.append(id.toString());
                    if (position++ != idCount - 1)
                        sb.append('|');
                }
                // The second query keeps the filters, adds the model list, and drops the search
                // phrase, paging and sorting keys.
                Map<String, String> params = new HashMap<>(mMapParams);
                params.put("model", sb.toString());
                // ignoring
                params.remove("phrase");
                params.remove("offset");
                params.remove("limit");
                params.remove("order_by");
                Accessory[] accessories = null;
                try {
                    // A failure here is ignored, and the models are returned without descriptions.
                    accessories = Accessory.getFromJsonString(manager.getAPI().searchAccessories(params, getSessionId()));
                } catch (JSONException | SyroniaException e) {
                }
                if (accessories != null) {
                    for (Map.Entry<Long, AccessoryModel> me : ids.entrySet()) {
                        for (Accessory accessory : accessories) {
                            if (accessory.modelId == me.getKey()) {
                                AccessoryModel model = me.getValue();
                                // The break makes the first matching accessory the only source for
                                // each model.
                                model.description = accessory.getRowDescription();
                                if (accessory.tyre != null) {
                                    model.season = accessory.tyre.season;
                                    model.studded = accessory.tyre.studded;
                                }
                                break;
                            }
                        }
                    }
                }
            }
        }

        // The live parameter map is handed over rather than a copy, so later setDataInfo calls
        // change result.params too.
        return new SearchAccessoriesResult(auth, err, models, mMapParams, endIsReached,mIsBottom);
    }

    @Override
    public boolean isInterruptable() {
        return true;
    }

    @Override
    public void setDataInfo(int offset, int step, boolean isBottom) {
        // Only offset and isBottom are used; step is ignored.
        mMapParams.put(Params.offset.name(),Integer.toString(offset));
        mIsBottom = isBottom;
    }

    @Override
    public DataManager.DataInteraction setSorting(int sorting) {
        // Sorting has no effect on this interaction.
        return this;
    }

    /**
     * Mutable holder that lets getFromJsonString report the end flag beside its returned array.
     */
    public static class EndCheck {
        public boolean end;
        public EndCheck(boolean b) {
            end = b;
        }
    }
}
