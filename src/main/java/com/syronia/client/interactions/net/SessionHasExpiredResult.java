package com.syronia.client.interactions.net;

import com.syronia.client.SyroniaManager;
import com.syronia.client.ISyroniaInteractionResult;
import com.syronia.client.ISyroniaInteractionResultHandler;
import com.syronia.client.IGuideLoadingResult;
import com.syronia.client.R;

/**
 * Serves both as an interaction result and as a guide-loading result. Both report the same fixed
 * message.
 */
public class SessionHasExpiredResult implements ISyroniaInteractionResult, IGuideLoadingResult {

    /**
     * Read once when the class loads, so SyroniaManager must already hold a context by then.
     */
    public static final String SESSION_HAS_EXPIRED = SyroniaManager.getInstance().getContext()
            .getString(R.string.sessionHasExpired);

    public void accept(ISyroniaInteractionResultHandler vhr) {
        vhr.handle(this);
    }

    @Override
    public String getErrorMessage() {
        return SESSION_HAS_EXPIRED;
    }

}
