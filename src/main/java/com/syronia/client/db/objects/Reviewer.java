/*
 * Reviewer row keyed by an id that the caller supplies, plus a display name.
 */
package com.syronia.client.db.objects;

import com.j256.ormlite.field.DatabaseField;

public class Reviewer {
    @DatabaseField(id = true)
    public int id;

    @DatabaseField
    public String name;

    Reviewer() {
    }

    public Reviewer(int id, String name) {
        this.id = id;
        this.name = name;
    }
}
