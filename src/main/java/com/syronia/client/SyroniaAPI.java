/*
 * A singleton HTTP client that turns app-level requests (cars, expenses, bookings, accessories,
 * service centers, accounts) into calls against one base URL. init must run before getInstance
 * returns anything but null. Each public method builds a path and either a query string for GET or
 * a form-encoded body for POST, then delegates to httpGet, httpPost or httpDelete. Each of those
 * opens its connection through the shared IAuthProvider with the caller's session id and reads the
 * body into one string. Errors go through checkAuthorizationRequired, which never returns normally
 * and always throws a Syronia exception.
 */
package com.syronia.client;

import android.net.Uri;

import com.syronia.client.activities.AddCarVersionActivity;
import com.syronia.client.db.objects.Expense;
import com.syronia.client.exceptions.SyroNiaFileNotFoundException;
import com.syronia.client.exceptions.SyroniaAuthenticationRequiredException;
import com.syronia.client.exceptions.SyroniaException;
import com.syronia.client.exceptions.SyroniaNetworkException;
import com.syronia.client.exceptions.SyroniaSessionExpiredException;
import com.syronia.client.interactions.net.ChangePassword;
import com.syronia.client.interactions.net.PostCarProposal;
import com.syronia.client.interactions.net.PostServiceCenter;
import com.syronia.client.interactions.net.PostServiceReview;
import com.syronia.client.interactions.net.SignUp;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Map;

/**
 * Thin client for the Syronia HTTP API: each public method builds a path and form or query
 * string, then hands it to httpGet, httpPost or httpDelete. Responses come back as raw strings,
 * and failures are turned into Syronia exceptions by checkAuthorizationRequired.
 */
public class SyroniaAPI {
	
	/**
	 * Opens every connection and performs login, so session handling such as how the sid is
	 * attached stays outside this class.
	 */
	private final IAuthProvider mAuthProvider;
	/**
	 * Endpoint paths all start with "/", so they are joined to this base by plain concatenation; a
	 * base ending in "/" would produce "//" in every URL.
	 */
	private final String mBaseUrl;
	
	/**
	 * Null until init runs; replaced wholesale on each later init call.
	 */
	private static SyroniaAPI instance;
	
	/**
	 * Both this and getInstance are synchronized on the class, so a getInstance call that follows
	 * init sees the new instance.
	 */
	public static synchronized void init(IAuthProvider authProvider, String baseURL){
		instance = new SyroniaAPI(authProvider, baseURL);
	}
	
	public static synchronized SyroniaAPI getInstance(){
		return instance;
	}
	
	private SyroniaAPI(IAuthProvider authProvider, String baseURL) {
		mAuthProvider = authProvider;
		mBaseUrl = baseURL;
	}
	
	/**
	 * Login is delegated entirely to the auth provider, which gets the base URL because this class
	 * never builds that request itself.
	 */
	public String authorize(String username, String password) throws SyroniaException, SyroniaSessionExpiredException{
		return mAuthProvider.authorize(mBaseUrl, username, password);
	}
	
	/**
	 * Sends a null sid, so the provider opens the connection without a session.
	 */
	public String StartAnonymousSession() throws SyroniaException, SyroniaSessionExpiredException {
		return httpGet("/api/login/", null);
	}
	
	public String getMakes(String sid) throws SyroniaException, SyroniaSessionExpiredException {
		return httpGet("/json/make/", sid);
	}
	
	/**
	 * Uri.Builder with only a query parameter renders as "?models=no", so the final path is
	 * "/api/makes/?models=no".
	 */
	public String getMakesAndImages(String sid) throws SyroniaException, SyroniaSessionExpiredException {
		Uri.Builder query = new Uri.Builder();
		query.appendQueryParameter("models", "no");
		
		return httpGet("/api/makes/" + query.toString(), sid);
	}
	
	public String getUserProfile(String sid) throws SyroniaException, SyroniaSessionExpiredException {
		return httpGet("/api/profile/", sid);
	}
	
