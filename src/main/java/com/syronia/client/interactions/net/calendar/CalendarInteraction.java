/*
 * Base for interactions that call the Google Calendar API. The constructor builds one Calendar
 * client per instance from an Android-compatible HTTP transport, a Gson JSON factory, the caller's
 * request initializer and a key initializer that carries KEY. Subclasses reach the client through
 * getClient. Each instance creates its own transport, so no two interactions share one.
 */
package com.syronia.client.interactions.net.calendar;

import com.syronia.client.SyroniaManager;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.services.GoogleKeyInitializer;
import com.google.api.client.http.HttpRequestInitializer;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.calendar.Calendar;

public abstract class CalendarInteraction {
    private static final String KEY = "YOUR_API_KEY";
    private final HttpTransport transport;
    private final JsonFactory jsonFactory;
    private Calendar client;

    public CalendarInteraction(HttpRequestInitializer auth) {
        transport = AndroidHttp.newCompatibleTransport();
        jsonFactory = new GsonFactory();
        // The application name is read from the SyroniaManager singleton at construction, so
        // the manager must exist first.
        client = new Calendar.Builder(
                transport, jsonFactory, auth)
                .setApplicationName(SyroniaManager.getInstance().getVersionName())
                .setGoogleClientRequestInitializer(new GoogleKeyInitializer(KEY))
                .build();
    }

    protected Calendar getClient() {
        return client;
    }
}
