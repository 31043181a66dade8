/*
 * Opens ListCarActivity with GET_INDEX set to true under request code 1. When a car comes back, it
 * shows the loading view and passes the result to newCarIsAdded. The no-car prompt is set up front
 * for the retry button, which reopens the list.
 */
package com.syronia.client.activities.state;

import android.app.Activity;
import android.content.Intent;

import com.syronia.client.ISyroniaInteractionResult;
import com.syronia.client.R;
import com.syronia.client.activities.ListCarActivity;

/**
 * Represents {@link State} during which service waits for selection of a
 * car and handles the result.
 */
public class SelectCarState extends State {

	public SelectCarState(IStateOwner owner) {
		super(owner);
		setRetryUi(getOwner().getContext().getString(R.string.no_car_is_selected),getOwner().getContext().getString(R.string.select));
	}

	@Override
	public String getTag() {
		return States.SELECT_CAR.name();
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
		getOwner().startNewActivityForResult(
				new Intent(getOwner().getContext(), ListCarActivity.class)
						.putExtra("GET_INDEX",
								true), 1);		
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Result codes -2 and RESULT_CANCELED are ignored; any other result for request 1 counts
		// as a selection.
		if (requestCode == 1
				&& resultCode != -2
				&& resultCode != Activity.RESULT_CANCELED) {
			setLoadingUi();
			newCarIsAdded(data);
		}
	}

}
