/*
 * Outcome of an event insert: success is true when the server returned the created event, and
 * error holds the localized IOException message when the call failed, otherwise null.
 */
package com.syronia.client.interactions.net.calendar;

import com.syronia.client.ISyroniaInteractionResult;
import com.syronia.client.ISyroniaInteractionResultHandler;

public class InsertCalendarEventResult implements ISyroniaInteractionResult {

    public final boolean success;
    public final String error;

    public InsertCalendarEventResult(boolean success, String error) {
        this.success = success;
        this.error = error;
    }

    @Override
    public void accept(ISyroniaInteractionResultHandler vhr) {
        vhr.handle(this);
    }

}
