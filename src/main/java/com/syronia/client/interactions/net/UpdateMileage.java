/*
 * Sends a new mileage for a car to the server and, once it is accepted, rebuilds the local car
 * record. run posts the value, then reads success and the returned mileage from JSON. Next it
 * takes the first runtime user, fetches the car again, builds a new Car with the new mileage and
 * saves it through UpdateCar.update. Every outcome except session expiry becomes an
 * UpdateMileageResult.
 */
package com.syronia.client.interactions.net;

import com.syronia.client.SyroniaManager;
import com.syronia.client.ISyroniaInteraction;
import com.syronia.client.ISyroniaInteractionResult;
import com.syronia.client.R;
import com.syronia.client.db.SyroniaDatabaseHelper;
import com.syronia.client.db.objects.Car;
import com.syronia.client.db.objects.Mileage;
import com.syronia.client.db.objects.ServiceActivity;
import com.syronia.client.db.objects.User;
import com.syronia.client.exceptions.SyroniaAuthenticationRequiredException;
import com.syronia.client.exceptions.SyroniaException;
import com.syronia.client.exceptions.SyroniaSessionExpiredException;
import com.syronia.client.interactions.db.UpdateCar;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdateMileage extends BaseNetInteraction implements ISyroniaInteraction {

    /**
     * Both strings are resolved once at class load and need the SyroniaManager context to exist
     * by then.
     */
    private static final String INCORRECT_MILEAGE = SyroniaManager.getInstance().getContext()
            .getString(R.string.incorrect_mileage);
    private static final String INTERNAL_ERROR = SyroniaManager.getInstance().getContext()
            .getString(R.string.internal_error);

    private final String mMileage;
    private final Car mCar;

    public UpdateMileage(String mileage, Car car) {
        super();
        mMileage = mileage;
        mCar = car;
    }

    @Override
    public boolean isInterruptable() {
        return true;
    }

    @Override
    public ISyroniaInteractionResult run(SyroniaManager am) throws SyroniaSessionExpiredException {
        // These locals feed every returned result; an early return passes them as they stand at
        // that moment.
        boolean authorizationRequired = false;
        boolean mileageSuccessfullyUpdated = false;
        String error = null;
        Mileage mileage = null;

        try {
            final String updateMileageReply = am.getAPI().updateMileage(mMileage, mCar.getId(), getSessionId());
            try {
                JSONObject reply = new JSONObject(updateMileageReply);
                mileageSuccessfullyUpdated = reply.optBoolean("success");
                if (mileageSuccessfullyUpdated) {
                    final JSONObject mileageObject = reply.optJSONObject("mileage");
                    final String mileageDate = mileageObject.optString("date");
                    final int mileageValue = mileageObject.optInt("value");
                    mileage = new Mileage(mileageValue, mileageDate);
                } else {
                    error = reply.optString("error");
                }
            } catch (JSONException e) {
                e.printStackTrace();
                // Parse failures become a SyroniaException, so the outer SyroniaException catch
                // stores its message as the result's error.
                throw new SyroniaException("Unable to parse JSON", e);
            }

            if (mileageSuccessfullyUpdated) {
                final SyroniaDatabaseHelper helper = am.getHelper();
                final User user;
                try {
                    // An empty user table makes get(0) throw, so the method returns here with that
                    // message while success is still true.
                    user = helper.getRunTimeUserDao().queryForAll().get(0);
                } catch (Exception e) {
                    e.printStackTrace();
                    error = e.getMessage();
                    return new UpdateMileageResult(authorizationRequired,error,mileage,mileageSuccessfullyUpdated);
                }

                // The same empty list is handed to both the Car constructor and UpdateCar.update.
                ArrayList<ServiceActivity> serviceActivities = new ArrayList<>();
                JSONObject carReply;
                // The car is fetched after the mileage update, so the local copy is rebuilt from
                // the server's current data plus the parsed mileage.
                final String carReplyAsString = am.getAPI().getCar(mCar.getId(), getSessionId());
                try {
                    carReply = new JSONObject(carReplyAsString);
                } catch (JSONException e) {
                    e.printStackTrace();
                    throw new SyroniaException("Unable to parse JSON", e);
                }
                final Car newCar = new Car(carReply, mCar.getId(), user, serviceActivities, mileage);
                final Car car = UpdateCar.update(am, user, newCar,serviceActivities, mileage);
                if (car != null) {
                    return new UpdateMileageResult(authorizationRequired, error, mileage, mileageSuccessfullyUpdated);
                } else {
                    // A null from UpdateCar.update leaves success true but reports INTERNAL_ERROR
                    // through the final return.
                    error = INTERNAL_ERROR;
                }
            } else {
                // optString gives an empty string when "error" is absent, so this check works on
                // any reply. Only this exact server text is replaced by the localized message;
                // other texts pass through unchanged.
                if (error.equals("incorrect mileage value")) {
                    error = INCORRECT_MILEAGE;
                }
            }
        } catch (SyroniaAuthenticationRequiredException e) {
            // Only the flag is set here; error keeps whatever value it had.
            authorizationRequired = true;
        } catch (SyroniaException e) {
            error = e.getMessage();
        } catch (SyroniaSessionExpiredException e) {
            // Session expiry goes to the caller as the signature declares instead of being folded
            // into a result.
            throw e;
        } catch (Exception e) {
            e.printStackTrace();
            // Any other failure, such as a runtime exception while parsing or saving, is reported
            // with the generic internal error text.
            error = INTERNAL_ERROR;
        }

        return new UpdateMileageResult(authorizationRequired,error,mileage,mileageSuccessfullyUpdated);
    }

}
