/*
 * Posts a rating, comment and email as a review of the service with the given id. When the server
 * accepts it, the service is fetched again and written to the local database together with its
 * reviews and sources. The result reports server success, field errors, a failure message, and
 * whether that local refresh worked. The interaction is not interruptable.
 */
package com.syronia.client.interactions.net;

import com.syronia.client.SyroniaManager;
import com.syronia.client.ISyroniaInteraction;
import com.syronia.client.ISyroniaInteractionResult;
import com.syronia.client.R;
import com.syronia.client.db.SyroniaDatabaseHelper;
import com.syronia.client.db.objects.Review;
import com.syronia.client.db.objects.Source;
import com.syronia.client.exceptions.SyroniaException;
import com.syronia.client.exceptions.SyroniaSessionExpiredException;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PostServiceReview extends BaseNetInteraction implements ISyroniaInteraction {
    public enum Params implements IResourceContainer {
        rating(R.string.ratingColon),
        text(R.string.commentColon),
        email(R.string.emailColon)
        ;
        public final int resource;
        Params(int res) {
            resource = res;
        }
        @Override
        public int getStringResource() {
            return resource;
        }
    }
    private final int mId, mRating;
    private final String mComment, mEmail;

    public PostServiceReview(int id, int rating, String comment, String email) {
        mId = id;
        mRating = rating;
        mComment = comment;
        mEmail = email;
    }

    @Override
    public ISyroniaInteractionResult run(SyroniaManager manager) throws SyroniaSessionExpiredException {
        PostServiceReviewResult result;
        try {
            String jString = manager.getAPI().postServiceReview(mId,mRating,mComment, mEmail, getSessionId());
            try {
                JSONObject o = new JSONObject(jString);
                boolean s = o.optBoolean("success");
                Map<String,String> m = null;
                // Starts true so that a server-side failure, where no refresh is attempted, still
                // reports the database as untouched rather than failed.
                boolean dbUpdated = true;
                if (!s) {
                    JSONObject e = o.optJSONObject("errors");
                    m = optSyroniaHttpPostErrors(e, Params.values());
                } else {
                    try {
                    // refresh the reviewed service in the local database
                    String jStr = manager.getAPI().getSevice(mId, getSessionId());
                    List<Review> reviewsList = new ArrayList<>();
                    List<Source> sourceList = new ArrayList<>();
                    SyroniaDatabaseHelper dbHelper = manager.getHelper();
                    // The stored service row supplies the cityId passed to parseJsonString, so the
                    // service must already exist locally for the refresh to succeed.
                    int cityId = dbHelper.getRunTimeServiceDao().queryForId(mId).cityId;
                    // parseJsonString also fills reviewsList and sourceList, which are stored
                    // right after the service row.
                    dbHelper.getRunTimeServiceDao().createOrUpdate(GetServiceList.parseJsonString(new JSONObject(jStr), reviewsList, sourceList, cityId));
                    for (Review r : reviewsList)
                        dbHelper.getRunTimeReviewDao().createOrUpdate(r);
                    for (Source so : sourceList)
                        dbHelper.getRunTimeSourceDao().createOrUpdate(so);
                    } catch (Exception e) {
                        // Any refresh failure, a JSON one included, only clears dbUpdated; success
                        // stays true because the server already accepted the review.
                        dbUpdated = false;
                    }
                }
                result = new PostServiceReviewResult(s, null, m, dbUpdated);
            } catch (JSONException e) {
                throw new SyroniaException("Unable to parse JSON", e);
            }
        } catch (SyroniaException e) {
            // Here both success and dbUpdated are false, and only the message is kept.
            result = new PostServiceReviewResult(false, e.getMessage(), null,false);
        }
        return result;
    }

    @Override
    public boolean isInterruptable() {
        return false;
    }

}
