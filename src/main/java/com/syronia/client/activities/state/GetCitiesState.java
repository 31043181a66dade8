/*
 * Loads the city list with a GetCities interaction, stores it in the "Global" preferences and
 * hands over to SelectCityState, which reads it back. An authorization failure goes to
 * AuthenticationState; anything else goes to the state looked up from the error text.
 */
package com.syronia.client.activities.state;

import android.content.Context;
import android.content.SharedPreferences;

import com.syronia.client.ISyroniaInteractionResult;
import com.syronia.client.interactions.net.GetCities;
import com.syronia.client.interactions.net.GetCitiesResult;

import java.util.Map;

public class GetCitiesState extends State {
    public GetCitiesState(IStateOwner owner) {
        super(owner);
    }

    @Override
    public String getTag() {
        return States.GET_CITIES.name();
    }

    @Override
    public void process() {
        setLoadingUi();
        if (!getOwner().isInteractionInProcess())
            getOwner().execute(new GetCities());
    }

    @Override
    public void handle(ISyroniaInteractionResult res) {
        GetCitiesResult citiesRes = (GetCitiesResult) res;
        if (citiesRes.isAuthorizationRequired) {
            getOwner().changeState(new AuthenticationState(getOwner()));
        } else if (citiesRes.error == null && citiesRes.cities != null) {
            saveCities(getOwner().getContext(), citiesRes.cities);
            getOwner().changeState(new SelectCityState(getOwner()));
        } else {
            getOwner().changeState(getState(citiesRes.error, getOwner()));
        }
    }

    /**
     * saves data about received cities in shared preferences
     *
     * @param c      - current context
     * @param cities - received cities data
     */
    public static void saveCities(Context c, Map<String, String> cities) {
        // Each entry is stored as "key:value" under CITIES0, CITIES1 and so on in map iteration
        // order, then the count under CITIESnum; for example {"5":"Riga"} gives CITIES0 = "5:Riga"
        // and CITIESnum = 1.
        SharedPreferences.Editor editor = c.getSharedPreferences("Global", Context.MODE_PRIVATE).edit();
        int i = 0;
        for (Map.Entry<String, String> e : cities.entrySet()) {
            editor.putString("CITIES" + i++,
                    e.getKey() + ':' + e.getValue());
        }
        editor.putInt("CITIESnum", i).commit();
    }

}
