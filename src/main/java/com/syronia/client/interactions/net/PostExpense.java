/*
 * Posts one expense for a car. After the server accepts it, refreshes the car's stored expense
 * statistics over the last 30 days and records the entered mileage as a new reading when it
 * exceeds every saved one. The request error, the login flag, the server's success flag and a
 * separate statistics error are gathered into a PostExpenseResult. A statistics or mileage failure
 * leaves success as the server reported it.
 */
package com.syronia.client.interactions.net;

import android.database.SQLException;

import com.syronia.client.SyroniaManager;
import com.syronia.client.ISyroniaInteraction;
import com.syronia.client.ISyroniaInteractionResult;
import com.syronia.client.R;
import com.syronia.client.db.objects.Car;
import com.syronia.client.db.objects.Mileage;
import com.syronia.client.exceptions.SyroniaAuthenticationRequiredException;
import com.syronia.client.exceptions.SyroniaException;
import com.syronia.client.exceptions.SyroniaSessionExpiredException;
import com.syronia.client.utils.SyroniaUtils;
import com.j256.ormlite.dao.RuntimeExceptionDao;

import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class PostExpense extends BaseNetInteraction implements ISyroniaInteraction {

    /**
     * Both messages are looked up once, at class initialisation, from the manager's context.
     */
    private static final String NETWORK_ERROR = SyroniaManager.getInstance().getContext().getString(R.string.network_error);
    private static final String STAT_FAIL = SyroniaManager.getInstance().getContext().getString(R.string.statFail);

    private final int mCarId;
    private final String mType, mDate, mValue, mLiters, mMileage, mNote;

    public PostExpense(int carId, String type, String date, String value, String liters, String mileage, String note) {
        mCarId = carId;
        mType = type;
        mDate = date;
        mValue = value;
        // Commas in the litres text become dots, so 12,5 is sent as 12.5; liters must be non-null.
        mLiters = liters.replace(',', '.');
        mMileage = mileage;
        mNote = note;
    }

    @Override
    public ISyroniaInteractionResult run(SyroniaManager manager) throws SyroniaSessionExpiredException {
        String er = null;
        String jString=null;
        boolean auth = false;
        boolean success = false;
        String statEr = null;
        try {
            // jString stays null on any failure, and the check below then reports the error's
            // message, or NETWORK_ERROR when only authorisation was required.
            jString = manager.getAPI().postExpence(mCarId, mType, mDate, mValue, mLiters, mMileage, mNote, getSessionId());
        } catch (SyroniaAuthenticationRequiredException e) {
            auth = true;
        } catch (SyroniaException e) {
            e.printStackTrace();
            er = e.getMessage();
        }
        if (jString != null) {
            try {
                JSONObject response = new JSONObject(jString);
                success = response.optBoolean("success");
                // er is reached here still null and now takes the reply's errors text, whatever
                // success says.
                er = response.optString("errors");
            } catch (JSONException e) {
                e.printStackTrace();
                er = e.getMessage();
                success = false;
            }

            if (success) { // statistics
                // till is now and from is 30 days earlier, both as getSyroniaDateString text; e.g.
                // day 31 of a month goes back to day 1 of the same month.
                Calendar calendar = Calendar.getInstance();
                String till = SyroniaUtils.getInstance().getSyroniaDateString(calendar.getTime());
                calendar.add(Calendar.DAY_OF_MONTH, -30);
                String from = SyroniaUtils.getInstance().getSyroniaDateString(calendar.getTime());
                try {
                    // A failure here sets statEr to STAT_FAIL and skips the car update, but the
                    // expense post still counts as successful.
                    jString = manager.getAPI().getExpenceStatistics(mCarId, null, from, till, getSessionId());
                } catch (SyroniaException e) {
                    jString = null;
                    statEr = STAT_FAIL;
                    e.printStackTrace();
                }
                // A reply of the literal text null is treated like no reply, so the car is not
                // loaded or saved.
                if ((jString != null) && (!jString.equals("null"))) {
                    JSONObject oExpencesStats = null;
                    try {
                        oExpencesStats = new JSONObject(jString);
                    } catch (JSONException e) {
                        oExpencesStats = null;
                        statEr = STAT_FAIL;
                        e.printStackTrace();
                    }

                    // The car is loaded even when the statistics failed to parse, so its mileage
                    // can still be recorded and the row written back below.
                    RuntimeExceptionDao<Car, Integer> carDao = manager.getHelper().getRunTimeCarDao();
                    Car car = carDao.queryForId(mCarId);
                    if (oExpencesStats != null) {
                        // Absent numeric fields give 0 from optInt and NaN from optDouble, which
                        // the cast keeps as a float NaN.
                        car.setExpencesStatistics(oExpencesStats.optString("till"), oExpencesStats.optInt("sum_mileage"), (float) oExpencesStats.optDouble("expenses_per_mileage_unit"), oExpencesStats.optString("currency"), oExpencesStats.optString("since"), (float) oExpencesStats.optDouble("expenses_per_day"), oExpencesStats.optInt("period"), (float) oExpencesStats.optDouble("sum_expense"));
                    }


                    List<Mileage> mileages = null;
                    try {
                        // Fetches every Mileage row whose car column matches this car; if the
                        // query throws, mileages stays null.
                        mileages = manager.getHelper().getRunTimeMileageDao().queryBuilder().where().eq("car", car).query();
                    } catch (SQLException e) {
                        e.printStackTrace();
                    } catch (Exception e) {
                        e.toString();
                    }
                    int maxSavedMileageValue = 0;
                    if ((mileages != null) && (!mileages.isEmpty())) {
                        // The largest stored reading is found by copying the readings into an
                        // array and sorting it; e.g. 900, 1500 and 1200 sort to 900, 1200, 1500,
                        // giving 1500. With no readings it stays 0.
                        int[] values = new int[mileages.size()];
                        Mileage tempMileage;
                        for (int i = 0; i < values.length; i++) {
                            tempMileage = mileages.get(i);
                            values[i] = tempMileage.getMileage();
                        }
                        Arrays.sort(values);
                        maxSavedMileageValue = values[values.length - 1];
                    } // value for insert is mMileage and mDate
                    int newMileage = SyroniaUtils.getInt(mMileage);
                    // Only a reading strictly above every stored one is added, e.g. 1400 against
                    // 1500 saves nothing; nothing is added when the stored ones could not be read.
                    if (mileages != null && newMileage > maxSavedMileageValue) {
                        Mileage mil = new Mileage(newMileage, mDate);
                        mil.setCar(car);
                        // createIfNotExists only inserts when no row with the same id already
                        // exists.
                        manager.getHelper().getRunTimeMileageDao().createIfNotExists(mil);
                    }
                    // The car row is saved even when only its statistics or only its mileage list
                    // changed.
                    carDao.update(car);
                }
            }
        } else if (er == null) {
            er = NETWORK_ERROR;
        }
        return new PostExpenseResult(auth, er, success, statEr);
    }

    @Override
    public boolean isInterruptable() {
        return false;
    }

}
