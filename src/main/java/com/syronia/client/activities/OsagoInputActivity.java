/*
 * Runs a two-screen calculation form in which a spinners fragment and a drivers fragment take
 * turns in one container, and the inputs of both feed a single shared Bundle. onNext and onBack
 * point mFragment at one of the two cached fragments and show it through loadFragment. collect()
 * has each existing fragment write its fields into mDataBundle before a calculation or a state
 * save. onCalculate checks driver age against experience before posting the Bundle, and handle
 * turns the server's field errors into readable labels through getErrorText.
 */
package com.syronia.client.activities;

import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.syronia.client.R;
import com.syronia.client.activities.fragments.SyroniaDialogFragment;
import com.syronia.client.activities.fragments.ISyroniaCollectable;
import com.syronia.client.activities.fragments.InsuranceDriversInformationFragment;
import com.syronia.client.activities.fragments.OsagoSpinnersFragment;
import com.syronia.client.interactions.net.PostOsagoCalculation;
import com.syronia.client.interactions.net.PostOsagoCalculationResult;
import com.syronia.client.utils.SyroniaUtils;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class OsagoInputActivity extends BaseActivity {
    private Fragment            mFragment;
    private Fragment           mSpinners, mDrivers;
    private static final String CURRENT_FRAGMENT = "CURRENT_FRAGMENT";
    private static final String DATA             = "DATA";
    private Bundle              mDataBundle;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.insurance_fragment_container);
        ((TextView) findViewById(R.id.title)).setText(R.string.osagoCalculation);
        if (savedInstanceState != null) {
            // Only the fragment that was on screen is restored, so the other reference stays null
            // until onNext or onBack creates it.
            mFragment = getSupportFragmentManager().getFragment(savedInstanceState, CURRENT_FRAGMENT);
            if (mFragment instanceof OsagoSpinnersFragment) {
                mSpinners = mFragment;
            } else if (mFragment instanceof InsuranceDriversInformationFragment) {
                mDrivers = mFragment;
            }
            mDataBundle = savedInstanceState.getBundle(DATA);
        } else {
            mSpinners = mFragment = new OsagoSpinnersFragment();
            loadFragment();
        }
    }

    private void loadFragment() {
        FragmentManager fm = getSupportFragmentManager();
        final FragmentTransaction transaction = fm.beginTransaction();
        transaction.replace(R.id.fragmentLayout, mFragment);
        transaction.commit();
        // Executing at once means the replacement is attached when this returns, not on a later
        // pass of the main loop.
        fm.executePendingTransactions();
    }

    public void onNext(View v) {
        // Only the spinners screen moves forward; on the drivers screen this just reloads the
        // current fragment.
        if (mFragment == mSpinners) {
            if (mDrivers == null) {
                mDrivers = new InsuranceDriversInformationFragment();
                // A new fragment receives the collected data as arguments, while an existing one
                // receives it through updateData instead.
                if (mDataBundle != null) {
                    mDrivers.setArguments(mDataBundle);
                }
            }else{
                ((InsuranceDriversInformationFragment)mDrivers).updateData(mDataBundle);
            }
            mFragment = mDrivers;
        }
        loadFragment();
    }

    public void onBack(View v) {
        if (mFragment == mDrivers) {
            if (mDataBundle == null) {
                mDataBundle = new Bundle();
            }
            ((ISyroniaCollectable) mDrivers).collect(mDataBundle);
            if (mSpinners == null) {
                mSpinners = new OsagoSpinnersFragment();
                if (mDataBundle != null) {
                    mSpinners.setArguments(mDataBundle);
                }
            }
            mFragment = mSpinners;
        }
        loadFragment();
    }

    public void onCalculate(View v) {
        // Validation and the request both need the current values of both screens in mDataBundle.
        collect();
        // On failure, receives the offending age at index 0 and the experience at index 1 for the
        // error message.
        int [] data = new int[2];
        if (!isExperienceCorrect(mDataBundle,data)){
            SyroniaDialogFragment.showDialog(getString(R.string.ageOrExpIsIncorrect, data[0],data[1]),getString(R.string.error), this);
            return;
        }
        execute(new PostOsagoCalculation(mDataBundle));
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        FragmentManager fm = getSupportFragmentManager();
        // putFragment needs an added fragment; if it is skipped, onCreate later restores mFragment
        // as null.
        if (mFragment != null && mFragment.isAdded()) {
            fm.putFragment(outState, CURRENT_FRAGMENT, mFragment);
        }
        collect();
        outState.putBundle(DATA, mDataBundle);
    }

    @Override
    public void handle(PostOsagoCalculationResult result) {
        // The checks run in priority order: login, field errors, general error, a non-zero sum,
        // and finally the internal-error fallback.
        if (result.isAuthorizationRequired) {
            authenticate();
        } else {
            if (result.dataErrors != null) {
                StringBuilder sb = new StringBuilder();
                for (String s : result.dataErrors.keySet()) {
                    // "non_field" messages get no label, and each message is appended without a
                    // separator; for example "drivers-1-age" gives the age label with " (1)", a
                    // colon and a newline, then its texts.
                    if (!s.equals("non_field")) {
                        sb.append(getErrorText(s, getResources())).append(": \n");
                    }
                    for (String st : result.dataErrors.get(s)) {
                        sb.append(st);
                    }
                }
                SyroniaDialogFragment.showDialog(sb.toString(), getString(R.string.error), this);
            } else if (result.error != null) {
                Toast.makeText(getApplicationContext(), result.error, Toast.LENGTH_SHORT).show();
            } else if (result.sum != 0) {
                SyroniaDialogFragment.showDialog(result.sum + " " + getString(R.string.rub), getString(R.string.insurancePrice), this);
            } else {
                Toast.makeText(getApplicationContext(), R.string.internal_error, Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public void onBackPressed() {
        if (mFragment instanceof OsagoSpinnersFragment){
            super.onBackPressed();
        }else{
            onBack(null);
        }
    }

    private void collect(){
        if (mDataBundle == null){
            mDataBundle = new Bundle();
        }
        if (mSpinners != null){
            ((ISyroniaCollectable)mSpinners).collect(mDataBundle);
        }
        if (mDrivers != null){
            ((ISyroniaCollectable)mDrivers).collect(mDataBundle);
        }
    }
    
    /**
     * Maps a server field key to a display label, and returns unmatched keys unchanged. Exact keys
     * are tested first, then the substrings "age", "gender" and "driving_experience", so
     * "aggregate_insurance" is caught before the "age" test.
     */
    public static String getErrorText(String input, Resources res){
        String result = input;
        if (input.equals("registration_region") || input.equals("car_registration")){
            result = res.getString(R.string.regionStar);
        }
        else if (input.equals("insurance_period") || input.equals("duration")){
            result = res.getString(R.string.insurancePeriodStar);
        }
        else if (input.equals("sum_insured")){
            result = res.getString(R.string.sumInsuredStar);
        }else if (input.equals("owner_type")){
            result = res.getString(R.string.ownerStar);
        }else if (input.equals("deductible")){
            result = res.getString(R.string.deductibleStar);
        }else if (input.equals("risk_type")){
            result = res.getString(R.string.riskTypeStar);
        }else if (input.equals("drivers-count")){
            result = res.getString(R.string.driversCount);
        }else if (input.equals("aggregate_insurance")){
            result = res.getString(R.string.aggregateInsurance);
        }else if (input.equals("insurer_service_center")){
            result = res.getString(R.string.choiceOfInsured);
        }else if (input.equals("consider_depreciation")){
            result = res.getString(R.string.considerDeprecation);
        }else if (input.equals("multidrive")){
            result = res.getString(R.string.useMultidriveProgram);
        }else if (input.contains("age")){
            result = res.getString(R.string.ageStar);
        }
        else if (input.contains("gender")){
            result = res.getString(R.string.sexStar);
        }
        else if (input.contains("driving_experience")){
            result = res.getString(R.string.drivingExperienceStar);
        }
        
        // per-driver keys carry the driver number, e.g. "drivers-0-age"
        if (input.contains("age") || input.contains("gender") || input.contains("driving_experience")){
            // For example, "drivers-2-gender" becomes the sex label followed by " (2)"; a key with
            // no digits gets no suffix.
            String num = getNumbers(input);
            if (!num.equals("")){
                result = new StringBuilder(result).append(" ").append('(').append(num).append(')').toString();
            }
        }
        // Every asterisk is removed, including those inside labels with required markers.
        result = result.replace("*", "");
        return result;
    }
    
    /**
     * Returns the first run of digits, for example "12" from "drivers-12-age", or "" when there is
     * none.
     */
    private static String getNumbers(String s) {
        String inputInt = "";
        Pattern intsOnly = Pattern.compile("\\d+");
        Matcher makeMatch = intsOnly.matcher(s);
        if (makeMatch.find()) {
            inputInt = makeMatch.group();
        }
        return inputInt;
    }

    /**
     * Passes whenever multidrive is set. Otherwise it reads the age and experience strings of
     * drivers 0 to drivers-count minus 1, with 0 as the default, and stops at the first driver
     * whose age minus experience is below 17. For example, age 30 with 14 years of experience
     * gives 16 and fails, while age 30 with 13 gives 17 and passes. data must not be null.
     */
    static boolean isExperienceCorrect(Bundle data, int [] ret){
        boolean res = true;
        if (!data.getBoolean("multidrive")){
            int driversNum = data.getInt("drivers-count");
            for (int i=0; i<driversNum; i++){
                String key = String.format(Locale.getDefault(), "drivers-%d-age", i);
                String value = data.getString(key);
                int age = SyroniaUtils.getInt(value, 0);
                key = String.format(Locale.getDefault(), "drivers-%d-driving_experience", i);
                int exp = SyroniaUtils.getInt(data.getString(key), 0);
                if (age - exp < 17){
                    // ret is filled only when it can hold both values; the result is returned
                    // either way.
                    if (ret != null && ret.length > 1){
                        ret[0] = age;
                        ret[1] = exp;
                    }
                    res = false;
                    break;
                }
            }
        }
        return res;
    }
}
