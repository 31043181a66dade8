/*
 * Lists what a State needs from its host: starting activities, showing toasts, running
 * interactions and checking whether one is in progress, finding views, reading preferences and
 * switching to another state.
 */
package com.syronia.client.activities.state;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;

import com.syronia.client.ISyroniaInteraction;

/**
 * {@link IStateOwner} supports communication between {@link State} and full interaction with Android platform.
 */
public interface IStateOwner {
    void authenticate();

    void startNewActivity(Intent intent);

    void startNewActivityForResult(Intent intent, int code);

    void toast(String str, int time);

    void execute(ISyroniaInteraction interaction);

    Context getContext();

    <T extends View> T findViewById(int id);

    /**
     * States call this to hand control to the next state.
     */
    void changeState(State step);

    boolean isInteractionInProcess();

    SharedPreferences getSharedPreferences(String prefName, int mode);
}
