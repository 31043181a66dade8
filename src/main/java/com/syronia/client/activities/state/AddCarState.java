package com.syronia.client.activities.state;

import android.content.Intent;

import com.syronia.client.ISyroniaInteractionResult;
import com.syronia.client.R;
import com.syronia.client.activities.CarInfoActivity;
import com.syronia.client.activities.CommonOptionsMenuBaseAcivity;
import com.syronia.client.activities.SelectionActivity;

/**
 * {@link AddCarState} represents {@link State} during which service waits for adding car and handles its result.
 */
public class AddCarState extends State {

    /**
     * Sets the retry screen text to the no-cars message with an add-car button.
     */
    public AddCarState(IStateOwner owner) {
        super(owner);
        setRetryUi(getOwner().getContext().getString(R.string.no_cars), getOwner().getContext().getString(R.string.add_car));
    }

    @Override
    public String getTag() {
        return States.ADD_CAR.name();
    }

    @Override
    public void process() {
        retry();
    }

    @Override
    public void handle(ISyroniaInteractionResult res) {
        throw new UnsupportedOperationException("Not implemented");
    }

    @Override
    public void retry() {
        // Request code CarInfoActivity.ADD_CAR must match the check in onActivityResult, or the result is ignored.
        getOwner().startNewActivityForResult(new Intent(getOwner().getContext(), SelectionActivity.class), CarInfoActivity.ADD_CAR);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only result code NEW_CAR_ID counts as an added car. Any other outcome leaves this state
        // unchanged.
        if (requestCode == CarInfoActivity.ADD_CAR
                && resultCode == CommonOptionsMenuBaseAcivity.NEW_CAR_ID) {
            newCarIsAdded(data);
        }
    }
}
