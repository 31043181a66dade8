/*
 * Logs in with a username and password through the API and returns an AuthorizationResult holding
 * either the session id or an error text. A rejected username or password gets a fixed localized
 * message, and any other SyroniaException gives its own localized message.
 */
package com.syronia.client.interactions.net;

import com.syronia.client.SyroniaManager;
import com.syronia.client.ISyroniaInteraction;
import com.syronia.client.ISyroniaInteractionResult;
import com.syronia.client.R;
import com.syronia.client.exceptions.SyroniaException;
import com.syronia.client.exceptions.SyroniaIncorrectUsernamePasswordException;
import com.syronia.client.exceptions.SyroniaSessionExpiredException;

public class Authorization extends BaseNetInteraction implements ISyroniaInteraction 
{
	private final String username;
	private final String password;
	
	/**
	 * Resolved once, when the class is first loaded, so SyroniaManager must already hold a
	 * context before Authorization is first used.
	 */
	private final static String
	INCORRECT_DATA = SyroniaManager.getInstance().getContext().
						getString(R.string.incorrect_name_or_password);
	
	/**
	 * Both values are kept as given and are only sent when run is called.
	 */
	public Authorization(	String username,
									String password) 
	{
		this.username = username;
		this.password = password;
	 }
	
	@Override
	public ISyroniaInteractionResult run(	SyroniaManager manager) 
															throws SyroniaSessionExpiredException 
	{
		String sessionId = null;
		String err = null;
		
		try 
		{
			sessionId = manager.getAPI().authorize(username, password);
		}
		catch(SyroniaIncorrectUsernamePasswordException e)
		{
			err = INCORRECT_DATA;
		} 
		catch (SyroniaException e1) 
		{
			err = e1.getLocalizedMessage();
		}
		
	// sessionId stays null whenever an error was caught, and err stays null when authorize
	// returned normally.
	return new AuthorizationResult(sessionId, err);
	}

	@Override
	public boolean isInterruptable() {
		return false;
	}
}
