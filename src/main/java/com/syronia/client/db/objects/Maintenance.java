/*
 * Maintenance record stored in the "maintenance" table: a mileage value, a date, and the
 * ServiceActivity rows that point back to it. The JSON constructor reads a nested "mileage"
 * object. Both public constructors pass through init, which parses the date.
 */
package com.syronia.client.db.objects;

import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONObject;

@DatabaseTable(tableName = "maintenance")
public class Maintenance {
    @DatabaseField(generatedId = true)
    int id;

    @DatabaseField
    int mMileageValue;

    @DatabaseField
    Date mDate;

    /**
     * ORMLite fills this from ServiceActivity rows whose maintenance column holds this id. The
     * constructors here never set it, so it stays null on objects built with them.
     */
    @ForeignCollectionField
    ForeignCollection<ServiceActivity> mActivities;

    /**
     * No-argument constructor that ORMLite uses when it builds objects from rows.
     */
    Maintenance() {
    }

    public Maintenance(JSONObject json) {
        // A null object or a missing "mileage" key gives mileage 0 and a fixed default date.
        if (json == null) {
            init(0, "2011-11-22");
        } else {
            JSONObject mileage = json.optJSONObject("mileage");
            if (mileage == null) {
                init(0, "2011-11-22");
            } else {
                init(mileage.optInt("value"), mileage.optString("date"));
            }
        }
    }

    private void init(int mv, String date) {
        mMileageValue = mv;

        SimpleDateFormat sdt = new SimpleDateFormat("yyyy-MM-dd");
        // A date that does not match yyyy-MM-dd falls back to the current time, and so does a
        // missing "date" key.
        try {
            mDate = sdt.parse(date);
        } catch (ParseException e) {
            mDate = Calendar.getInstance().getTime();
        }
    }

    public Maintenance(int mv, String date) {
        init(mv, date);
    }

    public ForeignCollection<ServiceActivity> getActivities() {
        return mActivities;
    }

    public int getMileageValue() {
        return mMileageValue;
    }

    public Date getDate() {
        return mDate;
    }
}
