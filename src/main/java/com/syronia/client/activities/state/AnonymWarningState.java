/*
 * Runs the car info processing it inherits and then shows the anonymous-user warning.
 */
package com.syronia.client.activities.state;

public class AnonymWarningState extends CarInfoState {
	
	public AnonymWarningState(IStateOwner owner) {
		super(owner);
	}

	@Override
	public String getTag() {
		return States.A_WARNING.name();
	}
	
	@Override
	public void process() {
		super.process();
		anonymousWarning();
	}
}
