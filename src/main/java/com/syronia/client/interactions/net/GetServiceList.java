/*
 * Downloads the service guide for the city of the first stored user and writes it into the local
 * database instead of returning it, so the result carries only an error message. run reads the
 * city object and the services array. parseJsonString turns each service into a Service and
 * appends its reviews and their sources to the lists passed in. run then stores the city,
 * services, reviews and sources, in that order, with createOrUpdate.
 */
package com.syronia.client.interactions.net;

import com.syronia.client.SyroniaManager;
import com.syronia.client.IGuideLoadingResult;
import com.syronia.client.ILoadingInteraction;
import com.syronia.client.db.SyroniaDatabaseHelper;
import com.syronia.client.db.objects.City;
import com.syronia.client.db.objects.Review;
import com.syronia.client.db.objects.Service;
import com.syronia.client.db.objects.Source;
import com.syronia.client.db.objects.User;
import com.syronia.client.exceptions.SyroniaException;
import com.syronia.client.exceptions.SyroniaSessionExpiredException;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetServiceList extends BaseNetInteraction implements ILoadingInteraction {

    @Override
    public IGuideLoadingResult run(SyroniaManager mgr)
            throws SyroniaSessionExpiredException {
        String jString = null;
        List<Service> services = null;
        City city = null;
        List<Review> reviewsList = new ArrayList<Review>();
        List<Source> sourceList = new ArrayList<Source>();

        SyroniaDatabaseHelper dbHelper = mgr.getHelper();
        // Uses the city of the first stored user. With no stored user there is no city, so nothing
        // is loaded.
        List<User> users = dbHelper.getRunTimeUserDao().queryForAll();
        if (users.isEmpty())
            return new GetGuideResult(null);
        // This internal id is what the API is asked for; the city id stored with each service
        // comes from the response's city object instead.
        int internalCityId = users.get(0).getCityId();


        String error = null;

        try {
            jString = mgr.getAPI().getServiceList(internalCityId,
                    getSessionId());
            JSONObject o = new JSONObject(jString);
            if (o.has("city")) {
                JSONObject jCity = o.optJSONObject("city");
                // Missing fields become 0, NaN or an empty string through the opt getters.
                city = new City(jCity.optInt("id"), jCity.optString("name"), jCity.optDouble("latitude"), jCity.optDouble("longitude"), jCity.optInt("map_zoom"));
            }
            if (o.has("services")) {
                JSONArray a = o.optJSONArray("services");
                if (a == null) {
                    // A services key whose value is not an array ends run with null instead of a
                    // GetGuideResult.
                    return null;
                } else {

                    services = new ArrayList<Service>();
                    // Services are tagged with city 1 when the response has no city object.
                    int cityId = 1;

                    if (city != null) {
                        cityId = city.id;
                    }

                    for (int i = 0; i < a.length(); i++) {
                        // The shared lists are passed in, so after the loop they hold the reviews
                        // and sources of every service.
                        services.add(parseJsonString(a.optJSONObject(i), reviewsList, sourceList, cityId));
                    }
                }
            }
            // Nothing is stored when no service was parsed, not even the city.
            if ((services != null) && (services.size() != 0)) {

                if (city != null) {
                    dbHelper.getRunTimeCityDao().createOrUpdate(city);
                }
                for (Service s : services) {
                    dbHelper.getRunTimeServiceDao().createOrUpdate(s);
                }
                if (reviewsList != null) {
                    for (Review r : reviewsList) {
                        dbHelper.getRunTimeReviewDao().createOrUpdate(r);
                    }
                }
                if (sourceList != null) {
                    for (Source s : sourceList) {
                        dbHelper.getRunTimeSourceDao().createOrUpdate(s);
                    }
                }
            }
        } catch (NumberFormatException e) {
            e.printStackTrace();
            error = e.getLocalizedMessage();
        } catch (SyroniaException e) {
            e.printStackTrace();
            error = e.getLocalizedMessage();
        } catch (JSONException e) {
            e.printStackTrace();
            error = e.getMessage();
        }

        return new GetGuideResult(error);

    }


    /**
     * Builds one Service from its JSON object and appends its reviews to reviewsList and their
     * sources to sourceList. Array fields stay null, not empty, when their key is absent. Photos
     * fill originals and thumbs at the same index, and the services array fills three parallel
     * arrays of id, category id and title.
     */
    public static Service parseJsonString(JSONObject s, List<Review> reviewsList, List<Source> sourceList, int cityId) {
        int j;
        JSONObject tempObject;
        JSONArray reviews = s.optJSONArray("reviews");
        JSONArray jArray = s.optJSONArray("makes");
        String makes[] = null;
        String phones[] = null;
        String thumbs[] = null;
        String originals[] = null;
        if (jArray != null) {
            makes = new String[jArray.length()];
            for (j = 0; j < jArray.length(); j++) {
                makes[j] = jArray.optString(j);
            }
        }
        jArray = s.optJSONArray("phones");
        if (jArray != null) {
            phones = new String[jArray.length()];
            for (j = 0; j < jArray.length(); j++) {
                // Each phone entry is an object, and only its number is kept.
                phones[j] = jArray.optJSONObject(j).optString("number");
            }
        }
        jArray = s.optJSONArray("photos");
        if (jArray != null) {
            originals = new String[jArray.length()];
            thumbs = new String[jArray.length()];
            for (j = 0; j < jArray.length(); j++) {
                tempObject = jArray.optJSONObject(j);
                originals[j] = tempObject.optString("original");
                thumbs[j] = tempObject.optString("thumbnail");
            }
        }
        jArray = s.optJSONArray("services");
        int availableServicesIds[] = null;
        int availableServicesCateforiesIds[] = null;
        String availableServicesNames[] = null;

        boolean hasSpecs = true;
        // An empty services array leaves the three arrays null and hasSpecs true.
        if ((jArray != null) && (jArray.length() != 0)) {
            availableServicesIds = new int[jArray.length()];
            availableServicesCateforiesIds = new int[jArray.length()];
            availableServicesNames = new String[jArray.length()];

            for (j = 0; j < jArray.length(); j++) {
                availableServicesNames[j] = jArray.optJSONObject(j).optString("title");
                availableServicesIds[j] = jArray.optJSONObject(j).optInt("id");
                if ((availableServicesIds[j] == 1) || (availableServicesIds[j] == 2)) {
                    hasSpecs = false;
                }
                availableServicesCateforiesIds[j] = jArray.optJSONObject(j).optInt("category_id");
            }
        }

        JSONObject booking = s.optJSONObject("timebooking");
        boolean isBookingEnabled = false;
        if (booking != null) {
            isBookingEnabled = booking.optBoolean("enabled");
        }

        boolean hasSpecificMakes = (makes != null && makes.length > 0);
        JSONObject reserve = s.optJSONObject("online_reservation");
        String wUrl = null;
        // The widget URL is kept only when online reservation is enabled; otherwise it stays null.
        if ((reserve != null) && (reserve.optBoolean("enabled"))) {
            wUrl = reserve.optString("widget_url");
        }
        Service service = new Service(
                s.optInt("id"),
                s.optString("name"),
                s.optString("city"),
                s.optString("street_address"),
                s.optDouble("latitude"),
                s.optDouble("longitude"),
                null,
                null,
                s.optString("strf_start_time"),
                s.optString("strf_end_time"),
                s.optString("description"),
                makes,
                phones,
                originals,
                thumbs,
                availableServicesIds,
                availableServicesCateforiesIds,
                availableServicesNames,
                isBookingEnabled, cityId,
                s.optDouble("average_rating"),
                s.optString("logo"), wUrl
        );
        // Example: makes ["A"] gives hasSpecificMakes true and hasSpecificServices false. No makes
        // with service ids 5 and 7 gives hasSpecificServices true. Ids 2 and 5 give false, because
        // id 2 cleared hasSpecs.
        service.hasSpecificServices = hasSpecs && !hasSpecificMakes;
        service.hasSpecificMakes = hasSpecificMakes;

        if (reviews != null && reviews.length() > 0) {
            if (reviewsList == null) {
                reviewsList = new ArrayList<Review>();
            }
            for (j = 0; j < reviews.length(); j++) {
                JSONObject r = reviews.optJSONObject(j);
                JSONObject sou = r.optJSONObject("source");
                Source source = null;
                // The same Source object goes on the review and into sourceList, so a source
                // repeated across reviews is added once per review.
                if (sou != null) {
                    if (sourceList == null) {
                        sourceList = new ArrayList<Source>();
                    }
                    source = new Source(sou.optString("url"), sou.optString("title"));
                    sourceList.add(source);
                }
                Review rev = new Review(r.optDouble("rating"), r.optString("added"), r.optString("text"), source, null);
                // Links the review to the Service built above, whose id comes from the JSON.
                rev.setService(service);
                reviewsList.add(rev);
            }
        }
        return service;
    }


}
