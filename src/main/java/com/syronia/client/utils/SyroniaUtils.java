package com.syronia.client.utils;

import android.text.format.DateFormat;

import com.syronia.client.SyroniaManager;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * A collection of some useful - but not-re-reference-worthy functions
 */
public class SyroniaUtils {
	//---------------------------
	// String to Date conversions
	//---------------------------
	private java.text.DateFormat mUserDateFormat;
	private static final String SYRONIA_REQUEST_PATTERN = "yyyy-MM-dd";
	
	/**
	 * Get a user-friendly date string for the user-specified language. 
	 * @param in
	 * @param pattern
	 * @return String representation in the user's locale for the date (or in if not convertable)
	 */
	public String getUserDateString(String in, String pattern) {
		Date date = null;
		// A new formatter is built per call, so no SimpleDateFormat is shared between callers.
		// parse(String) only needs a matching prefix, so trailing text after the date is ignored.
		SimpleDateFormat sdf = new SimpleDateFormat(pattern);
		try {
			date = sdf.parse(in);
		}
		catch(ParseException pe) {
			// If this don't work, pass thru.
			return in;
		}
		
		return mUserDateFormat.format(date);
	}
	/**
	 * Get a user-friendly date string for the user-specified language. 
	 * @param in
	 * @return String representation in the user's locale for the date (or in if not convertable)
	 */
	public String getUserDateString(String in) {
		Date date = null;
		// Input that doesn't match yyyy-MM-dd comes back unchanged rather than failing, so callers
		// can't tell a converted string from the original.
		SimpleDateFormat sdf = new SimpleDateFormat(SYRONIA_REQUEST_PATTERN);
		try {
			date = sdf.parse(in);
		}
		catch(ParseException pe) {
			// If this don't work, pass thru.
			return in;
		}
		
		return mUserDateFormat.format(date);
	}
	/**
	 * Get the user-friendly date string for the user-specified language 
	 * @param d
	 * @return String representation in the user's locale for the date 
	 */
	public String getUserDateString(Date d) {
		return mUserDateFormat.format(d);
	}
	/**
	 * Get a date object from a string in the user's format 
	 * @param in
	 * @return Date object
	 * @throws ParseException
	 */
	public Date getUserDate(String in) throws ParseException {
		return mUserDateFormat.parse(in);
	}
	
	/**
	 * Get the string as it will need to be sent to the server, in the form "yyyy-MM-dd"
	 * In the event of a ParseException, will return the string unchanged
	 * @param in The date in the user's variation of yyyy-MM-dd
	 * @return String representation in format: "yyyy-MM-dd"
	 */
	public String getSyroniaDateString(String in) {
		Date date;
		SimpleDateFormat sdf = new SimpleDateFormat(SYRONIA_REQUEST_PATTERN);
		try {
			// Reverse of getUserDateString: user-locale text in, yyyy-MM-dd out for the server.
			date = mUserDateFormat.parse(in);
		}
		catch(ParseException pe) {
			// If this don't work, pass thru.
			return in;
		}
		
		return sdf.format(date);
	}
	/**
	 * Takes the user's date and returns a string in format: "yyyy-MM-dd"
	 * @param d Date
	 * @return String representation in format: "yyyy-MM-dd"
	 */
	public String getSyroniaDateString(Date d) {
		SimpleDateFormat sdf = new SimpleDateFormat(SYRONIA_REQUEST_PATTERN);
		return sdf.format(d);
	}
	
	//---------------------------
	// Singleton variable/code
	//---------------------------
	private SyroniaUtils() {
		// Captures the device's short date format for the context's locale once. Later locale
		// changes are not picked up, and SyroniaManager must already hold a context before the
		// first getInstance call.
		mUserDateFormat = DateFormat.getDateFormat(SyroniaManager.getInstance().getContext());		
	}

	private static SyroniaUtils instance = null;
	private static void initialize() {
		if (instance == null) {
			instance = new SyroniaUtils();
		}
	}

	/**
	 * @return SyroniaUtils The One and Only SyroniaUtils
	 */
	public static SyroniaUtils getInstance() {
		// The instance is created on first use, not at class load.
		if (instance == null) {
			initialize();
		}
		return instance;
	}
	
	//---------------------------
	// Static Global Helpers
	//---------------------------
	/**
	 * Takes a valid string representing an Integer and converts to a real Integer
	 * @param str
	 * @return The integer value of str, defaults to 0 if str isn't an integer
	 */
	public static int getInt(String str) {
		int out = 0;
		
		try {
			// A null, blank, non-numeric or out-of-range string such as "2147483648" throws
			// NumberFormatException and yields 0.
			out = Integer.valueOf(str);
		}
		catch(NumberFormatException nfe) {
			
		}
		
		return out;
	}
	
	/**
	 * Takes a valid string representing an Integer and converts to a real Integer
	 * @param str
	 * @param invalidValue A value to return if str wasn't a valid integer, default is 0
	 * @return The integer value of str, defaults to invalidValue if str isn't an integer
	 */
	public static int getInt(String str, int invalidValue) {
		int out = invalidValue;
		
		try {
			// Same failures as getInt(String), but they yield invalidValue instead of 0.
			out = Integer.valueOf(str);
		}
		catch(NumberFormatException nfe) {
			
		}
		
		return out;
	}
}
