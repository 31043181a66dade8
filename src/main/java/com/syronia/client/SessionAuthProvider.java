/*
 * Logs in against the server and attaches the resulting session to later requests. authorize posts
 * the credentials as a form body, reads the whole reply as one JSON object and returns the session
 * id. It turns I/O failures into SyroniaNetworkException and unreadable replies into
 * SyroniaException. openConnection is the shared way to open any request: authorize calls it with
 * no token, and a caller holding a session id passes it to get the cookie set. No state is kept
 * between calls, and authorize disconnects its own connection.
 */
package com.syronia.client;

import android.net.Uri;

import com.syronia.client.exceptions.SyroniaAuthenticationRequiredException;
import com.syronia.client.exceptions.SyroniaException;
import com.syronia.client.exceptions.SyroniaIncorrectUsernamePasswordException;
import com.syronia.client.exceptions.SyroniaNetworkException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Django-style session login: POST {base}/api/login/ with email and password answers
 * {"success": true, "sessionid": "..."}; the session then travels as the cookie sessionid=<id>.
 */
public class SessionAuthProvider implements IAuthProvider {

	@Override
	public String authorize(String baseUrl, String login, String password) throws SyroniaException {
		// Declared outside the try so the finally block can disconnect it on every path.
		HttpURLConnection urlConnection = null;
		StringBuilder sb = new StringBuilder();
		try {
			urlConnection = openConnection(new URL(baseUrl + "/api/login/"), null);
			urlConnection.setDoOutput(true);
			urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			Uri.Builder query = new Uri.Builder();
			query.appendQueryParameter("email", login).appendQueryParameter("password", password);
			OutputStreamWriter wr = new OutputStreamWriter(urlConnection.getOutputStream(), "UTF-8");
			// Uri.Builder renders the parameters as a query with a leading '?', which substring(1)
			// drops to leave a bare form body such as email=a%40b.c&password=x.
			wr.write(query.toString().substring(1));
			wr.flush();
			// Any status other than 200 fails before the body is read, with the status code in the
			// message.
			if (urlConnection.getResponseCode() != HttpURLConnection.HTTP_OK)
				throw new SyroniaException("HTTP " + urlConnection.getResponseCode(), new IOException());
			BufferedReader reader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream(), "UTF-8"));
			String line = reader.readLine();
			while (line != null) {
				sb.append(line);
				line = reader.readLine();
			}
			reader.close();
			JSONObject j = new JSONObject(sb.toString());
			if (!j.optBoolean("success"))
				throw new SyroniaIncorrectUsernamePasswordException(j.optString("errors"), null);
			// getString throws JSONException when the key is absent, which ends in the parse error
			// below.
			String sessionId = j.getString("sessionid");
			if (sessionId.length() == 0)
				throw new SyroniaException("Empty session id", new JSONException("sessionid"));
			return sessionId;
		} catch (IOException e) {
			throw new SyroniaNetworkException(e.toString(), e);
		} catch (JSONException e) {
			throw new SyroniaException("Unable to parse JSON", e);
		} finally {
			if (urlConnection != null)
				urlConnection.disconnect();
		}
	}

	/**
	 * A null or empty token gives a plain connection; nothing is thrown for it.
	 */
	@Override
	public HttpURLConnection openConnection(URL url, String token) throws IOException, SyroniaAuthenticationRequiredException {
		HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
		if (token != null && token.length() > 0)
			urlConnection.setRequestProperty("Cookie", "sessionid=" + token);
		return urlConnection;
	}
}
