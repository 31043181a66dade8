/*
 * Source of reviews keyed by its url, so each url maps to one row, plus a title.
 */
package com.syronia.client.db.objects;

import com.j256.ormlite.field.DatabaseField;

public class Source {
    @DatabaseField(id = true)
    public String url;

    @DatabaseField
    public String title;

    Source() {
    }

    public Source(String url, String title) {
        this.url = url;
        this.title = title;
    }
}
