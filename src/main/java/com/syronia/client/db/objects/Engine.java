/*
 * Stores an engine's specification as an ORMLite row, built either from a JSON object or from
 * explicit values. Two init overloads do the assignment. The full one sets every field. The
 * three-argument one sets only name, code and fuel, so the numbers stay 0 and boost and
 * description stay null.
 */
package com.syronia.client.db.objects;

import com.j256.ormlite.field.DatabaseField;

import org.json.JSONObject;

public class Engine 
{
	/**
	 * The database generates the id on insert, so it is 0 until the row is created.
	 */
	@DatabaseField(generatedId = true)
	int id;
	/**
	 * Name, code and fuel are the only columns that cannot be null, and both init overloads set
	 * them. Their widths are 30, 10 and 10.
	 */
	@DatabaseField(canBeNull = false, width = 30)
	String mName;
	@DatabaseField(canBeNull = false, width = 10)
	String mCode;
	@DatabaseField(canBeNull = false, width = 10)
	String mFuel;
	@DatabaseField
	int mVolume;
	@DatabaseField
	int mCylinders;
	@DatabaseField
	int mValvesPerCylinder;
	@DatabaseField
	int mMaxPower;
	@DatabaseField
	int mMaxPowerRs;
	@DatabaseField
	int mPeakTorque;
	@DatabaseField
	int mPeakTorqueRs;
	@DatabaseField(width = 15)
	String mBoost;
	@DatabaseField
	String mDescription;
	
	Engine()
	{
		
	}

	public Engine(JSONObject o)
    {
        // Without a JSON object, name, code and fuel are None and every number is 0. With one,
        // missing keys become empty strings or 0 through optString and optInt.
        if(o==null)
            init("None","None","None");
        else
            init(o.optString("name"),
                    o.optString("code"),
                    o.optString("fuel"),
                    o.optInt("volume"),
                    o.optInt("cylinders"),
                    o.optInt("valves_per_cylinder"),
                    o.optInt("max_power"),
                    o.optInt("max_power_rs"),
                    o.optInt("peak_torque"),
                    o.optInt("peak_torque_rs"),
                    o.optString("boost"),
                    o.optString("description"));
    }

	private void init(String name, String code, String fuel, int volume, int cylinders, int valves, int maxPwr, int maxPwrRs, int peakTorque, int peakTorqueRs, String boost, String description)
	{
		mName = name;
		mCode = code;
		mFuel = fuel;
		mVolume = volume;
		mCylinders = cylinders;
		mValvesPerCylinder = valves;
		mMaxPower = maxPwr;
		mMaxPowerRs = maxPwrRs;
		mPeakTorque = peakTorque;
		mPeakTorqueRs = peakTorqueRs;
		mBoost = boost;
		mDescription = description;
	}
	
	public Engine(String name, String code, String fuel, int volume, int cylinders, int valves, int maxPwr, int maxPwrRs, int peakTorque, int peakTorqueRs, String boost, String description)
	{
		init(name, code, fuel, volume, cylinders, valves, maxPwr, maxPwrRs, peakTorque, peakTorqueRs, boost, description);
	}

	public Engine(String name, String code, String fuel)
	{
		init(name, code, fuel);
	}

	/**
	 * Leaves the other fields untouched, so on a new object they keep their Java defaults.
	 */
	private void init(String name, String code, String fuel)
	{
		mName = name;
		mCode = code;
		mFuel = fuel;
		
	}

	/**
	 * Leaves out the description, which getDescription returns instead.
	 */
	public String toString()
	{
		StringBuilder sb = new StringBuilder();
		sb.append("id = ").append(id).append(" ");
		sb.append("name: ").append(mName).append(" ");
		sb.append("code: ").append(mCode).append(" ");
		sb.append("fuel").append(mFuel).append(" ");
		sb.append("volume: ").append(mVolume).append(" ");
		sb.append("cylinders: ").append(mCylinders).append(" ");
		sb.append("valves per cylinder: ").append(mValvesPerCylinder).append(" ");
		sb.append("max power: ").append(mMaxPower).append(" ");
		sb.append("max power rs: ").append(mMaxPowerRs).append(" ");
		sb.append("peak torque: ").append(mPeakTorque).append(" ");
		sb.append("peak torque rs: ").append(mPeakTorqueRs).append(" ");
		sb.append("boost: ").append(mBoost);
		return sb.toString();
	}

    public String getDescription()
    {
        return mDescription;
    }
}
