/*
 * Lets the user enter a car's odometer reading on six cyclic digit wheels. The car is looked up by
 * the CAR_INDEX stored in the "Global" preferences. The wheels start at that car's highest stored
 * mileage, or at zeros when none can be read. The wheel listeners re-run checkSubmitEnabled, which
 * enables submit only while the entered number differs from that stored value. onSubmit sends the
 * six-digit string with the car as an UpdateMileage request, and handle reports the outcome with a
 * toast, closing the screen on success.
 */
package com.syronia.client.activities;

import android.database.SQLException;
import android.os.Bundle;
import android.view.View;
import android.view.animation.AnticipateOvershootInterpolator;
import android.widget.TextView;
import android.widget.Toast;

import com.syronia.client.R;
import com.syronia.client.db.SyroniaDatabaseHelper;
import com.syronia.client.db.objects.Car;
import com.syronia.client.db.objects.Mileage;
import com.syronia.client.interactions.net.UpdateMileage;
import com.syronia.client.interactions.net.UpdateMileageResult;

import java.util.Arrays;
import java.util.List;

import kankan.wheel.widget.OnWheelChangedListener;
import kankan.wheel.widget.OnWheelScrollListener;
import kankan.wheel.widget.WheelView;
import kankan.wheel.widget.adapters.NumericWheelAdapter;

public class UpdateMilageActivity extends BaseActivity{
    /**
     * The order runs from the most to the least significant digit: getMileage concatenates the
     * wheels in this order and onCreate fills them from the end.
     */
    private static final int sWheelsViews[] = new int[] {
            R.id.m_2,
            R.id.m_3,
            R.id.m_4,
            R.id.m_5,
            R.id.m_6,
            R.id.m_7
    };

    private Car mCar;
    /**
     * Integer.MIN_VALUE marks that no stored reading exists; because an entered value is never
     * negative, submit is then enabled even at 000000.
     */
    private int mCurrentMileage = Integer.MIN_VALUE;

    /**
     * True while any wheel is being scrolled, so per-step changes skip the check and a single
     * check runs when scrolling finishes.
     */
    private boolean wheelScrolled = false;

    OnWheelScrollListener scrolledListener = new OnWheelScrollListener() {
        public void onScrollingStarted(WheelView wheel) {
            wheelScrolled = true;
        }
        public void onScrollingFinished(WheelView wheel) {
            wheelScrolled = false;
            checkSubmitEnabled();
        }
    };
    private OnWheelChangedListener changedListener = new OnWheelChangedListener() {
        public void onChanged(WheelView wheel, int oldValue, int newValue) {
            if (!wheelScrolled) {
                checkSubmitEnabled();
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.update_mileage);

        SyroniaDatabaseHelper helper = getHelper();
        // Falls back to car id 1 when no car index has been saved.
        int carIndex = getSharedPreferences("Global", MODE_PRIVATE).getInt("CAR_INDEX", 1);
        mCar = helper.getRunTimeCarDao().queryForId(carIndex);

        TextView mileageUnit = (TextView) findViewById(R.id.mileage_unit);

        List<Mileage> mileages = null;
        try {
            mileages = helper.getRunTimeMileageDao().queryBuilder().
                    where().eq("car", mCar).
                    query();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        catch (Exception e){
            e.toString();
        }
        // A failed read is told, since the wheels then start at zero and any reading counts as new.
        if (mileages == null) {
            Toast.makeText(this, R.string.loading_failed, Toast.LENGTH_SHORT).show();
        }
        if ((mileages == null)||(mileages.isEmpty())) {
            for (int i = 0; i < sWheelsViews.length; i ++) {
                initWheel(sWheelsViews[i], '0');
            }
        }
        else {

            // Sorting puts the largest reading last; readings 980 and 1200 give a current mileage
            // of 1200.
            int[] m = new int[mileages.size()];
            for (int i = 0; i < m.length; i ++){
                m[i] = mileages.get(i).getMileage();
            }

            Arrays.sort(m);

            mCurrentMileage = m[m.length - 1];
            String mileageString = Integer.toString(mCurrentMileage);
            // Fill wheels right to left, padding missing leading digits with zeros
            for (int i = sWheelsViews.length - 1, j = 1; i >= 0; i --, j ++) {
                try {
                    char digit = mileageString.charAt(mileageString.length() - j);
                    initWheel(sWheelsViews[i], digit);
                }
                catch (IndexOutOfBoundsException e1){
                    initWheel(sWheelsViews[i], '0');
                }
            }

        }

        // Any other unit leaves the label text from the layout unchanged.
        if (mCar.getMileageUnit().equals("mi")) {
            mileageUnit.setText(getString(R.string.mi));
        }

        // Sets the button state for the initial wheel positions.
        checkSubmitEnabled();
    }

    public void onSubmit(View v) {
        execute(new UpdateMileage(getMileage(), mCar));
    }

    private void checkSubmitEnabled() {
        // Leading zeros are dropped by parsing, so "004521" compares equal to 4521; if parsing
        // fails, the value stays 0.
        int enteredMileage = 0;
        try {
            enteredMileage = Integer.parseInt(getMileage());
        }
        catch (NumberFormatException nfe){
        }
        findViewById(R.id.mileage_button).setEnabled(mCurrentMileage != enteredMileage);
    }

    private void initWheel(int id, char value) {
        WheelView wheel = getWheel(id);
        wheel.setViewAdapter(new NumericWheelAdapter(this, 0, 9));
        // Turns the character '7' into the wheel index 7, which is also the digit shown since the
        // adapter covers 0 to 9.
        int digit = Integer.parseInt("" + value);
        wheel.setCurrentItem(digit);
        wheel.setVisibleItems(3);
        wheel.addChangingListener(changedListener);
        wheel.addScrollingListener(scrolledListener);
        // Cyclic wheels let 9 roll over to 0 and back.
        wheel.setCyclic(true);
        wheel.setInterpolator(new AnticipateOvershootInterpolator());
    }

    private WheelView getWheel(int id) {
        return (WheelView) findViewById(id);
    }

    /**
     * Keeps leading zeros, for example "004521"; this is the exact string sent with UpdateMileage.
     */
    private String getMileage() {
        String mileage = "";
        for (int i = 0; i < sWheelsViews.length; i ++) {
            int v = getWheel(sWheelsViews[i]).getCurrentItem();
            mileage += v;
        }

        return mileage;
    }

    @Override
    public void handle(UpdateMileageResult result) {
        // Authentication is started without returning, so the error or result toast below is still
        // shown.
        if (result.isAuthorizationRequired){
            authenticate();
        }

        // An error message takes precedence over the success flag.
        if (result.error != null){
            Toast.makeText(this, result.error, Toast.LENGTH_SHORT).show();
        }
        else if (result.success) {
            Toast.makeText(this, R.string.done, Toast.LENGTH_SHORT).show();
            finish();
        }
        else {
            Toast.makeText(this, R.string.fail_try_later, Toast.LENGTH_SHORT).show();
        }
    }
}
