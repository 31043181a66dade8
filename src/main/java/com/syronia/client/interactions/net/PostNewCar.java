/*
 * Posts a new car's version, year, mileage, mileage unit and VIN to the server with the session
 * id, then parses the numbered car objects in the reply and stores only the last one locally
 * through SaveCars. run reads the current user from the database first, then calls the API, then
 * getCars, then the save step. An authorization, network or parse failure ends in a result with no
 * car and the network error text. A failed save gives the internal error text instead. The
 * interaction is not interruptable.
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
import com.syronia.client.interactions.db.SaveCars;
import com.syronia.client.utils.SyroniaUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class PostNewCar extends BaseNetInteraction implements ISyroniaInteraction {
    /**
     * Resolved once, when the class is loaded, from the manager's context, so SyroniaManager must
     * already hold a context before this class is first used.
     */
    private final static String NETWORK_ERROR = SyroniaManager.getInstance().getContext().getString(R.string.network_error);
    private final String mVersion, mYear, mMileage, mMileageUnit, mVin;

    public PostNewCar(String version, String year, String mileage, String mileage_unit, String vin) {
        mVersion = version;
        mYear = year;
        mMileage = mileage;
        mMileageUnit = mileage_unit;
        mVin = vin;
    }

    @Override
    public ISyroniaInteractionResult run(SyroniaManager manager) throws SyroniaSessionExpiredException {
        String err = null;
        boolean req = false;
        // This single Mileage object is passed to every Car built in getCars and then added once
        // to mileages, which is the list SaveCars receives.
        Mileage mileage = new Mileage(0,"2012-03-14");
        ArrayList<ArrayList<ServiceActivity>> laList = new ArrayList<>();
        ArrayList<Mileage> mileages = new ArrayList<>();
        SyroniaDatabaseHelper helper = manager.getHelper();

        User u;
        try {
            // The first row of the runtime user table is taken as the current user; an empty table
            // makes get(0) throw, and that is turned into a result with no car and the exception's
            // message.
            u = helper.getRunTimeUserDao().queryForAll().get(0);
        } catch (Exception e){
            e.printStackTrace();
            return new PostNewCarResult(null, req, e.getLocalizedMessage());
        }

        List<Car> carList;
        try {
            // A mileage that SyroniaUtils.getInt reads as zero is sent as null rather than
            // posted as 0.
            String mil = SyroniaUtils.getInt(mMileage) == 0 ? null : mMileage;
            String res = manager.getAPI().postNewCar(mVersion, mYear, mil, mMileageUnit, mVin, getSessionId());
            // getCars appends one service activity list to laList for each car it returns, so both
            // lists share indexes.
            carList = getCars(res, u, laList, mileage);
            mileages.add(mileage);
        } catch (SyroniaAuthenticationRequiredException e) {
            // Marks the result as needing authorization so the handler can react to it rather than
            // only show the message.
            req = true;
            return new PostNewCarResult(null, req, NETWORK_ERROR);
        } catch (SyroniaException e) {
            return new PostNewCarResult(null, req, NETWORK_ERROR);
        }

        //We do not save the entire carList
        // The car with the highest numeric key in the response is the one saved. A response with
        // no car, such as an error answer, gives a result with no car.
        if (carList.isEmpty())
            return new PostNewCarResult(null, req, NETWORK_ERROR);
        List<Car> singleCarList = new ArrayList<>();
        // Parsing runs from key 1 upward, so the last element is the highest-numbered car; index
        // size()-1 of laList belongs to the same car.
        singleCarList.add(carList.get(carList.size()-1));
        ArrayList<ArrayList<ServiceActivity>> saveServiceActivitySingleItemList =
                new ArrayList<>();
        saveServiceActivitySingleItemList.add(laList.get(laList.size()-1));

        List<Car> cc = null;
        try {
            cc = SaveCars.save(singleCarList, u, manager, mileages, saveServiceActivitySingleItemList);
        } catch (SyroniaException e) {
            err = manager.getContext().getString(R.string.internal_error);
        }
        // SaveCars gets a one-car list, so only element 0 of its return is read; cc stays null
        // when the save threw, and the result then carries only the internal error.
        return cc == null ? new PostNewCarResult(null, req, err) : new PostNewCarResult(cc.get(0), req, err);
    }


    /**
     * Reads keys "1", "2", "3" and so on until the first missing one, passing each index to Car.
     * For example, {"1":{..},"2":{..},"4":{..}} yields two cars and ignores "4". A JSONException
     * becomes a SyroniaException, which run reports as the network error.
     */
    private List<Car> getCars(String jString, User u, ArrayList<ArrayList<ServiceActivity>> laList, Mileage mileage) throws SyroniaException {
        try {
            JSONObject o = new JSONObject(jString);
            List<Car> newCars = new ArrayList<>();
            for (int i = 1; ;++i) {
                ArrayList<ServiceActivity> la = new ArrayList<>();
                String jstr = Integer.toString(i);
                if (o.has(jstr)) {
                    Car c = new Car(o.optJSONObject(jstr), i, u, la, mileage);
                    newCars.add(c);
                    laList.add(la);
                } else
                    break;
            }
            return newCars;
        } catch (JSONException e) {
            e.printStackTrace();
            throw new SyroniaException("Unable to parse JSON", e);
        }
    }

    @Override
    public boolean isInterruptable() {
        return false;
    }

}
