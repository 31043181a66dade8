/*
 * Sends the chosen city id with the session id to the server, turns a reply that carries an id
 * into a City, and stores that city as the first saved user's city. The outcome becomes a
 * PostCityResult. A required login sets its flag, and any other SyroniaException supplies its
 * error message. The database step still runs after either failure.
 */
package com.syronia.client.interactions.net;

import com.syronia.client.SyroniaManager;
import com.syronia.client.ISyroniaInteraction;
import com.syronia.client.ISyroniaInteractionResult;
import com.syronia.client.R;
import com.syronia.client.db.SyroniaDatabaseHelper;
import com.syronia.client.db.objects.City;
import com.syronia.client.db.objects.User;
import com.syronia.client.exceptions.SyroniaAuthenticationRequiredException;
import com.syronia.client.exceptions.SyroniaException;
import com.syronia.client.exceptions.SyroniaSessionExpiredException;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class PostCity extends BaseNetInteraction implements ISyroniaInteraction {

    /**
     * Read once from the manager's context when the class is first initialised, so the manager
     * must hold a context before PostCity is first used.
     */
    private static final String INTERNAL_ERROR = SyroniaManager.getInstance().getContext()
            .getString(R.string.internal_error);

    private final int mCityId;

    public PostCity(int i) {
        mCityId = i;
    }

    @Override
    public ISyroniaInteractionResult run(SyroniaManager manager) throws SyroniaSessionExpiredException {
        String er = null;
        boolean req = false;
        City city = null;
        try {
            // Parse failures are rethrown as SyroniaException so that the outer catch turns
            // them into the error message.
            String jString = manager.getAPI().postCity(mCityId, getSessionId());
            try {
                JSONObject json = new JSONObject(jString);

                if (json != null) {
                    if (json.has("id")) {
                        // Missing fields fall back to id 0, name None and zoom 10, and a missing
                        // latitude or longitude gives NaN from optDouble. A reply without an id
                        // leaves city null, so nothing is stored.
                        city = new City(json.optInt("id", 0), json.optString("name", "None"), json.optDouble("latitude"), json.optDouble("longitude"), json.optInt("zoom", 10));
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
                throw new SyroniaException("Unable to parse JSON", e);
            }

        } catch (SyroniaAuthenticationRequiredException e) {
            req = true;
        } catch (SyroniaException e) {
            er = e.getLocalizedMessage();
        }
        SyroniaDatabaseHelper dBHelper = manager.getHelper();
        List<User> users = dBHelper.getRunTimeUserDao().queryForAll();
        PostCityResult result;

        // Only the first user row is updated, and only with a city from the reply; a failed
        // request keeps the stored city. With no user at all, the result carries INTERNAL_ERROR and
        // no authorisation flag.
        if ((users != null) && (users.size() >= 1)) {
            User user = users.get(0);
            if (city != null) {
                // createOrUpdate inserts the city when its id is new and overwrites the row
                // otherwise, so posting the same city twice keeps one row.
                dBHelper.getRunTimeCityDao().createOrUpdate(city);
                user.setCity(city);
                dBHelper.getRunTimeUserDao().update(user);
            }
            // req and er pass through as set above; after a successful request they are false and
            // null.
            result = new PostCityResult(req, er);
        } else {
            result = new PostCityResult(false, INTERNAL_ERROR);
        }
        return result;
    }

    @Override
    public boolean isInterruptable() {
        return false;
    }
}
