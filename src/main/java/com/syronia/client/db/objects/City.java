/*
 * ORMLite entity for a city with its map center and zoom, which converts degree coordinates to
 * integer microdegrees.
 */
package com.syronia.client.db.objects;

import com.j256.ormlite.field.DatabaseField;

public class City 
{
	@DatabaseField(id = true, unique = true)
	public int id;
	public static final String NAME = "NAME";
	@DatabaseField(columnName = NAME)
	String mName;
	@DatabaseField
	double latitude;
	@DatabaseField
	double longitude;
	@DatabaseField
	int zoom;
	City()
	{
		
	}
	
	public City(int id, String name, double latitude, double longtitude, int zoom)
	{
		this.id = id;
		mName = name;
		this.latitude = latitude;
		this.longitude = longtitude;
		this.zoom = id == 2 ? (zoom + 1) : zoom; // city with id 2 gets one extra zoom level
	}
	
	public String toString()
	{
		StringBuilder sb = new StringBuilder();
		sb.append("id = ").append(id).append(" ");
		sb.append("name: ").append(mName);
		return sb.toString();
	}

	public int getLatitude() 
	{
		return getAndroidCoord(latitude);
	}
	
	public int getLongitude() 
	{
		return getAndroidCoord(longitude);
	}
	
	public static int getAndroidCoord(double l)
	{
		// Multiplies degrees by one million and truncates toward zero, so 12.5 becomes 12500000
		// and -0.0000015 becomes -1.
		return (int)(l * 1E6);
	}
	
	public int getZoom()
	{
		return zoom;
	}

	public String name()
	{
		return mName;
	}
}
