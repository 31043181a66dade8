/*
 * One tuning rim option, keyed by its own text and linked to its Rims, so it appears in
 * Rims.mTuningRims.
 */
package com.syronia.client.db.objects;

import com.j256.ormlite.field.DatabaseField;

public class TuningRims {
    /**
     * The text is the primary key, so the same text under two Rims maps to one row. The
     * constructor leaves mRims null.
     */
    @DatabaseField(id = true)
    String mTuningRims;

    @DatabaseField(foreign = true, foreignAutoRefresh = true)
    Rims mRims;

    TuningRims() {
    }

    public TuningRims(String tuningRims) {
        mTuningRims = tuningRims;
    }

    public String getTuningRims() {
        return mTuningRims;
    }
}
