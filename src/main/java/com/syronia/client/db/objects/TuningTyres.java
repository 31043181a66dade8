/*
 * One tuning tyre option, keyed by its own text and linked to its Tyres, so it appears in that
 * object's mTuningTyres collection.
 */
package com.syronia.client.db.objects;

import com.j256.ormlite.field.DatabaseField;

public class TuningTyres {
    /**
     * The text is the primary key, so the same text under two Tyres maps to one row. The
     * constructor leaves mTyres null.
     */
    @DatabaseField(id = true)
    String mTuningTyres;

    @DatabaseField(foreign = true, foreignAutoRefresh = true)
    Tyres mTyres;

    TuningTyres() {
    }

    public TuningTyres(String tuningTyres) {
        mTuningTyres = tuningTyres;
    }

    public String getTuningTyres() {
        return mTuningTyres;
    }
}
