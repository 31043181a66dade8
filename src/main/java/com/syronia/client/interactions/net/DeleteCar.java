package com.syronia.client.interactions.net;

import com.syronia.client.SyroniaManager;
import com.syronia.client.ISyroniaInteraction;
import com.syronia.client.ISyroniaInteractionResult;
import com.syronia.client.R;
import com.syronia.client.exceptions.SyroNiaFileNotFoundException;
import com.syronia.client.exceptions.SyroniaAuthenticationRequiredException;
import com.syronia.client.exceptions.SyroniaException;
import com.syronia.client.exceptions.SyroniaSessionExpiredException;

public class DeleteCar extends BaseNetInteraction implements ISyroniaInteraction {
	private final int mId;
	/**
	 * Resolved once, when the class is first loaded, so SyroniaManager must already hold a
	 * context before DeleteCar is first used.
	 */
	private final static String PERFORM_SYNC = SyroniaManager.getInstance().getContext().
																getString(R.string.do_synchronization);
	
	public DeleteCar(int id)
	{
		mId = id;
	}
	
	@Override
	public ISyroniaInteractionResult run(SyroniaManager manager)
			throws SyroniaSessionExpiredException {
		String err = null;
		boolean auth = false;
		try {
			manager.getAPI().deleteCar(mId, getSessionId());
		} 
		catch(SyroniaAuthenticationRequiredException e)
		{
			auth = true;
		}
		catch(SyroNiaFileNotFoundException e)	//car is unknown to the server, ask for synchronization
		{
			err = PERFORM_SYNC;
		}
		catch (SyroniaException e){
			err = e.getMessage();
		}
		
		// A successful delete returns a null err and auth false.
		return new DeleteCarResult(auth, err);
	}

	@Override
	public boolean isInterruptable() {
		return false;
	}

}
