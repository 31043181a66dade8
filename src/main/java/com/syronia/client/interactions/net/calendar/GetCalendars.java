/*
 * Reads the calendar list through the inherited client and returns each calendar's id and summary
 * as two parallel lists in a GetCalendarsResult. An IOException is caught and returned in the
 * result instead of thrown, with both lists left null.
 */
package com.syronia.client.interactions.net.calendar;

import com.syronia.client.SyroniaManager;
import com.syronia.client.ISyroniaInteraction;
import com.syronia.client.ISyroniaInteractionResult;
import com.google.api.client.http.HttpRequestInitializer;
import com.google.api.services.calendar.model.CalendarList;
import com.google.api.services.calendar.model.CalendarListEntry;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class GetCalendars extends CalendarInteraction implements ISyroniaInteraction {

    public GetCalendars(HttpRequestInitializer auth) {
        super(auth);
    }

    @Override
    public boolean isInterruptable() {
        return true;
    }

    @Override
    public ISyroniaInteractionResult run(SyroniaManager am) {
        List<String> calendarIds = null;
        List<String> calendarSummaries = null;
        IOException exception = null;
        try {
            com.google.api.services.calendar.Calendar.CalendarList.List list =
                    getClient().calendarList().list();
            // Requesting only "items" limits the reply to the list entries that the loop reads.
            list.setFields("items");
            final CalendarList feed = list.execute();
            // With no items, both lists stay null rather than empty, so callers must check for
            // null even when exception is null.
            if (feed.getItems() != null) {
                calendarIds = new ArrayList<>();
                calendarSummaries = new ArrayList<>();
                // Ids and summaries are appended in the same pass, so index i refers to the same
                // calendar in both lists.
                for (CalendarListEntry entry : feed.getItems()) {
                    calendarIds.add(entry.getId());
                    calendarSummaries.add(entry.getSummary());
                }
            }
        } catch (IOException e) {
            exception = e;
        }

        return new GetCalendarsResult(calendarIds, calendarSummaries, exception);
    }
}
