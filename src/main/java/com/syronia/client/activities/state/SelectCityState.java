package com.syronia.client.activities.state;

import android.content.Context;
import android.support.v4.app.FragmentActivity;
import android.view.Menu;

import com.syronia.client.SyroniaManager;
import com.syronia.client.ISyroniaInteractionResult;
import com.syronia.client.R;
import com.syronia.client.activities.fragments.SyroniaListDialogFragment;
import com.syronia.client.db.objects.User;
import com.syronia.client.interactions.net.PostCity;
import com.syronia.client.interactions.net.PostCityResult;

import java.util.ArrayList;
import java.util.List;

/**
 * {@link SelectCityState} represents {@link State} during which service waits for selecting
 * city and handles the result.
 */
public class SelectCityState extends State {

    public SelectCityState(IStateOwner owner) {
        super(owner);
        // While a request is running the loading view stays. Otherwise the select-city prompt
        // appears.
        if (!getOwner().isInteractionInProcess())
            setRetryUi(getOwner().getContext().getString(R.string.select_city), getOwner().getContext().getString(R.string.select));
        else
            setLoadingUi();
    }

    @Override
    public String getTag() {
        return States.SELECT_CITY.name();
    }

    @Override
    public void process() {
        if (!getOwner().isInteractionInProcess()) {
            // Cached cities are shown at once. Without them they are fetched first, and
            // GetCitiesState returns here after saving them.
            if (getCities(getOwner().getContext()) != null)
                buildCityDialog((FragmentActivity) getOwner());
            else
                getOwner().changeState(new GetCitiesState(getOwner()));
        }
    }

    @Override
    public void handle(ISyroniaInteractionResult res) {
        PostCityResult postRes = (PostCityResult) res;

        // Authorization is checked first, then the error text, which names the next state.
        if (postRes.isAuthorisationRequired) {
            getOwner().changeState(new AuthenticationState(getOwner()));
        } else if (postRes.error != null) {
            getOwner().changeState(getState(postRes.error, getOwner()));
        } else {
            setLoadingUi();
            // The first runtime user row supplies the car count used to pick the next state.
            User u = SyroniaManager.getInstance().getHelper().getRunTimeUserDao().queryForAll().get(0);
            SyroniaManager.getInstance().getServiceListAndOptions(null);
            proceedAccordingToCarNumber(u.getCars().size());
        }
    }

    /**
     * Shows to user a dialog window for selecting city.
     *
     * @param fragmentActivity
     */
    public static void buildCityDialog(FragmentActivity fragmentActivity) {
        // Does nothing when no cities are cached.
        List<String> cities = getCities(fragmentActivity);
        if (cities != null)
            SyroniaListDialogFragment.showDialog(fragmentActivity, fragmentActivity.getString(R.string.select_city), cities);
    }

    @Override
    public void retry() {
        buildCityDialog((FragmentActivity) getOwner());
    }

    @Override
    public void onClick(int which) {
        setLoadingUi();
        getOwner().execute(new PostCity(getCityId(getOwner().getContext(), which)));
    }

    /**
     * @param c   - current context
     * @param pos - position in shared preferences
     * @return id of the city in shared preferences at given position
     */
    public static int getCityId(Context c, int pos) {
        // Reads the "id:name" entry at pos and parses the id. A missing entry falls back to "1:1",
        // giving id 1. A non-numeric id throws NumberFormatException.
        return Integer.parseInt(c.getSharedPreferences("Global", Context.MODE_PRIVATE).getString("CITIES" + pos, "1:1").split(":")[0]);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Only settings is removed here. Login and logout stay available while choosing a city.
        menu.removeItem(R.id.settings);
        return true;
    }

    /**
     * retrieves received from server data about cities from shared preferences
     *
     * @param c - current context
     * @return list of received from server city names
     */
    public static List<String> getCities(Context c) {
        // Returns null, not an empty list, when nothing is cached. process and buildCityDialog
        // treat null as not loaded.
        int num = c.getSharedPreferences("Global", Context.MODE_PRIVATE).getInt("CITIESnum", 0);
        if (num != 0) {
            List<String> l = new ArrayList<String>(num);
            for (int i = 0; i < num; i++) {
                // Keeps only the name after ':'. The order follows the stored indices, which
                // getCityId relies on.
                l.add(c.getSharedPreferences("Global", Context.MODE_PRIVATE).getString("CITIES" + i, "Name").split(":")[1]);
            }
            return l;
        } else
            return null;
    }

    /**
     * retrieves received from server data about cities from shared preferences
     *
     * @param c  - current context
     * @param id - id to lookup
     * @return name of the city with the given id
     */
    public static String getCityName(Context c, int id) {
        // Returns "Name" when the id is not found or no cities are cached. The search stops at the
        // first match.
        String name = "Name";
        int num = c.getSharedPreferences("Global", Context.MODE_PRIVATE).getInt("CITIESnum", 0);
        if (num != 0) {

            for (int i = 0; i < num; i++) {
                String[] items = c.getSharedPreferences("Global", Context.MODE_PRIVATE).getString("CITIES" + i, "Name").split(":");
                if (Integer.parseInt(items[0]) == id) {
                    name = items[1];
                    break;
                }
            }
        }
        return name;
    }
}
