/*
 * Reuses RefreshState's database refresh, but once it finishes it moves to the SID_INV state
 * instead of choosing by the stored session id.
 */
package com.syronia.client.activities.state;

import com.syronia.client.ISyroniaInteractionResult;

public class InvalidateSidState extends RefreshState {
    public InvalidateSidState(IStateOwner owner) {
        super(owner);
    }

    @Override
    public String getTag() {
        return States.INVALIDATE.name();
    }

    @Override
    public void handle(ISyroniaInteractionResult res) {
        getOwner().changeState(State.getState(States.SID_INV.name(), getOwner()));
    }

}
