/*
 * Maps one user's car to the ORMLite table cars and builds it from a server JSON object. The JSON
 * constructor builds the Version with its Transmission and Engine, then the Maintenance, Rims,
 * Tyres, the body description and the make found under version.model.make, and hands them to init.
 * As side effects it writes the current mileage into the caller's Mileage and appends the next
 * maintenance's activities to the caller's list. Expense statistics are copied into their columns
 * only when the JSON has them. Both construction paths parse the production date with the
 * yyyy-MM-dd template and fall back to the current time when parsing fails.
 */
package com.syronia.client.db.objects;

import com.syronia.client.SyroniaManager;
import com.syronia.client.R;
import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

@DatabaseTable(tableName = "cars")
public class Car 
{
	public static final String NAME = "name";
	public static final String USER = "user";
	public static final String IMAGE = "image";
	/**
	 * The same pattern parses the production date at construction and formats it back in
	 * getStringDate.
	 */
	public static final String DATE_TEMPLATE = "yyyy-MM-dd";
	@DatabaseField(columnName = NAME)
	String mName;

	/**
	 * A required owner, fetched along with the car because of foreignAutoRefresh.
	 */
	@DatabaseField(columnName = USER, foreign = true, foreignAutoRefresh = true, canBeNull = false)
	User mUser;

	/**
	 * A required version; construction reads its image URL, so it must not be null.
	 */
	@DatabaseField(foreign = true, foreignAutoRefresh = true, canBeNull = false)
	Version mVersion;

    @DatabaseField
    Date mProductionDate;

	/**
	 * Mileage rows that point at this car, loaded eagerly when the car is read. No constructor
	 * here assigns it, so it is null on an instance that was built in code rather than read from
	 * the database.
	 */
	@ForeignCollectionField(eager = true)
	ForeignCollection<Mileage> mMileages;

	/**
	 * The column widths are 17 for the VIN, 15 for the registration number and 2 for the mileage
	 * unit.
	 */
	@DatabaseField(width = 17)
	String mVin;
	@DatabaseField(width = 15)
	String mRegistrationNumber;

	@DatabaseField(width =2)
	String mMileageUnit;
	@DatabaseField(foreign = true, foreignAutoRefresh = true)
	Maintenance mUpcomingMaintanance;
	@DatabaseField(foreign = true, foreignAutoRefresh = true)
	Rims mRims;
	@DatabaseField(foreign = true, foreignAutoRefresh = true)
	Tyres mTyres;
	/**
	 * Copied from the version's image URL at construction, not read from the car JSON.
	 */
	@DatabaseField(columnName = IMAGE)
	String mImgUrl;
	/**
	 * The primary key is the caller-supplied id and is not generated by the database.
	 */
	@DatabaseField(id = true)
	int _id;
	@DatabaseField
	String mBodyDetails;
    @DatabaseField(foreign = true, foreignAutoRefresh = true)
	Make make;

    /**
     * These statistics columns are filled only through setExpencesStatistics. They keep Java
     * defaults (null or 0) when the JSON has no expenses_statistics object.
     */
    @DatabaseField
    public String sinceDate;
    @DatabaseField
    public String tillDate;
    @DatabaseField
    public float expencesPerDay;
    @DatabaseField
    public float expencesPerMileage;
    @DatabaseField
    public String currency;
    @DatabaseField
    public int period;
    @DatabaseField
    public int sumMileage;
    @DatabaseField
    public float sumExpence;

	/**
	 * ORMLite uses this no-argument constructor to create instances when it reads rows.
	 */
	Car()
    {
	}

