/*
 * Builds form parameters for an "osago" insurance calculation from a Bundle, posts them with the
 * stored car index and the session id, and turns the reply into a price, a currency and per-field
 * error messages. The constructor fills params once, and run then makes one API call and parses
 * the reply. An authorization failure only sets a flag. Any other failure records the exception
 * message. The call is interruptable.
 */
package com.syronia.client.interactions.net;

import android.os.Bundle;

import com.syronia.client.SyroniaManager;
import com.syronia.client.ISyroniaInteraction;
import com.syronia.client.ISyroniaInteractionResult;
import com.syronia.client.exceptions.SyroniaAuthenticationRequiredException;
import com.syronia.client.exceptions.SyroniaException;
import com.syronia.client.exceptions.SyroniaSessionExpiredException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PostOsagoCalculation extends BaseNetInteraction implements ISyroniaInteraction {
    /**
     * Read from the "Global" preferences key CAR_INDEX, defaulting to 1, when the object is built;
     * later changes to that preference do not reach an existing instance.
     */
    private final int carId = SyroniaManager.getInstance().getContext().getSharedPreferences("Global", android.content.Context.MODE_PRIVATE).getInt("CAR_INDEX", 1);
    /**
     * ConcurrentHashMap refuses null values, so every string key read below must be present in the
     * Bundle.
     */
    private final Map<String, String> params = new ConcurrentHashMap<>();

    public PostOsagoCalculation(Bundle data) {
        params.put("duration", data.getString("duration"));
        params.put("car_registration", data.getString("car_registration"));
        params.put("owner_type", data.getString("owner_type"));

        // With multidrive the driver count is sent as "0" and no per-driver fields are added.
        if (data.getBoolean("multidrive")) {
            params.put("multidrive", "1");
            params.put("drivers-count", "0");
        }
        if (!data.getBoolean("multidrive")) {
            int driversNum = data.getInt("drivers-count");
            params.put("drivers-count",Integer.toString(driversNum));

            // Adds three keys per driver; drivers-count 2 gives drivers-0-gender, drivers-0-age,
            // drivers-0-driving_experience and the same three with 1, six entries in all. A
            // missing count reads as 0 and adds none.
            for (int i = 0; i < driversNum; i++) {
                String key = String.format("drivers-%d-gender",i);
                String value = data.getString(key);
                params.put(key, value);

                key = String.format("drivers-%d-age",i);
                value = data.getString(key);
                params.put(key, value);

                key = String.format("drivers-%d-driving_experience",i);
                value = data.getString(key);
                params.put(key, value);
            }
        }
    }

    @Override
    public ISyroniaInteractionResult run(SyroniaManager manager) throws SyroniaSessionExpiredException {
        String error = null;
        boolean auth = false;
        int value = 0;
        String currency = null;
        Map<String, List<String>> dataErrors = null;
        try {
            String jString = manager.getAPI().postInsuranceCalculation(params,carId,"osago",getSessionId());
            try {
                JSONObject response = new JSONObject(jString);

                // optBoolean gives false when "success" is absent, so such a reply is treated as a
                // failure and its "errors" object, if any, is mapped from field key to an
                // unmodifiable list of messages.
                if (!response.optBoolean("success")) {
                    JSONObject errorsJson = response.optJSONObject("errors");
                    if (errorsJson != null) {
                        Map<String, List<String>> parsedErrors = new HashMap<>();
                        dataErrors = parsedErrors;
                        Iterator<?> it = errorsJson.keys();
                        while (it.hasNext()) {
                            String key = it.next().toString();
                            List<String> messages = new ArrayList<>();
                            JSONArray messageArray = errorsJson.optJSONArray(key);
                            for (int i = 0; i < messageArray.length(); ++i) {
                                messages.add(messageArray.optString(i));
                            }
                            parsedErrors.put(key, Collections.unmodifiableList(messages));
                        }
                    }
                }
                // The price is read even after a failed reply; when "result" or "price" is missing
                // this throws, error gets the parse message, and any field errors already parsed
                // are still returned.
                JSONObject resultJson= response.getJSONObject("result");
                JSONObject price = resultJson.getJSONObject("price");
                // optInt yields 0 and optString yields an empty string when the field is absent.
                value = price.optInt("value");
                currency = price.optString("currency");

            } catch (JSONException e) {
                throw new SyroniaException("Unable to parse JSON",e);
            }

        } catch (SyroniaAuthenticationRequiredException e) {
            e.printStackTrace();
            auth = true;
        } catch (SyroniaException e) {
            error = e.getMessage();
            e.printStackTrace();
        }
        // dataErrors is null when the reply succeeded or had no errors object; otherwise it is
        // wrapped as unmodifiable.
        return new PostOsagoCalculationResult(error,auth,value,currency,
                dataErrors == null ? null : Collections.unmodifiableMap(dataErrors));
    }

    @Override
    public boolean isInterruptable() {
        return true;
    }


}
