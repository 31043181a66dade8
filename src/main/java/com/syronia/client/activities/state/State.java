/*
 * Base class for the screen states of an IStateOwner: each state looks up the owner's shared
 * loading, car-info, login, progress, message, info and retry views when built, and subclasses
 * switch them between a loading look and a message-plus-action look through setLoadingUi and
 * setRetryUi. The hooks for clicks, retry, results, menus, activity results and resume/pause
 * default to doing nothing or returning false, so a subclass overrides only what it reacts to.
 * Moves between states go through owner.changeState, and getState rebuilds a state from its tag
 * string, as newCarIsAdded does with the "STATE" extra. The session id and the chosen car index
 * live in the "Global" shared preferences.
 */
package com.syronia.client.activities.state;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.syronia.client.ISyroniaInteractionResult;
import com.syronia.client.R;
import com.syronia.client.activities.SignUpActivity;

public abstract class State {

    /**
     * getState matches tags against these names, and each constant maps to one concrete state
     * class there.
     */
    public enum States {
        READ_USER, GET_USER, AUTH, CAR_INFO, SELECT_CAR, GET_CAR, REFRESH, SELECT_CITY, ADD_CAR,
        GET_CITIES, SESSION_EXP, ANONYM, A_WARNING, INVALIDATE, SID_INV
    };

    public abstract void process();

    public abstract String getTag();

    public void onClick(int id) {
    }

    public abstract void handle(ISyroniaInteractionResult result);

    public void retry() {
    };

    public void onResume() {
    };

    public void onPause() {
    };

