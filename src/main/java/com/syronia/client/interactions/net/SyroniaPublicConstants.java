/*
 * Shared names and texts: the common preferences file name, preference keys such as the session id
 * and car index, the database file name and a not-found message.
 */
package com.syronia.client.interactions.net;

public class SyroniaPublicConstants 
{
	public static final String COMMON_PREFS = "Global",
			MAKES_PREF = "Makes", CITIES = "CITIES", SESSION_ID = "sessionid",
			CAR_INDEX = "CAR_INDEX", CARS = "cars", EMAIL = "email", USER = "user",
			SYRONIA_DB = "syronia.db", NOT_FOUND = "Object not found";
}
