/*
 * Submits a new service center with its rating, review, title, address and email for the current
 * user's city, and reports either success or per-field error messages. The city id comes from the
 * first stored runtime user. When the server reports a failure, its errors object is translated
 * through optSyroniaHttpPostErrors using the Params constants. A transport or parse failure gives
 * a plain error message instead.
 */
package com.syronia.client.interactions.net;

import com.syronia.client.SyroniaManager;
import com.syronia.client.ISyroniaInteraction;
import com.syronia.client.ISyroniaInteractionResult;
import com.syronia.client.R;
import com.syronia.client.exceptions.SyroniaException;
import com.syronia.client.exceptions.SyroniaSessionExpiredException;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PostServiceCenter extends BaseNetInteraction implements ISyroniaInteraction{
    /**
     * Each constant pairs a field name with a string resource. The whole set is passed to
     * optSyroniaHttpPostErrors when the server reports errors.
     */
    public enum Params implements IResourceContainer {
        rating(R.string.ratingColon),
        review(R.string.commentColon),
        title(R.string.titleStar),
        address(R.string.address),
        city(R.string.city),
        email(R.string.emailColon),
        __all__(R.string.incorrectColon)
        ;
        /**
         * Returned by getStringResource.
         */
        public final int resource;
        Params(int res) {
            resource = res;
        }
        @Override
        public int getStringResource() {
            return resource;
        }
    }
    private final int mRating;
    private final String mReview, mTitle, mAddress, mEmail;

    public PostServiceCenter(int rating, String review, String title, String address, String email) {
        mRating = rating;
        mReview = review;
        mTitle = title;
        mAddress = address;
        mEmail = email;
    }

    @Override
    public ISyroniaInteractionResult run(SyroniaManager manager) throws SyroniaSessionExpiredException {
        PostServiceCenterResult result;
        // This lookup runs outside the try, so an empty user table makes get(0) throw out of run
        // instead of producing a result.
        int cityId = manager.getHelper().getRunTimeUserDao().queryForAll().get(0).getCityId();
        try {
            String jString = manager.getAPI().postServiceCenter(cityId,mRating,mReview, mTitle, mAddress, mEmail, getSessionId());
            try {
                JSONObject o = new JSONObject(jString);
                // A reply without "success" counts as a failure, and its errors are mapped.
                boolean s = o.optBoolean("success");
                Map<String,String> m = null;
                if (!s) {
                    JSONObject e = o.optJSONObject("errors");
                    m = optSyroniaHttpPostErrors(e, Params.values());
                }
                // error stays null for any parsed reply; the map is null when the server reported
                // success.
                result = new PostServiceCenterResult(s, null, m);
            } catch (JSONException e) {
                throw new SyroniaException("Unable to parse JSON", e);
            }
        } catch (SyroniaException e) {
            // A transport or parse failure gives success false, the exception message, and no
            // field map.
            result = new PostServiceCenterResult(false,e.getMessage(),null);
        }
        return result;
    }

    @Override
    public boolean isInterruptable() {
        return true;
    }

}
