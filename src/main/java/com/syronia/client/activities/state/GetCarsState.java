/*
 * Fetches the user's cars with a GetCars interaction and routes on the result: an authorization
 * failure goes to login, other errors to the state looked up from the message, no cars to
 * AddCarState, exactly one car to CarInfoState after its id is saved, and more than one to
 * SelectCarState.
 */
package com.syronia.client.activities.state;

import com.syronia.client.ISyroniaInteractionResult;
import com.syronia.client.interactions.net.GetCars;
import com.syronia.client.interactions.net.GetCarsResult;

public class GetCarsState extends State {

	public GetCarsState(IStateOwner owner) {
		super(owner);
	}

	@Override
	public String getTag() {
		return States.GET_CAR.name();
	}

	@Override
	public void process() {
		setLoadingUi();
		if (!getOwner().isInteractionInProcess())
			getOwner().execute(new GetCars());
	}

	@Override
	public void handle(ISyroniaInteractionResult res) {
		GetCarsResult carRes = (GetCarsResult) res;
		if (carRes.isAuthorizationRequired()) {
			getOwner()
					.changeState(new AuthenticationState(getOwner()));
		} else if (carRes.getErrorMessage() != null && !carRes.getErrorMessage().equals("Object not found")) {
			getOwner().changeState(
					getState(carRes.getErrorMessage(), getOwner()));
		} else {
			if (carRes.isEmpty())
				getOwner().changeState(new AddCarState(getOwner()));
			else{
				int carNum = carRes.getCars().size();
				if (carNum == 1)
					saveIndexToSharedPrefs(carRes.getCars().get(0).getId());
				switch (carNum) {
				case 1:
					getOwner().changeState(new CarInfoState(getOwner()));
					break;
				default:
					getOwner().changeState(new SelectCarState(getOwner()));
					break;
				}
			}
		}
	}
	
}
