/*
 * Maps one row of the users table, keyed by email, through ORMLite annotations. The no-argument
 * constructor serves ORMLite when it turns rows into objects, while the public constructor fills
 * every column except carNum. Cars come from a foreign collection and the city is a foreign object
 * refreshed on load. Getters expose the values, and only the city and the phone number can change
 * after construction.
 */
package com.syronia.client.db.objects;

import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.ArrayList;
import java.util.List;

@DatabaseTable(tableName = "users")
public class User {
	@DatabaseField(id = true, canBeNull = false, columnName = "email")
	String mEmail;

	/**
	 * Set only when ORMLite loads the user, so it stays null on an object built with the public
	 * constructor.
	 */
	@ForeignCollectionField
	ForeignCollection<Car> mCars;

	@DatabaseField(foreign = true, foreignAutoRefresh = true)
	City mCity;

	@DatabaseField(width = 15)
	String mPhoneNumber;

	@DatabaseField
	String firstName;

	@DatabaseField
	String lastName;

	@DatabaseField
	String userName;

	@DatabaseField
	public int carNum;

	@DatabaseField
	int maxCarNum;
	
	@DatabaseField
	String showingName;
	
	@DatabaseField
	int bonus;

	public int bonus(){
		return bonus;
	}
	
	public String showingName(){
		return showingName;
	}
	
	public int maxCarNum(){
		return maxCarNum;
	}

	User() {
	}

	/**
	 * carNum is not set here and stays 0, and mCars stays null.
	 */
	public User(String email, City city, String phone, String firstName,
			String lastName, String userName, int maxCarNum, String showingName, int bonus) {
		mEmail = email;
		mCity = city;
		mPhoneNumber = phone;
		this.firstName = firstName;
		this.lastName = lastName;
		this.userName = userName;
		this.maxCarNum = maxCarNum;
		this.showingName = showingName;
		this.bonus = bonus; 
	}

	public List<Car> getCars() {
		// Copies the collection into a new list each call, and returns null rather than an empty
		// list when no collection is set.
		return mCars == null ? null : new ArrayList<Car>(mCars);
	}

	public String getEmail() {
		return mEmail;
	}
	
    @Override
    public String toString() {
        // Stays null when there is no collection, which drops the whole cars section from the
        // output.
        StringBuilder c = null;
        if (mCars != null) {
            c = new StringBuilder();
            for (Car car: mCars) {
                c.append(" ").append(car.toString()).append("\n");
            }
        }
        StringBuilder sb = new StringBuilder();
        sb.append("email: ").append(mEmail).append(" ");
        if (c != null) {
            sb.append("cars: \n[\n").append(c.toString()).append("\n]\n");
        }
        sb.append("city:\n").append(mCity);
        return sb.toString();
    }

    public int getCityId() {
        // Throws NullPointerException when no city has been set.
        return mCity.id;
    }

	public City city() {
		return mCity;
	}

	public String phone() {
		return mPhoneNumber;
	}

	public String firstName() {
		return firstName;
	}

	public String lastName() {
		return lastName;
	}

	public String userName() {
		return userName;
	}
	
	public void setCity(City city) {
		mCity = city;
	}

	public void setPhoneNumber(String phone) {
		mPhoneNumber = phone;
	}
}