    /**
     * Returning false from either menu hook reports that this state did not handle the menu call.
     */
    public boolean onPrepareOptionsMenu(Menu menu) {
        return false;
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        return false;
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    private View mLoadingView;
    private View mCarInfoView;
    private View mLoginLayout;
    private View mInfoButton;
    private View mProgressBar;
    private TextView mMessageTextView;
    private Button mRetryButton;

    private IStateOwner mOwner;

    protected View getLoadingView() {
        return mLoadingView;
    }

    protected View getCarInfoView() {
        return mCarInfoView;
    }

    protected View getLoginLayout() {
        return mLoginLayout;
    }

    protected View getInfoButton() {
        return mInfoButton;
    }

    protected View getProgressBar() {
        return mProgressBar;
    }

    protected Button getRetryButton() {
        return mRetryButton;
    }

    protected TextView getMessageTextView() {
        return mMessageTextView;
    }

    protected IStateOwner getOwner() {
        return mOwner;
    }

    /**
     * Every view is looked up once, here, so the owner's layout must already contain these ids
     * when a state is constructed; the UI helpers below use the fields with no null checks.
     */
    public State(IStateOwner owner) {
        mOwner = owner;
        mLoadingView = owner.findViewById(R.id.loadingState);
        mCarInfoView = owner.findViewById(R.id.carInfoState);
        mLoginLayout = owner.findViewById(R.id.login);
        mRetryButton = (Button) owner.findViewById(R.id.buttonRetry);
        mInfoButton = owner.findViewById(R.id.info);
        mProgressBar = owner.findViewById(R.id.progress);
        mMessageTextView = (TextView) owner.findViewById(R.id.tv);
    }

    /**
     * Builds the state named by stateTag. A null or unknown tag gives a RetryState that shows the
     * tag as its message.
     */
    public static State getState(String stateTag, IStateOwner owner) {
        // The name check runs first because States.valueOf throws for an unknown or null name; a
        // null tag never equals a constant's name, so it falls through to the else branch.
        boolean contains = false;
        for (States s : States.values()) {
            if (s.name().equals(stateTag)) {
                contains = true;
                break;
            }
        }
        State state;
        if (contains) {
            switch (States.valueOf(stateTag)) {
                case READ_USER:
                    state = new ReadUserState(owner);
                    break;
                case GET_USER:
                    state = new GetUserState(owner);
                    break;
                case AUTH:
                    state = new AuthenticationState(owner);
                    break;
                case CAR_INFO:
                    state = new CarInfoState(owner);
                    break;
                case SELECT_CAR:
                    state = new SelectCarState(owner);
                    break;
                case GET_CAR:
                    state = new GetCarsState(owner);
                    break;
                case REFRESH:
                    state = new RefreshState(owner);
                    break;
                case SELECT_CITY:
                    state = new SelectCityState(owner);
                    break;
                case ADD_CAR:
                    state = new AddCarState(owner);
                    break;
                case GET_CITIES:
                    state = new GetCitiesState(owner);
                    break;
                case SESSION_EXP:
                    state = new SessionHadExpiredState(owner);
                    break;
                case ANONYM:
                    state = new AnonymousLoginState(owner);
                    break;
                case A_WARNING:
                    state = new AnonymWarningState(owner);
                    break;
                case INVALIDATE:
                    state = new InvalidateSidState(owner);
                    break;
                case SID_INV:
                    state = new SidInvalidatedState(owner);
                    break;
                // Every constant has its own case, so this branch matters only for a constant
                // added without one.
                default:
                    state = new RetryState(owner);
                    ((RetryState) state).setMessage(stateTag);
                    break;
            }
        }
        else {
            // The raw tag becomes the message, so a tag of "FOO" brings up a retry screen showing
            // FOO, and a null tag is passed on as a null message.
            state = new RetryState(owner);
            ((RetryState) state).setMessage(stateTag);
        }
        return state;
    }

    /**
     * True only for a non-empty stored "sessionid"; a missing key gets the default "" and so gives
     * false.
     */
    protected boolean checkSession() {
        SharedPreferences globalSettings = mOwner.getSharedPreferences("Global", Context.MODE_PRIVATE);
        String sId = globalSettings.getString("sessionid", "");
        if (sId != null && !sId.equals("")) {
            return true;
        }
        return false;
    }

    /**
     * 0 cars leads to fetching cars, exactly 1 goes straight to its info, and 2 or more, or any
     * negative count, leads to choosing a car.
     */
    protected void proceedAccordingToCarNumber(int carCount) {
        switch (carCount) {
            case 0:
                mOwner.changeState(new GetCarsState(mOwner));
                break;
            case 1:
                mOwner.changeState(new CarInfoState(mOwner));
                break;
            default:
                mOwner.changeState(new SelectCarState(mOwner));
                break;
        }
    }

    /**
     * Leaves the loading panel shown and car info hidden, then swaps the progress bar for the
     * action button.
     */
    protected void setRetryUi(String message, String actionButtonLabel) {
        mLoadingView.setVisibility(View.VISIBLE);
        mCarInfoView.setVisibility(View.GONE);
        activateUI(message, actionButtonLabel);

    }

    /**
     * A null message keeps whatever text is already shown; the button label is set in every case,
     * and the login layout is hidden.
     */
    protected void activateUI(String message, String actionButtonLabel) {
        if (message != null)
            mMessageTextView.setText(message);
        mProgressBar.setVisibility(View.GONE);
        mRetryButton.setVisibility(View.VISIBLE);
        mRetryButton.setText(actionButtonLabel);
        mInfoButton.setVisibility(View.VISIBLE);
        deactivateLogin();
    }

    protected void deactivateLogin() {
        mLoginLayout.setVisibility(View.GONE);
    }

    protected void setLoadingUi() {
        mLoadingView.setVisibility(View.VISIBLE);
        mCarInfoView.setVisibility(View.GONE);
        deactivateUI();
    }

    /**
     * The info button becomes INVISIBLE rather than GONE, so it keeps its place in the layout
     * while loading.
     */
    private void deactivateUI() {
        deactivateLogin();
        mMessageTextView.setText(R.string.loading);
        mRetryButton.setVisibility(View.GONE);
        mProgressBar.setVisibility(View.VISIBLE);
        mInfoButton.setVisibility(View.INVISIBLE);
    }

    protected void saveIndexToSharedPrefs(int newIndex) {
        SharedPreferences globalSettings = getOwner().getSharedPreferences("Global", Context.MODE_PRIVATE);
        SharedPreferences.Editor e = globalSettings.edit();
        e.putInt("CAR_INDEX", newIndex);
        // commit writes the value synchronously; its success result is not checked.
        e.commit();
    }

    protected void newCarIsAdded(Intent intent) {
        // -2 is the "no extra" sentinel, so any other index, -1 included, is saved and causes a
        // state change; for example CAR_INDEX 3 with no STATE extra saves 3 and moves to CAR_INFO.
        if (intent.getIntExtra("CAR_INDEX", -2) != -2) {

            saveIndexToSharedPrefs(intent.getIntExtra("CAR_INDEX", -2));
            String state = intent.getStringExtra("STATE");
            if (state != null) {
                getOwner().changeState(getState(state, getOwner()));
            }
            else
                getOwner().changeState(getState(States.CAR_INFO.name(), getOwner()));
        }
    }

    protected void signUp() {
        getOwner().startNewActivity(new Intent(getOwner().getContext(), SignUpActivity.class));
    }

}