	/**
	 * Returns the response body with line breaks removed, returns null if the connection gives no
	 * input stream, and turns any IOException into a Syronia exception.
	 */
	private String httpGet(String urlString, String sId) throws SyroniaException, SyroniaSessionExpiredException {
		StringBuilder sb = new StringBuilder();
		HttpURLConnection urlConnection = null;
		try {
			StringBuilder string4JSONObject = new StringBuilder();
			URL url = new URL(mBaseUrl + urlString);
			// The provider decides how sId is attached; with a null sId the request goes out as in
			// StartAnonymousSession.
			urlConnection = mAuthProvider.openConnection(url, sId);
			InputStream in = urlConnection.getInputStream();
			if (in == null)
				return null;
			BufferedReader reader = new BufferedReader(new InputStreamReader(in));
			// Lines are appended with no separator, so a multi-line JSON body such as "{" newline
			// "\"a\":1" newline "}" arrives as {"a":1}, which still parses.
			String line = reader.readLine();
			while (line != null) {
				string4JSONObject.append(line);
				line = reader.readLine();
			}
			reader.close();
			sb.append(string4JSONObject.toString());
		}
		catch (MalformedURLException e) {
			e.printStackTrace();
			// A bad base URL or path surfaces as a network error with no cause attached; the stack
			// trace is only printed.
			throw new  SyroniaNetworkException();
		}
		catch (IOException e) {
			// HttpURLConnection throws IOException for 4xx and 5xx statuses, so this is where HTTP
			// errors are classified; the call always throws, so a failed request never reaches the
			// return below.
			checkAuthorizationRequired(e, urlConnection, sId);
		}
		finally {
			// Runs after both success and the exception from checkAuthorizationRequired, so the
			// connection is released either way.
			if (urlConnection != null)
				urlConnection.disconnect();
		}
		
		// Only reached on success; an empty response body yields "".
		return sb.toString();
	}
	
	public String getCar(int index, String sid) throws SyroniaException, SyroniaSessionExpiredException {
		return httpGet("/api/profile/car/"+index+"/", sid);
	}
	
	public String getModels(String makeId, String sid) throws SyroniaException, SyroniaSessionExpiredException {
		return httpGet("/json/make/"+makeId+"/", sid);
	}
	
	public String getVersions(String modelId, String year, String sid) throws SyroniaException, SyroniaSessionExpiredException{
		return httpGet("/json/model/"+modelId+"/"+year+"/", sid);
	}
	
	public String getYears(String modelId, String sid) throws SyroniaException, SyroniaSessionExpiredException {
		return httpGet("/json/model/"+modelId+"/", sid);
	}
	
