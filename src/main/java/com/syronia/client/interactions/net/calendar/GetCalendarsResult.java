/*
 * Outcome of a calendar listing: parallel id and summary lists, both null when the request failed
 * or returned no items, and the IOException if one was thrown. The package-private constructor
 * limits creation to this package.
 */
package com.syronia.client.interactions.net.calendar;

import com.syronia.client.ISyroniaInteractionResult;
import com.syronia.client.ISyroniaInteractionResultHandler;

import java.io.IOException;
import java.util.List;

public class GetCalendarsResult implements ISyroniaInteractionResult {

    public final List<String> calendarIds;
    public final IOException exception;
    public final List<String> calendarSummaries;

    GetCalendarsResult(List<String> calendarIds, List<String> calendarSummaries, IOException exception) {
        this.calendarIds = calendarIds;
        this.exception = exception;
        this.calendarSummaries = calendarSummaries;
    }

    @Override
    public void accept(ISyroniaInteractionResultHandler vhr) {
        vhr.handle(this);
    }
}
