/*
 * One odometer reading for a car, stored in "mileages" under a string key built from the car id
 * and the reading. Attach the car with setCar before saving, because that call builds the primary
 * key, which cannot be null.
 */
package com.syronia.client.db.objects;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

@DatabaseTable(tableName = "mileages")
public class Mileage {

    public static final String MILEAGE_ID = "MILEAGE_ID";
    public static final String CAR = "car";
    public static final String MILEAGE_DATE = "MILEAGE_DATE";

    @DatabaseField(id = true, canBeNull = false, columnName = MILEAGE_ID)
    String id;

    @DatabaseField
    int mValue;

    @DatabaseField(columnName = MILEAGE_DATE)
    Date mDate;

    @DatabaseField(columnName = CAR, foreign = true, foreignAutoRefresh = true)
    Car mCar;

    Mileage() {
    }

    public Mileage(int value, String date) {
        mValue = value;
        SimpleDateFormat sdt = new SimpleDateFormat("yyyy-MM-dd");
        try {
            mDate = sdt.parse(date);
        } catch (ParseException e) {
            mDate = Calendar.getInstance().getTime();
            e.printStackTrace();
        }
    }

    /**
     * Example: car id 7 and mValue 120000 give the id "7-120000". Two readings of the same car
     * with the same value get the same key, so they map to one row.
     */
    public void setCar(Car car) {
        mCar = car;
        // The id is built as "<carId>-<mileage>"
        StringBuilder sb = new StringBuilder();
        sb.append(mCar.getId()).append("-").append(mValue);
        id = sb.toString();
    }

    public int getMileage() {
        return mValue;
    }

    public Date getDate() {
        return mDate;
    }

    /**
     * Does not rebuild id, so the key keeps whatever value was current when setCar last ran.
     */
    public void setMileage(int value) {
        mValue = value;
    }

    /**
     * Text that cannot be parsed sets the current time.
     */
    public void setDate(String date) {
        SimpleDateFormat sdt = new SimpleDateFormat("yyyy-MM-dd");
        try {
            mDate = sdt.parse(date);
        } catch (ParseException e) {
            mDate = Calendar.getInstance().getTime();
        }
    }
}
