/*
 * Collects the mileage of a car chosen earlier, whose make, model, year and version arrive as
 * Intent extras, on six digit wheels and posts it as a new car. The wheels start at zero. recover
 * then sets them from saved state or from an estimate based on the model year, getMileage reads
 * them back as a digit string, and submit sends that string with the km or mi unit. A successful
 * post returns NEW_CAR_ID with a CarInfoActivity intent and finishes. Submit is disabled while a
 * wheel scrolls.
 */
package com.syronia.client.activities;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.view.animation.AnticipateOvershootInterpolator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.syronia.client.SyroniaImageLoader;
import com.syronia.client.SyroniaManager;
import com.syronia.client.R;
import com.syronia.client.activities.state.State;
import com.syronia.client.interactions.net.PostNewCar;
import com.syronia.client.interactions.net.PostNewCarResult;
import com.syronia.client.interactions.net.SessionHasExpiredResult;
import com.syronia.client.utils.SyroniaUtils;

import java.util.Calendar;
import java.util.Map;
import java.util.Set;

import kankan.wheel.widget.OnWheelScrollListener;
import kankan.wheel.widget.WheelView;
import kankan.wheel.widget.adapters.NumericWheelAdapter;

public class PostCarActivity extends BaseActivity implements SyroniaImageLoader.ImageDownloadListener{
    /**
     * This is one flag shared by all wheels, not a count, so the first wheel to stop re-enables
     * submit.
     */
    private boolean wheelScrolled      = false;
    private Button  mSubmitButton;
    private static final String MILEAGE= "MILEAGE";
    /**
     * The wheels are ordered from most to least significant digit, and both getMileage and recover
     * depend on this order.
     */
    private static final int[] sWheelsViews = new int[] { R.id.n_2, R.id.n_3, R.id.n_4, R.id.n_5, R.id.n_6, R.id.n_7 };
    private static final int YEAR_MILEAGE = 20000;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.post_car);
        ((TextView)findViewById(R.id.title)).setText(R.string.mileageInfo);
        // Extras keyed by a selected listing name plus "NAME" hold display names; the bare names
        // used in submit hold the values that are posted.
        Bundle b = getIntent().getExtras();
        ((TextView) findViewById(R.id.carName)).setText(new StringBuilder(b.getString(SelectionActivity.Listing.MAKES.selected.name() + "NAME")).append(" > ")
                .append(b.getString(SelectionActivity.Listing.MODELS.selected.name() + "NAME")).append(" > ")
                .append(b.getString(SelectionActivity.Listing.YEARS.selected.name() + "NAME")).append(" > ")
                .append(b.getString(SelectionActivity.Listing.VERSIONS.selected.name() + "NAME")).toString());
        ImageView iv = (ImageView) findViewById(R.id.makeImage);
        Map<String, String> logos = SelectionActivity.mapFromSavedString("LOGO", this);
        String tag = logos.get(getIntent().getStringExtra(SelectionActivity.Listing.MAKES.selected.name() + "NAME"));
        // The logo URL for the make is kept as the view's tag so that only a download for that
        // same URL is shown.
        iv.setTag(tag);
        mSubmitButton = (Button) findViewById(R.id.buttonSubmit);
        for (int i = 0; i < sWheelsViews.length; i++) {
            initWheel(sWheelsViews[i], '0');
        }
        recover(savedInstanceState);
        checkSubmitEnabled();
    }

    private void recover(Bundle savedInstanceState) {
        char c;
        if (savedInstanceState != null) {
            String mileage = savedInstanceState.getString(MILEAGE);
            // Digits are filled from the right: wheel i takes the j-th character from the end. For
            // example, "1234" sets the wheels to 0,0,1,2,3,4, because the missing leading
            // positions raise IndexOutOfBounds and fall back to '0'.
            for (int i = sWheelsViews.length - 1, j = 1; i >= 0; i--, j++) {
                try {
                    c = mileage.charAt(mileage.length() - j);
                    initWheel(sWheelsViews[i], c);
                } catch (IndexOutOfBoundsException e) {
                    initWheel(sWheelsViews[i], '0');
                }
            }
        } else {
            String yearString = getIntent().getStringExtra(SelectionActivity.Listing.YEARS.selected.name() + "NAME");
            int year = SyroniaUtils.getInt(yearString);
            // A year of 0 gives no estimate, so the wheels stay at zero.
            if (year == 0) {
                return;
            }
            // estimate the mileage from the car's age; a model year after this one counts as new
            int carAge = Math.max(0, Calendar.getInstance().get(Calendar.YEAR) - year);
            // For example, a car 7 years old gives 7 × 20000 = 140000.
            int approximateMileage = carAge * YEAR_MILEAGE;
            String approximateMileageString = Integer.toString(approximateMileage);
            // Short values are left-padded to six digits, so 40000 becomes "040000", and longer
            // ones are capped, so 1000000 becomes "999999".
            if (approximateMileageString.length() < sWheelsViews.length) {
                StringBuilder sb = new StringBuilder();
                for (int i = sWheelsViews.length - approximateMileageString.length(); i > 0; i--) {
                    sb.append('0');
                }
                approximateMileageString = sb.append(approximateMileageString).toString();
            } else if (approximateMileageString.length() > sWheelsViews.length) {
                StringBuilder sb = new StringBuilder();
                for (int i = sWheelsViews.length; i > 0; i--) {
                    sb.append('9');
                }
                approximateMileageString = sb.toString();
            }
            // After padding or capping the string has exactly six characters, so every wheel takes
            // a real digit here.
            for (int i = sWheelsViews.length - 1, j = 1; i >= 0; i--, j++) {
                try {
                    c = approximateMileageString.charAt(approximateMileageString.length() - j);
                    initWheel(sWheelsViews[i], c);
                } catch (IndexOutOfBoundsException e) {
                    initWheel(sWheelsViews[i], '0');
                }
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(MILEAGE, getMileage());
    }

    @Override
    public void handle(PostNewCarResult response) {
        if (response.isAuthorizationRequired()) {
            authenticate();
        } else {
            // An empty response shows the server's message if there is one, otherwise a generic
            // network error.
            if (response.isEmpty()) {
                if (response.getErrorMessage() != null) {
                    Toast.makeText(PostCarActivity.this, response.getErrorMessage(), Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(PostCarActivity.this, getResources().getString(R.string.network_error), Toast.LENGTH_SHORT).show();
                }
            } else {
                carIsAdded(response.getCar().getId());
            }
        }
    }

    private void carIsAdded(int index) {
        Intent resultIntent = new Intent(getApplicationContext(), CarInfoActivity.class);
        // Anonymous users are sent to the A_WARNING state instead of CAR_INFO.
        if (SyroniaManager.getInstance().isAnonymous()) {
            resultIntent.putExtra("STATE", State.States.A_WARNING.name());
        } else {
            resultIntent.putExtra("STATE", State.States.CAR_INFO.name());
        }
        resultIntent.putExtra("CAR_INDEX", index);
        // Result code NEW_CAR_ID carries a CarInfoActivity intent with STATE and CAR_INDEX for the
        // caller.
        setResult(NEW_CAR_ID, resultIntent);
        finish();
    }

    private void checkSubmitEnabled() {
        mSubmitButton.setEnabled(!wheelScrolled);
    }

    public void submit(View v) {
        String mileage = getMileage();
        String mileage_unit;
        if (((RadioButton)findViewById(R.id.km)).isChecked()){
            mileage_unit = "km"; 
        }else{
            mileage_unit = "mi";
        }
        // The version and year values are read from the extras under the bare selected names, and
        // the last argument is passed as null.
        execute(new PostNewCar(getIntent().getStringExtra(SelectionActivity.Listing.VERSIONS.selected.name()), getIntent().getStringExtra(SelectionActivity.Listing.YEARS.selected.name()),
                mileage, mileage_unit, null));
    }

    OnWheelScrollListener scrolledListener = new OnWheelScrollListener() {
        public void onScrollingStarted(WheelView wheel) {
            wheelScrolled = true;
            checkSubmitEnabled();
        }

        public void onScrollingFinished(WheelView wheel) {
            wheelScrolled = false;
            checkSubmitEnabled();
        }
    };

    private void initWheel(int id, char c) {
        WheelView wheel = getWheel(id);
        wheel.setCyclic(true);
        wheel.setViewAdapter(new NumericWheelAdapter(this, 0, 9));
        // c must be a single digit character, or parseInt throws; saved strings come from
        // getMileage, which writes digits only.
        int i = Integer.parseInt("" + c);
        wheel.setCurrentItem(i);
        wheel.setVisibleItems(3);
        wheel.addScrollingListener(scrolledListener);
        wheel.setInterpolator(new AnticipateOvershootInterpolator());
    }

    private WheelView getWheel(int id) {
        return (WheelView) findViewById(id);
    }

    /**
     * Each wheel holds 0 to 9, so the result is one digit per wheel, with leading zeros kept, for
     * example "040000".
     */
    private String getMileage() {
        String s = "";
        for (int i = 0; i < sWheelsViews.length; i++) {
            s += ((WheelView) findViewById(sWheelsViews[i])).getCurrentItem();
        }
        return s;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // The options menu is shown only while no request is in progress.
        return !isInteractionInProcess();
    }

    /**
     * Joins the keys and then the values, each followed by ';', with one extra ';' between the two
     * groups. {a=1, b=2} gives "a;b;;1;2;" in entry-set order, and an empty map gives ";".
     */
    static String mapToString(Map<String, String> map) {
        StringBuilder keys = new StringBuilder();
        StringBuilder values = new StringBuilder();
        Set<Map.Entry<String, String>> set = map.entrySet();
        for (Map.Entry<String, String> entry : set) {
            keys.append(entry.getKey());
            keys.append(";");
            values.append(entry.getValue());
            values.append(";");
        }
        return new String(new StringBuilder(keys.toString()).append(";").append(values.toString()).toString());
    }
    
    @Override
    public void handle(SessionHasExpiredResult response) {
        // An expired session sends the user to log in again and closes this screen.
        authenticate(true);
        finish();
    }

    @Override
    public void onBackPressed() {
        // Back is ignored while a request is running.
        if (!isInteractionInProcess()) {
            super.onBackPressed();
        }
    }

    @Override
    public void onImageDownloadIsFinished(String url, Bitmap bitmap) {
        ImageView iv = (ImageView) findViewById(R.id.makeImage);
        if (url != null && iv.getTag() != null && iv.getTag().equals(url)) {
            iv.setImageBitmap(bitmap);
        }
    }

}
