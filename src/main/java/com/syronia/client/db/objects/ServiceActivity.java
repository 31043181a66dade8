/*
 * One scheduled maintenance task (title, mileage, period, complexity) stored in "activities" and
 * tied to a Maintenance row, which lists its tasks through its own collection. The link is set
 * with setMaintenance after construction.
 */
package com.syronia.client.db.objects;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "activities")
public class ServiceActivity {
    public static final String MILEAGE = "MILEAGE";
    public static final String MAINTENANCE = "maintenance";

    /**
     * The database assigns this on insert, so it reads 0 until the object is saved.
     */
    @DatabaseField(generatedId = true)
    int id;

    @DatabaseField
    String mTitle;

    @DatabaseField(columnName = MILEAGE)
    int mMileage;

    @DatabaseField
    int mPeriod;

    @DatabaseField
    int mComplexity;

    /**
     * Maintenance.mActivities is built from this column, and reading an activity also loads its
     * Maintenance.
     */
    @DatabaseField(columnName = MAINTENANCE, foreign = true, foreignAutoRefresh = true)
    Maintenance mMaintenance;

    ServiceActivity() {
    }

    public ServiceActivity(String title, int mileage, int period, int complexity) {
        mTitle = title;
        mMileage = mileage;
        mPeriod = period;
        mComplexity = complexity;
    }

    public void setMaintenance(Maintenance maintenance) {
        mMaintenance = maintenance;
    }

    @Override
    public String toString() {
        // Example: a saved row with id 3 titled "Oil" starts "id: 3 Title: Oil", followed by
        // Mileage, Period and Complexity, each on its own line.
        StringBuilder sb = new StringBuilder();
        sb.append("id: ").append(id).append(" ");
        sb.append("Title: ").append(mTitle).append("\n");
        sb.append("Mileage: ").append(mMileage).append("\n");
        sb.append("Period: ").append(mPeriod).append("\n");
        sb.append("Complexity: ").append(mComplexity);
        return sb.toString();
    }

    public String getTitle() {
        return mTitle;
    }

    public int getMileage() {
        return mMileage;
    }

    public int getPeriod() {
        return mPeriod;
    }
}
