/*
 * Recommended tyre sizes for a car, joined into one string, plus tuning tyre options held as
 * TuningTyres rows that point back to this row.
 */
package com.syronia.client.db.objects;

import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;

import java.util.Collection;

import org.json.JSONArray;
import org.json.JSONObject;

public class Tyres {
    @DatabaseField(generatedId = true)
    int id;

    @DatabaseField
    String mRecommended;

    /**
     * ORMLite fills this for rows read through a DAO. The constructors leave it null, and
     * getTuningTyres returns it unchanged.
     */
    @ForeignCollectionField
    ForeignCollection<TuningTyres> mTuningTyres;

    Tyres() {
    }

    public Tyres(JSONObject json) {
        // A null object or a missing "recommended" array gives "None", but an empty array gives an
        // empty string. Entries are joined without separators, and entries with no value become
        // "None".
        if (json == null) {
            init("None");
        } else {
            StringBuilder recommended = new StringBuilder();
            JSONArray recommendedArray = json.optJSONArray("recommended");
            if (recommendedArray != null) {
                for (int i = 0; i < recommendedArray.length(); i++) {
                    recommended.append(recommendedArray.optString(i, "None"));
                }
            } else {
                recommended.append("None");
            }
            init(recommended.toString());
        }
    }

    private void init(String recommended) {
        mRecommended = recommended;
    }

    /**
     * Stores the value directly, which has the same effect as calling init with it.
     */
    public Tyres(String recommended) {
        mRecommended = recommended;
    }

    public Collection<TuningTyres> getTuningTyres() {
        return mTuningTyres;
    }
}
