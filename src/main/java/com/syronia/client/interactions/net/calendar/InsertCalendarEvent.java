/*
 * Inserts one event into the calendar with the given id and reports the outcome in an
 * InsertCalendarEventResult. run builds the insert request from the inherited client and asks only
 * for the created event's id. A non-null returned event counts as success. An IOException becomes
 * its localized message, with success left false.
 */
package com.syronia.client.interactions.net.calendar;

import com.syronia.client.SyroniaManager;
import com.syronia.client.ISyroniaInteraction;
import com.syronia.client.ISyroniaInteractionResult;
import com.google.api.client.http.HttpRequestInitializer;
import com.google.api.services.calendar.Calendar;
import com.google.api.services.calendar.model.Event;

import java.io.IOException;

public class InsertCalendarEvent extends CalendarInteraction implements ISyroniaInteraction {

    public InsertCalendarEvent(HttpRequestInitializer auth, Event event, String calendarId) {
        super(auth);
        mEvent = event;
        mCalendarId = calendarId;
    }

    private Event mEvent;
    private final String mCalendarId;

    @Override
    public boolean isInterruptable() {
        return false;
    }

    @Override
    public ISyroniaInteractionResult run(SyroniaManager am) {
        boolean success = false;
        String error = null;
        try {
            Calendar.Events.Insert insert = getClient().events().insert(mCalendarId, mEvent);
            insert.setFields("id"); // Only the id of the created event is requested
            Event event = insert.execute();
            // The returned id is not kept; only whether an event came back decides success.
            success = event != null;
        } catch (IOException e) {
            e.printStackTrace();
            error = e.getLocalizedMessage();
        }
        return new InsertCalendarEventResult(success, error);
    }

}
