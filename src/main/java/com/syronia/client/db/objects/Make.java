/*
 * Car make row keyed by an id the caller supplies. Each name must be unique, is required, and is
 * at most 30 characters wide.
 */
package com.syronia.client.db.objects;

import com.j256.ormlite.field.DatabaseField;

public class Make {
    @DatabaseField(id = true, unique = true)
    int id;

    @DatabaseField(unique = true, canBeNull = false, width = 30)
    String name;

    Make() {
    }

    public Make(int id, String name) {
        this.id = id;
        this.name = name;
    }
}
