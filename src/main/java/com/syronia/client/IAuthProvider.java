package com.syronia.client;

import com.syronia.client.exceptions.SyroniaAuthenticationRequiredException;
import com.syronia.client.exceptions.SyroniaException;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Signs in with a login and password against a base URL, and opens connections carrying a token;
 * auth failures are thrown.
 */
public interface IAuthProvider {
	String authorize(String baseUrl, String login, String password) throws SyroniaException;
	HttpURLConnection openConnection(URL url, String token) throws IOException, SyroniaAuthenticationRequiredException;
}
