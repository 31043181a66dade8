/*
 * Wheel rim data for a car, built from a JSON object or from explicit strings. Tuning rim options
 * are held as TuningRims rows that point back to this row. Both constructors store their values
 * through init.
 */
package com.syronia.client.db.objects;

import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;

import org.json.JSONArray;
import org.json.JSONObject;

public class Rims {
    @DatabaseField(generatedId = true)
    int id;

    @DatabaseField
    String mRecommended;

    @DatabaseField
    String mBolt;

    @DatabaseField
    String mHoles;

    @DatabaseField
    String mPcd;

    @DatabaseField
    String mDiameter;

    /**
     * ORMLite fills this from TuningRims rows whose mRims column holds this id. The constructors
     * leave it null.
     */
    @ForeignCollectionField
    ForeignCollection<TuningRims> mTuningRims;

    Rims() {
    }

    public Rims(JSONObject json) {
        // Only a null object gives "None" for every field. A non-null object with missing keys
        // gives empty strings instead.
        if (json == null) {
            init("None", "None", "None", "None", "None");
        } else {
            // Entries are joined with no separator, so ["6.5Jx16", "7Jx17"] becomes
            // "6.5Jx167Jx17". Entries with no value become "None". A missing array leaves the
            // result empty.
            StringBuilder recommended = new StringBuilder();
            JSONArray recommendedArray = json.optJSONArray("recommended");
            if (recommendedArray != null) {
                for (int i = 0; i < recommendedArray.length(); i++) {
                    recommended.append(recommendedArray.optString(i, "None"));
                }
            }

            init(recommended.toString(),
                    json.optString("bolt"),
                    json.optString("holes"),
                    json.optString("pcd"),
                    json.optString("diameter"));
        }
    }

    private void init(String recommended, String bolt, String holes, String pcd, String diameter) {
        mRecommended = recommended;
        mBolt = bolt;
        mHoles = holes;
        mPcd = pcd;
        mDiameter = diameter;
    }

    public Rims(String recommended, String bolt, String holes, String pcd, String diameter) {
        init(recommended, bolt, holes, pcd, diameter);
    }
}