    /**
     * la and mileage are output parameters. mileage must not be null because jsonToMileage writes
     * to it, while a null la just skips the activities. versionObject is dereferenced to look up
     * the model, so the JSON must contain a version object.
     */
    public Car(JSONObject o, int id, User u, List<ServiceActivity> la, Mileage mileage)
    {
        JSONObject versionObject = o.optJSONObject("version");
        final Version v = new Version(versionObject);
        Car.jsonToMileage(o.optJSONObject("mileage"), mileage);
        v.setTransmission(new Transmission(o.optJSONObject("transmission")));
        v.setEngine(new Engine(o.optJSONObject("engine")));

        JSONObject maintenanceObj = o.optJSONObject("next_maintenance");
        // The Maintenance constructor receives the next_maintenance object even when it is null.
        Maintenance maintenance = new Maintenance(maintenanceObj);
        if(maintenanceObj!=null) {
            Car.jsonToServiceActivities(maintenanceObj.optJSONArray("activities"), la);
        }
        else {
            // With a null array nothing is added, so la stays as the caller passed it.
            Car.jsonToServiceActivities(null, la);
        }
        Rims rims = new Rims(o.optJSONObject("rims"));
        Tyres tyres = new Tyres(o.optJSONObject("tyres"));
        // body stays null when there is no body object. When the body object has no description
        // key, the no_data string resource is used instead.
        String body = null;
        JSONObject jBody = o.optJSONObject("body");
        if(jBody != null)
            body = jBody.optString("description",
                SyroniaManager.getInstance().getContext().getString(R.string.no_data));

        JSONObject oExpencesStats = o.optJSONObject("expenses_statistics");
        Make make = null;
        // make stays null unless the version has a model and that model has a make.
        JSONObject model = versionObject.optJSONObject("model");
        if(model!=null)
        {
            JSONObject m = model.optJSONObject("make");
            if(m!=null)
                make = new Make(m.optInt("id"), m.optString("name"));
        }
        // The car's name is the version's name. optString turns a missing vin,
        // registration_number, date_of_production or mileage_unit into an empty string.
        init(id, v.getName(), u, v, o.optString("vin"), o.optString("registration_number"),
                o.optString("date_of_production"), o.optString("mileage_unit"), maintenance, rims, tyres, body, make);
        // Missing numbers inside the stats object become 0 for ints and NaN for doubles. The
        // argument order puts till first and since fifth.
        if(oExpencesStats!=null)
            setExpencesStatistics(oExpencesStats.optString("till"), oExpencesStats.optInt("sum_mileage"),
                    (float)oExpencesStats.optDouble("expenses_per_mileage_unit"), oExpencesStats.optString("currency"),
                    oExpencesStats.optString("since"), (float)oExpencesStats.optDouble("expenses_per_day"),
                    oExpencesStats.optInt("period"), (float)oExpencesStats.optDouble("sum_expense"));
    }

    /**
     * Used by the JSON constructor and makes the same assignments as the public field constructor.
     * v must not be null, because the image URL is taken from it.
     */
    private void init(int id, String name, User u, Version v, String vin, String reg, String prod, String mlu, Maintenance m, Rims r, Tyres t, String body, Make make)
    {
        mName = name;
        mUser = u;
        mVersion = v;
        mVin = vin;
        mRegistrationNumber = reg;
        mMileageUnit = mlu;
        mUpcomingMaintanance = m;
        mRims = r;
        mTyres = t;
        mImgUrl = mVersion.getImageUrl();
        _id = id;
        mBodyDetails = body;
        this.make = make;

        // A date_of_production missing from the JSON arrives as an empty string, so parse throws
        // ParseException and the production date becomes the moment of construction. prod must not
        // be null, since only ParseException is caught.
        SimpleDateFormat sdt = new SimpleDateFormat(DATE_TEMPLATE);
        try
        {
            mProductionDate = sdt.parse(prod);
        } catch (ParseException e)
        {
            mProductionDate = Calendar.getInstance().getTime();
            e.printStackTrace();
        }
    }

    /**
     * Builds a car from parts that already exist, with the same assignments and the same date
     * fallback as init.
     */
    public Car(int id, String name, User u, Version v, String vin, String reg, String prod, String mlu, Maintenance m, Rims r, Tyres t,String body, Make make)
    {
        mName = name;
        mUser = u;
        mVersion = v;
        mVin = vin;
        mRegistrationNumber = reg;
        mMileageUnit = mlu;
        mUpcomingMaintanance = m;
        mRims = r;
        mTyres = t;
        mImgUrl = mVersion.getImageUrl();
        _id = id;
        mBodyDetails = body;
        this.make = make;

		SimpleDateFormat sdt = new SimpleDateFormat(DATE_TEMPLATE);
		try
		{
			mProductionDate = sdt.parse(prod);
		} catch (ParseException e)
		{
			mProductionDate = Calendar.getInstance().getTime();
			e.printStackTrace();
		}
	}

