/*
 * Car service center row holding an address, coordinates, opening times, makes, phones, photos,
 * offered services and a rating, plus the Review rows that point to it. Array fields are stored as
 * serialized values, and the String constants name the columns that have explicit names. The long
 * constructor copies its arguments one to one. getLatitude and getLongitude turn the stored
 * degrees into integer microdegrees.
 */
package com.syronia.client.db.objects;

import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;

import java.util.Date;

public class Service {
    public static final String NAME = "NAME";
    public static final String RATING = "RATING";
    public static final String CITY_ID = "city_id";
    public static final String MAKE = "make";
    public static final String HAS_SPECIFIC_MAKES = "HAS_SPECIFIC_MAKES";
    public static final String HAS_SPECIFIC_SERVICES = "HAS_SPECIFIC_SERVICES";

    /**
     * ORMLite fills this from Review rows whose SERVICE column holds this id. The constructor does
     * not set it.
     */
    @ForeignCollectionField
    public ForeignCollection<Review> reviews;

    /**
     * The caller supplies the id; the database does not generate it.
     */
    @DatabaseField(id = true, unique = true)
    public int id;

    @DatabaseField(columnName = NAME)
    public String name;

    @DatabaseField
    public String city;

    @DatabaseField
    public String streetAddress;

    @DatabaseField
    public double latitude;

    @DatabaseField
    public double longitude;

    /**
     * Opening times are kept both as Date values and as preformatted text. The constructor sets
     * each form separately, and nothing here keeps the two in step.
     */
    @DatabaseField
    public Date startTime;

    @DatabaseField
    public Date endTime;

    @DatabaseField
    public String strStartTime;

    @DatabaseField
    public String strEndTime;

    @DatabaseField
    public String description;

    /**
     * A SERIALIZABLE column stores the whole array as one serialized value, so a database query
     * cannot match single elements inside it.
     */
    @DatabaseField(columnName = MAKE, dataType = DataType.SERIALIZABLE)
    public String[] makes;

    @DatabaseField(dataType = DataType.SERIALIZABLE)
    public String[] phones;

    @DatabaseField(dataType = DataType.SERIALIZABLE)
    public String[] originalPhotos;

    @DatabaseField(dataType = DataType.SERIALIZABLE)
    public String[] thumbnailPhotos;

    @DatabaseField(dataType = DataType.SERIALIZABLE)
    public int[] availableServiceIds;

    @DatabaseField(dataType = DataType.SERIALIZABLE)
    public int[] availableServiceTypesCateforyIds;

    @DatabaseField(dataType = DataType.SERIALIZABLE)
    public String[] availableServiceTypeNames;

    @DatabaseField
    public boolean enabled;

    @DatabaseField(columnName = CITY_ID)
    public int cityId;

    @DatabaseField
    public String logoUrl;

    @DatabaseField
    public String widgetUrl;

    @DatabaseField(columnName = RATING)
    public double rating;

    /**
     * The constructor sets neither flag, so objects built with it keep false until the field is
     * assigned.
     */
    @DatabaseField(columnName = HAS_SPECIFIC_MAKES)
    public boolean hasSpecificMakes;

    @DatabaseField(columnName = HAS_SPECIFIC_SERVICES)
    public boolean hasSpecificServices;

    Service() {
    }

    public Service(int id, String name, String city, String street_address, double latitude,
            double longitude, Date start_time, Date end_time, String strf_start_time,
            String strf_end_time, String description, String[] makes, String[] phones,
            String[] originalPhotos, String[] thumbnailPhotos, int[] serviceIds,
            int[] servicesCatIds, String[] servicesNames, boolean enabled, int cityID,
            double rating, String logo, String widget) {
        this.id = id;
        this.name = name;
        this.city = city;
        streetAddress = street_address;
        this.latitude = latitude;
        this.longitude = longitude;
        startTime = start_time;
        endTime = end_time;
        strStartTime = strf_start_time;
        strEndTime = strf_end_time;
        this.description = description;
        this.makes = makes;
        this.phones = phones;
        this.originalPhotos = originalPhotos;
        this.thumbnailPhotos = thumbnailPhotos;
        availableServiceIds = serviceIds;
        availableServiceTypesCateforyIds = servicesCatIds;
        availableServiceTypeNames = servicesNames;
        this.enabled = enabled;
        cityId = cityID;
        this.rating = rating;
        logoUrl = logo;
        widgetUrl = widget;
    }

    /** Latitude in microdegrees. */
    public int getLatitude() {
        // Multiplies by one million and truncates toward zero: 12.5 gives 12500000 and -0.0000015
        // gives -1. Any valid latitude, up to 90 degrees either way, fits in an int.
        return ((int) (latitude * 1E6));
    }

    /** Longitude in microdegrees. */
    public int getLongitude() {
        // Same conversion as getLatitude: 180 degrees gives 180000000, well inside the int range.
        return ((int) (longitude * 1E6));
    }
}
