/*
 * Builds the form fields of a kasko insurance quote from a Bundle and posts them for the car whose
 * index is saved in the Global preferences. The reply becomes either a list of InsuranceCompany
 * offers or a map of per-field error messages. The constructor gathers every parameter up front,
 * so run only sends the params map and parses the reply. Companies are first indexed by id with
 * their payment plans, and companies_info then supplies rating, name, minimum price and full name
 * for each offer. Any parse failure or other SyroniaException ends with a null company list and
 * the exception's message.
 */
package com.syronia.client.interactions.net;

import android.content.Context;
import android.os.Bundle;

import com.syronia.client.SyroniaManager;
import com.syronia.client.ISyroniaInteraction;
import com.syronia.client.ISyroniaInteractionResult;
import com.syronia.client.db.objects.InsuranceCompany;
import com.syronia.client.db.objects.Payment;
import com.syronia.client.exceptions.SyroniaAuthenticationRequiredException;
import com.syronia.client.exceptions.SyroniaException;
import com.syronia.client.exceptions.SyroniaSessionExpiredException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PostKaskoCalculation extends BaseNetInteraction implements ISyroniaInteraction {

    private final int carId;
    /**
     * ConcurrentHashMap accepts no null values, so every string read from data below must be
     * present in the Bundle.
     */
    private final Map<String, String> params = new ConcurrentHashMap<String, String>();

    public PostKaskoCalculation(Bundle data) {
        // CAR_INDEX falls back to 1 when nothing is saved.
        carId = SyroniaManager.getInstance().getContext().getSharedPreferences("Global", Context.MODE_PRIVATE).getInt("CAR_INDEX", 1);

        params.put("insurance_period", data.getString("insurance_period"));
        params.put("registration_region", data.getString("registration_region"));
        params.put("deductible", data.getString("deductible"));
        params.put("owner_type", data.getString("owner_type"));

        params.put("risk_type", data.getString("risk_type"));
        params.put("sum_insured", data.getString("sum_insured"));

        // Each boolean option is sent as 1 only when set and is left out otherwise; getBoolean
        // gives false for an absent key.
        if (data.getBoolean("aggregate_insurance")) {
            params.put("aggregate_insurance", "1");
        }

        if (data.getBoolean("insurer_service_center")) {
            params.put("insurer_service_center", "1");
        }
        if (data.getBoolean("consider_depreciation")) {
            params.put("consider_depreciation", "1");
        }

        if (data.getBoolean("multidrive")) {
            params.put("multidrive", "1");
            // With multidrive the driver count is sent as 0 and no per-driver fields are added.
            params.put("drivers-count", "0");
        }

        if (!data.getBoolean("multidrive")) {
            String key;
            String value;

            // An absent drivers-count reads as 0, which adds no driver fields.
            int driversNum = data.getInt("drivers-count");

            params.put("drivers-count", Integer.toString(driversNum));

            // Each driver index from 0 gets three keys; e.g. 2 drivers add drivers-0-gender,
            // drivers-0-age and drivers-0-driving_experience, then the same three for index 1.
            for (int i = 0; i < driversNum; i++) {
                key = String.format("drivers-%d-gender", i);
                value = data.getString(key);
                params.put(key, value);

                key = String.format("drivers-%d-age", i);
                value = data.getString(key);
                params.put(key, value);

                key = String.format("drivers-%d-driving_experience", i);
                value = data.getString(key);
                params.put(key, value);
            }
        }
    }

    @Override public ISyroniaInteractionResult run(SyroniaManager manager) throws SyroniaSessionExpiredException {
        String error = null;
        boolean isAuth = false;
        ArrayList<InsuranceCompany> companyList = new ArrayList<InsuranceCompany>();
        Map<String, List<String>> dataErrors = null;
        try {
            String jString = manager.getAPI().postInsuranceCalculation(params, carId, "kasko", getSessionId());
            try {
                JSONObject response = new JSONObject(jString);
                // A true success flag must come with a result object holding both arrays;
                // getJSONObject and getJSONArray throw JSONException when one is missing, which
                // ends as the parse error.
                if (response.optBoolean("success")) {
                    JSONObject result = response.getJSONObject("result");
                    JSONArray companies_info = result.getJSONArray("companies_info");
                    JSONArray companies = result.getJSONArray("companies");

                    Map<String, InsuranceCompany> companyMap = new HashMap<String, InsuranceCompany>();

                    for(int i=0; i<companies.length(); i++) {
                        JSONObject company = companies.getJSONObject(i);

                        JSONArray payments = company.optJSONArray("payments");
                        // A company without payments gets an empty payment list.
                        if (payments == null) {
                            payments = new JSONArray();
                        }
                        // The array keeps one slot per payment entry; an entry that is not an
                        // object, or lacks credit or value, leaves a null slot at its position.
                        Payment[] paymentList = new Payment[payments.length()];
                        for(int j=0; j<payments.length(); j++) {
                            JSONObject jPayment = payments.optJSONObject(j);
                            if(jPayment!=null) {
                                JSONObject credit = jPayment.optJSONObject("credit");
                                JSONObject value = jPayment.optJSONObject("value");
                                if((credit!=null) && (value!=null)) {
                                    Payment p = new Payment(jPayment.optInt("id"),
                                            credit.optInt("months"),
                                            credit.optString("description"),
                                            credit.optInt("payments"),
                                            value.optInt("amount"),
                                            (float)value.optDouble("percent")
                                    );
                                    paymentList[j] = p;
                                }
                            }
                        }

                        // This first pass stores only the name, id, payment plans, reparation and
                        // alarm fields, with rating and full name left null and price left at 0,
                        // keyed by company id; a repeated id keeps the later entry.
                        InsuranceCompany ic = new InsuranceCompany(null,
                                company.optString("name"),
                                0,
                                company.getString("id"),
                                null,
                                paymentList,
                                company.optString("reparation_without_references"),
                                company.optString("required_alarms"));
                        companyMap.put(company.getString("id"), ic);
                    }

                    for(int i=0; i<companies_info.length(); i++) {
                        JSONObject companyInfo = companies_info.getJSONObject(i);
                        String id = companyInfo.getString("id");
                        // Every id in companies_info must also appear in companies, since the
                        // payment, reparation and alarm fields are taken from that entry.
                        InsuranceCompany tmp = companyMap.get(id);
                        InsuranceCompany ico = new InsuranceCompany(companyInfo.optString("rating"),
                                companyInfo.optString("name"),
                                companyInfo.optInt("min_price"),
                                id,
                                companyInfo.optString("full_name"),
                                tmp.payments,
                                tmp.reparation,
                                tmp.alarms);
                        // Only companies listed in companies_info reach the result, in that
                        // array's order.
                        companyList.add(ico);
                    }
                } else {
                    JSONObject errorsObject = response.optJSONObject("errors");
                    if (errorsObject != null) {
                        dataErrors = new HashMap<String, List<String>>();
                        @SuppressWarnings("unchecked")
                        Iterator<String> it = errorsObject.keys();
                        while (it.hasNext()) {
                            String key = it.next();
                            List<String> errorMessages = new ArrayList<String>();
                            // Each error entry is either an object or an array; when it is not an
                            // object, getJSONArray throws JSONException unless it is an array,
                            // e.g. for a plain string.
                            JSONObject item = errorsObject.optJSONObject(key);
                            JSONArray array = null;

                            if (item == null) {
                                array = errorsObject.getJSONArray(key);
                            }

                            // An array is read as it is; an object with keys is turned into an
                            // array of its values through toJSONArray over its names.
                            if ((array != null) || (item != null && item.names() != null)) {
                                if (array == null) {
                                    array = item.toJSONArray(item.names());
                                }
                                for (int i = 0; i < array.length(); i++) {
                                    errorMessages.add(array.optString(i));
                                }
                            } else if (item.length() > 0) {
                                @SuppressWarnings("unchecked")
                                Iterator<String> subIt = item.keys();
                                while (subIt.hasNext()) {
                                    errorMessages.add(item.optString(subIt.next()));
                                }
                            }

                            // Each field's messages are wrapped read-only; a key with no readable
                            // messages maps to an empty list.
                            dataErrors.put(key, Collections.unmodifiableList(errorMessages));
                        }
                    }
                }

            } catch (JSONException ex) {
                // Clearing dataErrors keeps a half-built map out of the result when parsing fails
                // partway through.
                dataErrors = null;
                throw new SyroniaException("Unable to parse JSON", ex);
            }
        } catch (SyroniaAuthenticationRequiredException e1) {
            e1.printStackTrace();
            // The login case returns the still empty, non-null company list and no error message.
            isAuth = true;
        } catch (SyroniaException ex) {
            // A failed call returns a null company list, while a successful reply with no offers
            // returns an empty one.
            companyList = null;
            error = ex.getMessage();
            ex.printStackTrace();
        }

        // dataErrors stays null on success and when a failed reply has no errors object.
        return new PostKaskoCalculationResult(error, isAuth, companyList, dataErrors == null ? null
                : Collections.unmodifiableMap(dataErrors));
    }

    @Override
    public boolean isInterruptable() {
        return true;
    }
}
