/*
 * Gearbox data (name, code, one-character type, gear count, description) built from a JSON object
 * or from explicit values. Both constructors go through init.
 */
package com.syronia.client.db.objects;

import com.j256.ormlite.field.DatabaseField;

import org.json.JSONObject;

public class Transmission {
    @DatabaseField(generatedId = true)
    int id;

    @DatabaseField(width = 30)
    String mName;

    @DatabaseField(width = 30)
    String mCode;

    /**
     * A width of 1 allows a single character.
     */
    @DatabaseField(width = 1)
    String mType;

    @DatabaseField
    int mGears;

    @DatabaseField
    String mDescription;

    Transmission() {
    }

    public Transmission(String name, String code, String type, int gears, String desc) {
        init(name, code, type, gears, desc);
    }

    @Override
    public String toString() {
        // The description is left out. Example: an unsaved object named "Six" with code "S6", type
        // "M" and 6 gears gives "id = 0 name: Six code: S6 type: M gears: 6 ", ending in a space.
        StringBuilder sb = new StringBuilder();
        sb.append("id = ").append(id).append(" ");
        sb.append("name: ").append(mName).append(" ");
        sb.append("code: ").append(mCode).append(" ");
        sb.append("type: ").append(mType).append(" ");
        sb.append("gears: ").append(mGears).append(" ");
        return sb.toString();
    }

    public String getDescription() {
        return mDescription;
    }

    public Transmission(JSONObject json) {
        // A null object gives "None" for the text fields, 0 gears and an empty description. A
        // non-null object with missing keys gives empty strings and 0.
        if (json == null) {
            init("None", "None", "None", 0, "");
        } else {
            init(json.optString("name"),
                    json.optString("code"),
                    json.optString("type"),
                    json.optInt("gears"),
                    json.optString("description"));
        }
    }

    private void init(String name, String code, String type, int gears, String desc) {
        mName = name;
        mCode = code;
        mType = type;
        mGears = gears;
        mDescription = desc;
    }
}