	/**
	 * Maps a failed request to an exception and never returns normally, since every branch ends in
	 * a throw. A 403 becomes a session-expired exception. Otherwise the error body and status pick
	 * among authentication-required, not-found and network exceptions. If reading the response
	 * itself fails, a generic network exception is thrown.
	 */
	private void checkAuthorizationRequired(Exception e, HttpURLConnection urlConnection, String sId) throws SyroniaException, SyroniaSessionExpiredException{
		String errorMessage="";
		try {
			// A 403 is checked first and always means the session expired, whatever the body says.
			if (urlConnection != null && urlConnection.getResponseCode() == HttpURLConnection.HTTP_FORBIDDEN) {
				try {
					StringBuilder errorStringBuilder = new StringBuilder();
					// The error body, when present, is attached to the exception through setData
					// so callers can show the server's explanation.
					InputStream is = urlConnection.getErrorStream();
					if (is == null)
						throw new SyroniaSessionExpiredException();
					else{
						BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(is));
						String line = bufferedReader.readLine();
						while (line != null) {
							errorStringBuilder.append(line);
							line = bufferedReader.readLine();
						}
						bufferedReader.close();
						SyroniaSessionExpiredException asee = new SyroniaSessionExpiredException();
						asee.setData(errorStringBuilder.toString());
						throw asee;
					}
				} catch (IOException e2) {
					// If the error body cannot be read, the 403 is still reported as an expired
					// session, just without data.
					throw new SyroniaSessionExpiredException();
				}
            } else {
            // No connection (openConnection failed) or no error body means the original exception
            // is the only detail, so it is wrapped as the cause.
            InputStream inputStream = urlConnection == null ? null : urlConnection.getErrorStream();
            if (inputStream == null)
            	throw new SyroniaNetworkException(e.toString(), e);
            else{
	            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
	            StringBuffer stringBuffer = new StringBuffer();
	            // Reads in 1024-char chunks rather than lines, so line breaks in the error text
	            // are kept, unlike the success bodies.
	            char[] buf = new char[1024];
	            int numRead;
	            while ((numRead = bufferedReader.read(buf)) != -1) {
	                stringBuffer.append(buf, 0, numRead);
	            }
	            bufferedReader.close();
	            errorMessage = stringBuffer.toString();
	            // A 500 status is reported as a missing object regardless of the body; other
	            // statuses fall to the exact-text checks in default.
	            switch (urlConnection.getResponseCode()) {
	                case HttpURLConnection.HTTP_FORBIDDEN:
	                    throw new SyroniaAuthenticationRequiredException("Unable to retrieve data. " + errorMessage);
	                case HttpURLConnection.HTTP_INTERNAL_ERROR:
	                	throw new SyroNiaFileNotFoundException("Object not found");
	                default:
	                	// These comparisons are exact and case-sensitive, so the body must be
	                	// exactly "Authentication required" or "Object not found", with no extra
	                	// whitespace, to be recognized.
	                	if(errorMessage.equals("Authentication required"))
	                		throw new SyroniaAuthenticationRequiredException("Unable to retrieve data. " + errorMessage);
	                	else if(errorMessage.equals("Object not found")){
	                		throw new SyroNiaFileNotFoundException("Object not found");
	                	} else
	                        throw new SyroniaNetworkException();
	            }
            }
            }
		} catch (IOException e1) {
			// The leading space yields a message like "Unable to retrieve data.  Unable to read
			// server response." with two spaces.
			errorMessage = " Unable to read server response.";
		}
		// Reached only when reading the status or error stream threw an IOException; the original
		// exception is not kept as the cause.
		throw new SyroniaNetworkException("Unable to retrieve data. " + errorMessage,new IOException());
	}
	
	/**
	 * Builds the form body by hand, so values go in verbatim without percent-encoding, unlike the
	 * Uri.Builder-based methods. version and year are always sent, and the three other fields are
	 * left out when null.
	 */
	public String postNewCar(String version, String year, String mileage, String mileage_unit, String vin, String sid) throws SyroniaException, SyroniaSessionExpiredException{
		//POST
		StringBuilder query = new StringBuilder();
        query.append("version_id=").append(version).append("&year=").append(year);
        if (mileage_unit != null)
            query.append("&mileage_unit=").append(mileage_unit);
        if (mileage != null)
            query.append("&mileage=").append(mileage);
        if (vin != null)
            query.append("&vin=").append(vin);
        return httpPost(query.toString(),"/api/profile/car/",sid);
	}
	
	public String getServiceOptions(String sid) throws SyroniaException, SyroniaSessionExpiredException {
        StringBuilder urlBase = new StringBuilder();
        urlBase.append("/api/service-types/");

        return httpGet(urlBase.toString(),sid);
    }
	
	/**
	 * Posts a time booking for carId at serviceId. The id argument is sent as "services" and work
	 * as "extra_info".
	 */
	public String book(int start, int end, String date, String name, String phone, String code, int id, String work, int carId, int serviceId, String sid) throws SyroniaException, SyroniaSessionExpiredException {
        StringBuilder apiSuffix = new StringBuilder();
        apiSuffix.append("/api/car").append("/")
				.append(carId).append("/").append("time_booking").append("/")
				.append(serviceId)
				.append("/");

        Uri.Builder query = new Uri.Builder();
        query.appendQueryParameter("start_time", Integer.toString(start))
				.appendQueryParameter("end_time", Integer.toString(end))
				.appendQueryParameter("date", date)
				.appendQueryParameter("client_name", name)
				.appendQueryParameter("client_phone_number", phone);
        // The verification code is optional: null or "" omits the field entirely.
        if(code!=null&&!code.equals(""))
        	query.appendQueryParameter("verification_code", code);
		query.appendQueryParameter("services", Integer.toString(id))
				.appendQueryParameter("extra_info", work);

        // Uri.Builder renders "?start_time=540&end_time=600&...", so substring(1) drops the "?" to
        // leave a form body. Values are percent-encoded by appendQueryParameter, so a space in
        // name becomes %20.
        return httpPost(query.toString().substring(1),apiSuffix.toString(),sid);
    }
	
	/**
	 * Sends query as the request body and returns the response body joined without line breaks.
	 * Any failure after the URL is built, including a null connection from the provider, goes to
	 * checkAuthorizationRequired.
	 */
	private String httpPost(String query, String suffix, String sid) throws SyroniaException, SyroniaSessionExpiredException {
		HttpURLConnection urlConnection = null;
		StringBuilder jsonObjectStringBuilder = new StringBuilder();
		try {
			URL url = new URL(mBaseUrl + suffix);
			urlConnection = mAuthProvider.openConnection(url, sid);
			// Must be set before getOutputStream; with output enabled and no explicit method,
			// HttpURLConnection sends a POST.
			urlConnection.setDoOutput(true);
			// The writer uses the platform default charset; the body is already percent-encoded
			// ASCII in most callers.
			OutputStreamWriter wr = new OutputStreamWriter(urlConnection.getOutputStream());
            wr.write(query);
            wr.flush();
            // Reading the response is what reports the HTTP status; a 4xx or 5xx throws here and
            // is classified in the catch below.
            InputStream inputStream = urlConnection.getInputStream();
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
            String line = bufferedReader.readLine();
            while (line != null) {
                jsonObjectStringBuilder.append(line);
                line = bufferedReader.readLine();
            }
            bufferedReader.close();
		} catch (MalformedURLException e) {
			// A malformed URL is only logged here, so the caller gets an empty string instead of
			// an exception.
			e.printStackTrace();
		} catch (Exception e) {
			// Catching Exception rather than IOException also routes runtime failures, such as a
			// null connection, into the network-error path.
			checkAuthorizationRequired(e, urlConnection, sid);
		} finally {
			if (urlConnection != null) {
				urlConnection.disconnect();
			}
		}
		return jsonObjectStringBuilder.toString();
	}
	
	/**
	 * The phone check is a GET with its parameters in the URL, for example
	 * "/api/profile/phone/verify?phone=...&code=...".
	 */
	public String phoneVerify(String number, String code, String sid) throws SyroniaException, SyroniaSessionExpiredException {
        StringBuilder urlBase = new StringBuilder();
        urlBase.append("/api/profile/phone/verify");
        Uri.Builder query = new Uri.Builder();
        query.appendQueryParameter("phone", number);
        // Without a code only the phone is sent; the same endpoint receives the code on a later
        // call.
        if (code != null)
            query.appendQueryParameter("code", code);
        
        urlBase.append(query.toString());
        return httpGet(urlBase.toString(),sid);
    }
	
	public String updateMileage(String mileage, int carId, String sid) throws SyroniaException, SyroniaSessionExpiredException{
		StringBuilder apiSuffix = new StringBuilder();
        apiSuffix.append("/api/profile/car/")
				.append(carId)
				.append("/mileage/");

        Uri.Builder query = new Uri.Builder();

        query.appendQueryParameter("value", mileage);

        // With one parameter the body is just "value=<encoded mileage>" once the leading "?" is
        // stripped.
        return httpPost(query.toString().substring(1),apiSuffix.toString(),sid);
	}
	
	public String changeVersion(String versionId, int carId, String sid) throws SyroniaException, SyroniaSessionExpiredException{
		StringBuilder apiSuffix = new StringBuilder();
        apiSuffix.append("/api/profile/car/")
				.append(carId)
				.append("/version/");

        Uri.Builder query = new Uri.Builder();

        query.appendQueryParameter("version_id", versionId);

        return httpPost(query.toString().substring(1),apiSuffix.toString(),sid);
	}
	
	public void deleteCar(int carId, String sid) throws SyroniaException, SyroniaSessionExpiredException{
		StringBuilder apiSuffix = new StringBuilder();
        apiSuffix.append("/api/profile/car/")
				.append(carId)
				.append("/remove/");
        
		// The empty body still goes out as a POST because httpPost always enables output; the
		// response body is discarded.
		httpPost("",apiSuffix.toString(),sid);
	}
	
	/**
	 * Unlike most paths this one has no trailing slash.
	 */
	public String getBookings(String sid) throws SyroniaException, SyroniaSessionExpiredException{
		return httpGet("/api/profile/timebookings",sid);
	}
	
	public String cancelBooking(int bookingId, String sid) throws SyroniaException, SyroniaSessionExpiredException{
		StringBuilder apiSuffix = new StringBuilder();
        apiSuffix.append("/api/profile/timebookings/")
				.append(bookingId)
				.append("/cancel/");
		
		// Like deleteCar this posts an empty body, but the server's reply is returned to the
		// caller.
		return httpPost("",apiSuffix.toString(),sid);
	}
	
	public String confirmTime(String selection, int bookingId, String sid) throws SyroniaException, SyroniaSessionExpiredException{
		StringBuilder apiSuffix = new StringBuilder();
        apiSuffix.append("/api/profile/timebookings/")
				.append(bookingId)
				.append("/user_confirmation/");

        Uri.Builder query = new Uri.Builder();
		// selection is sent as one encoded value, so any list structure must already be encoded in
		// the string.
		query.appendQueryParameter("datetime_choices", selection);
        
        return httpPost(query.toString().substring(1),apiSuffix.toString(),sid);
	}
	
	public String getServiceList(int cityId, String sid) throws SyroniaException, SyroniaSessionExpiredException{
		StringBuilder apiSuffix = new StringBuilder();
        apiSuffix.append("/api/services/")
				.append(cityId)
				.append('/');
        
        return httpGet(apiSuffix.toString(),sid);
	}
	
	/**
	 * The city id travels in the form body as "id", not in the path.
	 */
	public String postCity(int cityId, String sid) throws SyroniaException, SyroniaSessionExpiredException{
		StringBuilder apiSuffix = new StringBuilder();
        apiSuffix.append("/api/profile/city/");

        Uri.Builder query = new Uri.Builder();
		query.appendQueryParameter("id", Integer.toString(cityId));
        
        return httpPost(query.toString().substring(1),apiSuffix.toString(),sid);
	}
	
	/**
	 * Optional filters are left out when null, and limit and offset when 0. For example carId 7,
	 * types and dates null, limit 20, offset 0 and sorting "date" give
	 * "/api/profile/car/7/expenses/?limit=20&order_by=date&decimal_liters=".
	 */
	public String getExpences(int carId, String types, String from, String till, int limit, int offset, String sorting, String sid) throws SyroniaException, SyroniaSessionExpiredException{
		StringBuilder apiSuffix = new StringBuilder();
        apiSuffix.append("/api/profile/car/")
				.append(carId).append("/expenses/");

        Uri.Builder query = new Uri.Builder();

        if(types != null)
			query.appendQueryParameter("type", types);
        if(from != null)
			query.appendQueryParameter("since", from);
        if(till != null)
			query.appendQueryParameter("till", till);
        // Zero doubles as "not set", so a limit or offset of exactly 0 cannot be sent explicitly.
        if(limit != 0)
			query.appendQueryParameter("limit", Integer.toString(limit));
        if(offset != 0)
			query.appendQueryParameter("offset", Integer.toString(offset));
		// Unlike the filters, order_by is always added.
		query.appendQueryParameter("order_by", sorting);
		// Added with an empty value, so it appears as "decimal_liters=" and acts as a bare flag.
		query.appendQueryParameter("decimal_liters", "");

        // The query string already carries its "?", so it is appended directly; with no parameters
        // at all it adds nothing.
        apiSuffix.append(query.toString());

        return httpGet(apiSuffix.toString(),sid);
	}
	
	/**
	 * The path ends with the expense id and no trailing slash.
	 */
	public String deleteExpense(int carId, long id, String sid) throws SyroniaException, SyroniaSessionExpiredException{
		StringBuilder apiSuffix = new StringBuilder();
        apiSuffix.append("/api/profile/car/")
				.append(carId)
				.append("/expenses/")
				.append(id);

		return httpDelete(apiSuffix.toString(),sid,"");
	}
	
	/**
	 * Sends a DELETE and returns the body only for a 200 response. Any other status throws inside
	 * the try and is then classified by checkAuthorizationRequired from the connection's status
	 * and error stream.
	 */
	private String httpDelete(String suffix, String sid, String query) throws SyroniaException, SyroniaSessionExpiredException {
		HttpURLConnection urlConnection = null;
		StringBuilder jsonObjectStringBuilder = new StringBuilder();
		try {
			URL url = new URL(mBaseUrl + suffix);
			urlConnection = mAuthProvider.openConnection(url, sid);
			urlConnection.setDoOutput(true);
            // setDoOutput(true) alone would make this a POST, so the method is set explicitly
            // afterwards.
            urlConnection.setRequestMethod("DELETE");
            urlConnection.connect();
            // Asking for the status here means even a 204 or other 2xx counts as a failure, since
            // only 200 passes.
            int serverResponseCode = urlConnection.getResponseCode();
			if(serverResponseCode==HttpURLConnection.HTTP_OK){
				// getContent returns the body stream for this response; the cast assumes it is an
				// InputStream.
				InputStream inputStream = (InputStream) urlConnection.getContent();
	            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
	            String line = bufferedReader.readLine();
	            while (line != null) {
	                jsonObjectStringBuilder.append(line);
	                line = bufferedReader.readLine();
	            }
	            bufferedReader.close();
			} else{
				// This is caught by catch (Exception) below, so the caller sees whatever
				// checkAuthorizationRequired derives from the same connection, not this exception
				// itself.
				throw new SyroniaNetworkException();
			}
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (Exception e) {
			checkAuthorizationRequired(e, urlConnection, sid);
		} finally {
			if (urlConnection != null) {
				urlConnection.disconnect();
			}
		}
		return jsonObjectStringBuilder.toString();
	}
	
	/**
	 * type must be non-null because it is compared with equals. Only a fuelling expense sends
	 * liters, and mileage and note are left out when null or empty.
	 */
	public String postExpence(int carId, String type, String date, String value, String liters, String mileage, String note, String sid) throws SyroniaException, SyroniaSessionExpiredException{
		StringBuilder apiSuffix = new StringBuilder();
        apiSuffix.append("/api/profile/car/")
				.append(carId)
				.append("/expenses/");

        Uri.Builder query = new Uri.Builder();

		query.appendQueryParameter("type",type);
		query.appendQueryParameter("date",date);
		query.appendQueryParameter("value",value);
        // The match is against the enum constant's name, so type must be exactly that spelling.
        if (type.equals(Expense.Types.fuelling.name()))
			query.appendQueryParameter("fuelling_liters",liters);
        // Empty strings are treated like null, so a blank form field is not sent at all.
        if(mileage != null && !mileage.equals(""))
			query.appendQueryParameter("mileage", mileage);
        if(note != null && !note.equals(""))
			query.appendQueryParameter("note", note);

        return httpPost(query.toString().substring(1),apiSuffix.toString(),sid);
	}
	
	/**
	 * Same fields and rules as postExpence but posted to the expense's own path, for example
	 * "/api/profile/car/7/expenses/42/", to update it rather than create it.
	 */
	public String postModifyExpense(int carId, String type, String date, String value, String liters, String mileage, String note, long id, String sid) throws SyroniaException, SyroniaSessionExpiredException{
		StringBuilder apiSuffix = new StringBuilder();
        apiSuffix.append("/api/profile/car/")
				.append(carId)
				.append("/expenses/")
		        .append(id)
				.append('/');

        Uri.Builder query = new Uri.Builder();

		query.appendQueryParameter("type",type);
		query.appendQueryParameter("date",date);
		query.appendQueryParameter("value",value);
        if (type.equals(Expense.Types.fuelling.name()))
			query.appendQueryParameter("fuelling_liters",liters);
        if(mileage != null && !mileage.equals(""))
			query.appendQueryParameter("mileage", mileage);
        if(note != null && !note.equals(""))
			query.appendQueryParameter("note", note);

        return httpPost(query.toString().substring(1),apiSuffix.toString(),sid);
	}
	
	/**
	 * Each filter is optional; with all three null the path is just ".../expenses_statistics/" and
	 * covers everything.
	 */
	public String getExpenceStatistics(int carId, String types, String since, String till, String sid) throws SyroniaException, SyroniaSessionExpiredException{
		StringBuilder apiSuffix = new StringBuilder();
        apiSuffix.append("/api/profile/car/")
				.append(carId)
				.append("/expenses_statistics/");

        Uri.Builder query = new Uri.Builder();

        if(types != null)
			query.appendQueryParameter("type", types);
        if(since != null)
			query.appendQueryParameter("since", since);
        if(till != null)
			query.appendQueryParameter("till", till);

        // Appends "?type=...&since=..." only when at least one filter was set.
        apiSuffix.append(query.toString());

        return httpGet(apiSuffix.toString(),sid);
	}
	
	/**
	 * Every map entry becomes a form field in the map's iteration order. The map needs at least
	 * one entry, because substring(1) relies on the rendered query starting with "?".
	 */
	public String postInsuranceCalculation(Map<String,String> data,int carId, String type, String sid) throws SyroniaException, SyroniaSessionExpiredException{
		StringBuilder apiSuffix = new StringBuilder();
        apiSuffix.append("/api/profile/car/")
				.append(carId)
				.append("/insurance/")
		        .append(type)
				.append("/calculation/");
        
        Uri.Builder query = new Uri.Builder();
        for(String s : data.keySet()) {
            query.appendQueryParameter(s,data.get(s));
        }
        
        return httpPost(query.toString().substring(1),apiSuffix.toString(),sid);
	}
	
	/**
	 * Field names come from the ChangePassword.Passwords constant names, so renaming those
	 * constants changes what the server receives.
	 */
	public String changePassword(String oldPassword, String newPassword1, String newPassword2, String sid) throws SyroniaException, SyroniaSessionExpiredException{
		StringBuilder apiSuffix = new StringBuilder();
        apiSuffix.append("/api/profile/password/change/");

        Uri.Builder query = new Uri.Builder();
        query.appendQueryParameter(ChangePassword.Passwords.old_password.name(), oldPassword)
				.appendQueryParameter(ChangePassword.Passwords.new_password1.name(), newPassword1)
				.appendQueryParameter(ChangePassword.Passwords.new_password2.name(), newPassword2);

        return httpPost(query.toString().substring(1),apiSuffix.toString(),sid);
		
	}
	
	/**
	 * Field names come from the SignUp.Params constant names; the invitation code is sent only
	 * when non-null, while an empty string is still sent.
	 */
	public String signUp(String email, String password1, String password2, String invitation, String sid) throws SyroniaException, SyroniaSessionExpiredException{
		StringBuilder apiSuffix = new StringBuilder();
        apiSuffix.append("/api/register/");

        Uri.Builder query = new Uri.Builder();
        query.appendQueryParameter(SignUp.Params.email.name(), email)
				.appendQueryParameter(SignUp.Params.password1.name(), password1)
				.appendQueryParameter(SignUp.Params.password2.name(), password2);
        if(invitation!=null)
        	query.appendQueryParameter(SignUp.Params.invitation_code.name(), invitation);

        return httpPost(query.toString().substring(1),apiSuffix.toString(),sid);
	}
	
	/**
	 * A carIndex of -1 means no car filter and yields just "/api/accessory-categories/"; any other
	 * value adds "?car_index=<n>".
	 */
	public String getAccessoriesTypes(int carIndex, String sid) throws SyroniaException, SyroniaSessionExpiredException{	
		Uri.Builder query = new Uri.Builder();
		if(carIndex!=-1)
			query.appendQueryParameter("car_index", Integer.toString(carIndex));

        return httpGet("/api/accessory-categories/"+query.toString(),sid);
	}
	
	/**
	 * All four fields are always sent, so the comment and the other strings are appended even when
	 * empty.
	 */
	public String orderAccessory(long offerId, int quantity, String clientName,
								 String comment, String phoneNumber, String sid) throws SyroniaException, SyroniaSessionExpiredException{
		StringBuilder apiSuffix = new StringBuilder();
        apiSuffix.append("/api/order/")
                .append(offerId)
                .append('/');

        Uri.Builder query = new Uri.Builder();

        query.appendQueryParameter("client_name", clientName);
        query.appendQueryParameter("client_phone_number", phoneNumber);
        query.appendQueryParameter("quantity", Integer.toString(quantity));
        query.appendQueryParameter("comment", comment);
        
        return httpPost(query.toString().substring(1), apiSuffix.toString(),sid);
	}
	
	/**
	 * Each map entry becomes a query parameter; an empty map gives the bare "/api/accessories/"
	 * path.
	 */
	public String searchAccessories(Map<String,String> params, String sid) throws SyroniaException, SyroniaSessionExpiredException{
		StringBuilder apiSuffix = new StringBuilder();
        apiSuffix.append("/api/accessories/");

        Uri.Builder query = new Uri.Builder();
        for(String s:params.keySet()){
        	query.appendQueryParameter(s, params.get(s));
        }
		
		return httpGet(apiSuffix.append(query.toString()).toString(), sid);
	}

	/**
	 * Same query building as searchAccessories, against the accessory-models endpoint.
	 */
	public String getAccessoriesModels(Map<String,String> params, String sid) throws SyroniaException, SyroniaSessionExpiredException{
        StringBuilder apiSuffix = new StringBuilder();
        apiSuffix.append("/api/accessory-models/");

        Uri.Builder query = new Uri.Builder();
        for(String s:params.keySet()){
            query.appendQueryParameter(s,params.get(s));
        }

        return httpGet(apiSuffix.append(query.toString()).toString(), sid);
    }
	
	public String getCities(String sid) throws SyroniaException, SyroniaSessionExpiredException {
        return httpGet("/api/cities/",sid);
    }

	/**
	 * Rating is always sent; text and email are left out only when null, so an empty comment is
	 * still posted as "text=".
	 */
	public String postServiceReview(int id, int rating, String comment, String email, String sid) throws SyroniaException, SyroniaSessionExpiredException{
		StringBuilder apiSuffix = new StringBuilder();
        apiSuffix.append("/api/service-centers/")
				.append(id).append("/review/");

        Uri.Builder query = new Uri.Builder();
		query.appendQueryParameter(PostServiceReview.Params.rating.name(), Integer.toString(rating));
		if(comment != null)
			query.appendQueryParameter(PostServiceReview.Params.text.name(), comment);
		if(email != null)
			query.appendQueryParameter(PostServiceReview.Params.email.name(), email);

        return httpPost(query.toString().substring(1),apiSuffix.toString(),sid);
	}
	
	public String getSevice(int serviceId, String sid) throws SyroniaException, SyroniaSessionExpiredException {
		return httpGet("/api/service//"+serviceId+"/", sid);
	}

	/**
	 * rating, city, review, title and address are always sent; email is added only when non-null.
	 */
	public String postServiceCenter(int city, int rating, String review,
									String title, String address, String email, String sid) throws SyroniaException, SyroniaSessionExpiredException{
		StringBuilder apiSuffix = new StringBuilder();
        apiSuffix.append("/api/service-centers/suggest/");

        Uri.Builder query = new Uri.Builder();
		query.appendQueryParameter(PostServiceCenter.Params.rating.name(), Integer.toString(rating));
		query.appendQueryParameter(PostServiceCenter.Params.city.name(), Integer.toString(city));
		query.appendQueryParameter(PostServiceCenter.Params.review.name(), review);
		query.appendQueryParameter(PostServiceCenter.Params.title.name(), title);
		query.appendQueryParameter(PostServiceCenter.Params.address.name(), address);
		if (email != null)
			query.appendQueryParameter(PostServiceCenter.Params.email.name(), email);

        return httpPost(query.toString().substring(1),apiSuffix.toString(),sid);
	}

	/**
	 * Engine type and body style are dropped when null or when equal to the activity's notSelected
	 * constant name, so an unset spinner choice is not posted. All other fields are always sent.
	 */
	public String postCarVersion(String make,String model,String year,
								 String engineType,String engineVolume,
								 String bodyType,String other,String email,
								 String sid) throws SyroniaException, SyroniaSessionExpiredException{
		StringBuilder apiSuffix = new StringBuilder();
        apiSuffix.append("/api/car/propose/");

        Uri.Builder query = new Uri.Builder();
		if(email != null)
			query.appendQueryParameter(PostCarProposal.Params.email.name(), email);
		if(engineType != null && !engineType.equals(AddCarVersionActivity.FuelTypes.notSelected.name()))
			query.appendQueryParameter(PostCarProposal.Params.engine_type.name(), engineType);
		if(bodyType != null && !bodyType.equals(AddCarVersionActivity.Bodies.notSelected.name()))
			query.appendQueryParameter(PostCarProposal.Params.body_style.name(), bodyType);
		// These five fields go in after the optional ones, so the body order is email,
		// engine_type, body_style, then the fixed fields.
		query.appendQueryParameter(PostCarProposal.Params.engine_volume.name(), engineVolume);
		query.appendQueryParameter(PostCarProposal.Params.extra_info.name(), other);
		query.appendQueryParameter(PostCarProposal.Params.make.name(), make);
		query.appendQueryParameter(PostCarProposal.Params.model.name(), model);
		query.appendQueryParameter(PostCarProposal.Params.year.name(), year);

        return httpPost(query.toString().substring(1),apiSuffix.toString(),sid);
	}
}
