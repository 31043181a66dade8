/*
 * Reads the stored user profile with a ReadUserProfile interaction and routes from it. A single
 * car's id is saved as CAR_INDEX; a user with city id 0 then goes to SelectCityState and any other
 * user is routed by car count. With no stored user, the choice is between the login form and a
 * GetUserState fetch.
 */
package com.syronia.client.activities.state;

import android.content.Context;
import android.content.SharedPreferences;

import com.syronia.client.SyroniaManager;
import com.syronia.client.ISyroniaInteractionResult;
import com.syronia.client.interactions.db.ReadUserProfile;
import com.syronia.client.interactions.db.ReadUserProfileResult;

/**
 * Represents {@link State} during which service loads the user from the database and handles the result.
 */
public class ReadUserState extends State {

    public ReadUserState(IStateOwner owner) {
        super(owner);
    }

    @Override
    public void process() {
        setLoadingUi();
        if (!getOwner().isInteractionInProcess())
            getOwner().execute(new ReadUserProfile());
    }

    @Override
    public String getTag() {
        return States.READ_USER.name();
    }

    @Override
    public void handle(ISyroniaInteractionResult res) {
        ReadUserProfileResult pRes = (ReadUserProfileResult) res;
        // A carId of Integer.MIN_VALUE is never saved as the index.
        if (pRes.getCarNumber() == 1 && pRes.carId != Integer.MIN_VALUE) {
            SharedPreferences.Editor editor = getOwner().getSharedPreferences("Global", Context.MODE_PRIVATE).edit();
            editor.putInt("CAR_INDEX", pRes.carId);
            editor.commit();
        }
        if (pRes.getUser() != null) {
            if (pRes.getUser().getCityId() == 0) {
                getOwner().changeState(new SelectCityState(getOwner()));
            } else {
                proceedAccordingToCarNumber(pRes.getCarNumber());
            }
        } else {
            // The login form is shown only when anonymous use is allowed and no session id is
            // stored, which reads as the "none" default; every other case tries GetUserState.
            if (SyroniaManager.getInstance().anonymAllowed() &&
                    getOwner().getSharedPreferences("Global", Context.MODE_PRIVATE).getString("sessionid", "none").equals("none"))
                getOwner().changeState(new AuthenticationState(getOwner()));
            else
                getOwner().changeState(new GetUserState(getOwner()));
        }
    }

    /**
     * Zero cars fetch the list again through GetCarsState and one car opens car info. With more
     * cars, a stored CAR_INDEX skips the selection list.
     */
    @Override
    protected void proceedAccordingToCarNumber(int carNum) {
        switch (carNum) {
            case 0:
                getOwner().changeState(new GetCarsState(getOwner()));
                break;
            case 1:
                getOwner().changeState(new CarInfoState(getOwner()));
                break;
            default:
                // For example, 3 cars with CAR_INDEX 7 stored opens car info; with nothing stored
                // getInt returns -2 and SelectCarState asks for a choice.
                int index = getOwner().getSharedPreferences("Global", Context.MODE_PRIVATE).getInt("CAR_INDEX", -2);
                if (index != -2) {
                    getOwner().changeState(new CarInfoState(getOwner()));
                } else {
                    getOwner().changeState(new SelectCarState(getOwner()));
                }
                break;
        }
    }
}