	public String getName()
	{
		return mName;
	}

	/**
	 * Calls mVersion.toString() directly, while a null maintenance, rims or tyres prints as null
	 * through append.
	 */
	public String toString()
	{
		StringBuilder sb = new StringBuilder();
		sb.append("id: ").append(_id).append(" ");
		sb.append("Car Name: ").append(mName).append(" ");
		sb.append("Version id:\n").append(mVersion.toString()).append(" ");
		sb.append("vin: ").append(mVin).append(" ");
		sb.append("registration number: ").append(mRegistrationNumber).append(" ");
		sb.append("mileage unit: ").append(mMileageUnit).append(" ");
		sb.append("upcoming maintenance: \n").append(mUpcomingMaintanance).append(" ");
		sb.append("rims:\n").append(mRims).append(" ");
		sb.append("tyres:\n").append(mTyres);
		return sb.toString();
	}

	public Version getVersion()
	{
		return mVersion;
	}

    public Date getProductionDate()
    {
        return mProductionDate;
    }

	public String getImageUrl()
	{
		return mImgUrl;
	}

	public Maintenance getMaintenance()
	{
		return mUpcomingMaintanance;
	}

	public Collection<Mileage> getMileage()
	{
		return mMileages;
	}

	public int getId() {
		return _id;
	}

	public String getMileageUnit() 
	{
		return mMileageUnit;
	}

	public String getEngineVolume() 
	{
		// Reaches through the package-private engine field and renders the volume as a decimal
		// string; an Engine built from a null JSON object gives "0".
		return Integer.toString(mVersion.mEngine.mVolume);
	}

	public String getTransmissionType() 
	{
		return mVersion.mTransmission.mType;
	}

	public int getTransmissionGears() 
	{
		return mVersion.mTransmission.mGears;
	}

	public String getRegistrationNumber() 
	{
		return mRegistrationNumber;
	}

	public Tyres getTyres() 
	{
		return mTyres;
	}

	public Rims getRims() 
	{
		return mRims;
	}

	public String getVin() 
	{
		return mVin;
	}

	public String getStringDate()
	{
		// A new formatter per call means no SimpleDateFormat, which is not thread-safe, is shared.
		// The pattern is the one used for parsing.
		SimpleDateFormat sdt = new SimpleDateFormat(DATE_TEMPLATE);
		return sdt.format(mProductionDate);
	}

	public String  getDetails() 
	{
		return mBodyDetails;
	}

	public String getMakeName() 
	{
		// Null when the version JSON had no model or the model had no make.
		return make == null ? null : make.name;
	}
	
	public Make getMake() 
	{
		return make;
	}

    /**
     * Public, so statistics can also be set after construction. The parameter order differs from
     * the field order.
     */
    public void setExpencesStatistics(String till, int sum_mileage, float expenses_per_mileage_unit, String currency, String since, float expenses_per_day, int period, float sum_expense)
    {
        tillDate = till;
        sumMileage = sum_mileage;
        expencesPerMileage = expenses_per_mileage_unit;
        this.currency = currency;
        sinceDate = since;
        expencesPerDay = expenses_per_day;
        this.period = period;
        sumExpence = sum_expense;
    }

    /**
     * Appends one ServiceActivity for each JSON object, in array order. A null array or list adds
     * nothing, and entries that are not objects are skipped. Missing keys give an empty title and
     * zero numbers.
     */
    private static void jsonToServiceActivities(JSONArray array, List<ServiceActivity> la)
    {
        if(array == null || la == null) return;
        JSONObject o = null;
        for(int i = 0; i < array.length(); i++)
        {
            o = array.optJSONObject(i);
            if(o != null) la.add(new ServiceActivity(o.optString("title"),
                    o.optInt("mileage"), o.optInt("period"), o.optInt("complexity")));
        }
    }

    /**
     * Overwrites the value and date of m, which must not be null. Without a mileage object it
     * stores 0 and an empty date string.
     */
    private static void jsonToMileage(JSONObject o, Mileage m)
    {
        if(o==null)
        {
            m.setMileage(0);
            m.setDate("");
        }
        else
        {
            m.setMileage(o.optInt("value"));
            m.setDate(o.optString("date"));
        }
    }
}
