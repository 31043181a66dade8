/*
 * Loads the list of car makes and builds two maps keyed by make name, one to the make id and one
 * to its small logo URL, and returns them unmodifiable in a GetMakesResult. An authentication or
 * API failure returns a result with null maps plus the flag or the message. getJMap is the parser
 * GetModels uses for its own response.
 */
package com.syronia.client.interactions.net;

import com.syronia.client.SyroniaManager;
import com.syronia.client.ISyroniaInteraction;
import com.syronia.client.ISyroniaInteractionResult;
import com.syronia.client.exceptions.SyroniaAuthenticationRequiredException;
import com.syronia.client.exceptions.SyroniaException;
import com.syronia.client.exceptions.SyroniaSessionExpiredException;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetMakes extends BaseNetInteraction implements ISyroniaInteraction {

    @Override
    public ISyroniaInteractionResult run(SyroniaManager mgr)
            throws SyroniaSessionExpiredException {
        boolean req = false;
        String err = null;
        try {
            String jString = mgr.getAPI().getMakesAndImages(getSessionId());
            Map<String, String> makes = new HashMap<String, String>();
            Map<String, String> images = new HashMap<String, String>();

            try {
                JSONArray ja = new JSONArray(jString);
                for (int i = 0; i < ja.length(); i++) {

                    JSONObject o = ja.getJSONObject(i);
                    // getString throws if name or id is missing, which fails the whole list; a
                    // repeated name keeps its last entry in both maps, and a missing logo is
                    // stored as an empty string.
                    String name = o.getString("name");
                    makes.put(name, o.getString("id"));
                    images.put(name, o.optString("small_logo_url"));
                }
                return new GetMakesResult(Collections.unmodifiableMap(makes), req, err, Collections.unmodifiableMap(images));

            } catch (JSONException e) {
                // This is thrown inside the outer try, so the catch below turns it into the
                // result's error message.
                throw new SyroniaException("Unable to parse JSON", e);
            }
        } catch (SyroniaAuthenticationRequiredException e) {
            req = true;
        } catch (SyroniaException e) {
            err = e.getLocalizedMessage();
        }
        return new GetMakesResult(null, req, err, null);
    }

    public static Map<String, String> getJMap(String jString)
            throws SyroniaException {
        try {
            return jsonToMap(new JSONObject(jString));
        } catch (JSONException e) {
            throw new SyroniaException("Unable to parse JSON", e);
        }
    }

    /**
     * Descends through a models object, then a versions object, and inverts what remains so that
     * values become keys: {"models":{"12":"Golf"}} gives {"Golf":"12"}. If models or versions is
     * not an object the result is null, and equal values keep the last key read.
     */
    private static Map<String, String> jsonToMap(JSONObject o) {
        Map<String, String> map = null;
        if (o != null) {

            if (o.has("models")) {
                return jsonToMap(o.optJSONObject("models"));
            }

            if (o.has("versions")) {
                return jsonToMap(o.optJSONObject("versions"));
            }

            map = new HashMap<String, String>();
            Iterator<?> keys = o.keys();
            while (keys.hasNext()) {
                String key = (String) keys.next();
                Object value = o.opt(key);
                if (value != null) {
                    map.put(value.toString(), key);
                }
            }
        }
        return map;
    }

    @Override
    public boolean isInterruptable() {
        return false;
    }
}
