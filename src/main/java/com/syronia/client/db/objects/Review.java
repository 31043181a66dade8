/*
 * Review of a service: a rating, the date as text, the body text, and links to its Source,
 * Reviewer and Service, each loaded together with the review.
 */
package com.syronia.client.db.objects;

import com.j256.ormlite.field.DatabaseField;

public class Review {
    public static final String SERVICE = "SERVICE";

    @DatabaseField
    public double rating;

    @DatabaseField
    public String dateAdded;

    /**
     * The review text is the primary key, so two reviews with identical text map to one row.
     */
    @DatabaseField(id = true)
    public String text;

    @DatabaseField(foreign = true, foreignAutoRefresh = true)
    public Source source;

    @DatabaseField(foreign = true, foreignAutoRefresh = true)
    public Reviewer reviewer;

    /**
     * Service.reviews is built from this column. The public constructor leaves it null until
     * setService is called.
     */
    @DatabaseField(columnName = SERVICE, foreign = true, foreignAutoRefresh = true)
    private Service service;

    Review() {
    }

    public Review(double rating, String dateAdded, String text, Source source, Reviewer reviewer) {
        this.rating = rating;
        this.dateAdded = dateAdded;
        this.text = text;
        this.source = source;
        this.reviewer = reviewer;
    }

    public Service getService() {
        return service;
    }

    public void setService(Service service) {
        this.service = service;
    }
}
