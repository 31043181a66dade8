/*
 * Fetches the user profile with a GetUserProfile interaction and routes on the result. On success
 * the email is saved to the "Global" preferences; a city id of 0 then sends the user to
 * SelectCityState, while any other id requests the service list and options and continues by the
 * reported car number. Authorization failures go to AuthenticationState and other errors to the
 * state looked up from the message.
 */
package com.syronia.client.activities.state;

import android.content.Context;
import android.content.SharedPreferences;

import com.syronia.client.SyroniaManager;
import com.syronia.client.ISyroniaInteractionResult;
import com.syronia.client.interactions.net.GetUserProfile;
import com.syronia.client.interactions.net.GetUserProfileResult;

public class GetUserState extends State {

    public GetUserState(IStateOwner owner) {
        super(owner);
    }

    @Override
    public String getTag() {
        return States.GET_USER.name();
    }

    @Override
    public void process() {
        setLoadingUi();
        if (!getOwner().isInteractionInProcess())
            getOwner().execute(new GetUserProfile());
    }

    @Override
    public void handle(ISyroniaInteractionResult res) {
        GetUserProfileResult prRes = (GetUserProfileResult) res;
        if (prRes.isAuthorizationRequired) {
            getOwner().changeState(new AuthenticationState(getOwner()));
        } else if (prRes.errorMessage == null) {
            SharedPreferences.Editor editor = getOwner().getContext().getSharedPreferences("Global", Context.MODE_PRIVATE).edit();
            editor.putString("email", prRes.profile.getEmail());
            editor.commit();
            // City id 0 is handled as no city chosen yet.
            if (prRes.profile.getCityId() == 0) {
                getOwner().changeState(new SelectCityState(getOwner()));
            } else {
                SyroniaManager.getInstance().getServiceListAndOptions(null);
                proceedAccordingToCarNumber(prRes.carNumber);
            }
        } else {
            getOwner().changeState(getState(prRes.errorMessage, getOwner()));
        }
    }

}
