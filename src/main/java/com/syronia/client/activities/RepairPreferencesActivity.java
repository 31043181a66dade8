/*
 * Shows and stores the repair filter settings: whether to show only services for the user's car,
 * plus three service-type checkboxes. onCreate reads them from the FILTER_PREFS file with true as
 * every default, and onPause writes the current widget states back. onResume refreshes the label
 * that counts how many service types are selected. The service-type list itself is edited in
 * RepairOptionsActivity, which uses the same file and its CHECKED_ITEMS key.
 */
package com.syronia.client.activities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.syronia.client.R;
import com.syronia.client.db.SyroniaDatabaseHelper;
import com.syronia.client.interactions.db.ReadServiceDb;

public class RepairPreferencesActivity extends BaseActivity {

    private RadioGroup mMyCarRadioGroup;
    private RadioButton mMyCarRadioButton;
    private CheckBox mShowCommonServices;
    private CheckBox mShowMakesServices;
    private CheckBox mShowSpecificServices;

    private SharedPreferences mFilterSharedPreferences;
    
    /**
     * Name of the preferences file that RepairOptionsActivity also uses for its CHECKED_ITEMS
     * list.
     */
    public static final String FILTER_PREFS = "FILTER_PREFS";

    public static final String SHOW_ONLY_MY_SERVICES = "SHOW_ONLY_MY_SERVICES";
    public static final String COMMON_SERVICES = "COMMON_SERVICES";
    public static final String MAKES_SERVICES = "MAKES_SERVICES";
    public static final String SPEC_SERVICES = "SPEC_SERVICES";
    
    public static final String START_WITH_MAP = "START_WITH_MAP";
    
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView( R.layout.repair_preferences_view );

        mMyCarRadioGroup = (RadioGroup) findViewById(R.id.radioGroup);
        mShowCommonServices = (CheckBox) findViewById(R.id.commonCheck);
        mShowMakesServices = (CheckBox) findViewById(R.id.makeCheck);
        mShowSpecificServices = (CheckBox) findViewById(R.id.specCheck);
        
        mMyCarRadioButton = (RadioButton) findViewById(R.id.myCar);
        RadioButton allCarsRadioButton = (RadioButton) findViewById(R.id.allCars);
        
        mFilterSharedPreferences = getSharedPreferences(FILTER_PREFS, Context.MODE_PRIVATE);
        
        // With nothing saved, the "my car" button is selected.
        if (mFilterSharedPreferences.getBoolean(SHOW_ONLY_MY_SERVICES, true))
            mMyCarRadioGroup.check(mMyCarRadioButton.getId());
        else
            mMyCarRadioGroup.check(allCarsRadioButton.getId());
        

        mShowCommonServices.setChecked(mFilterSharedPreferences.getBoolean(COMMON_SERVICES, true));
        mShowMakesServices.setChecked(mFilterSharedPreferences.getBoolean(MAKES_SERVICES, true));
        mShowSpecificServices.setChecked(mFilterSharedPreferences.getBoolean(SPEC_SERVICES, true));
    }
    
    
    /**
     * Opens the service type list without waiting for a result; the count on the label is rebuilt
     * in onResume when this screen comes back.
     */
    public void onServiceTypes(View v) {
        Intent i = new Intent(getApplicationContext(), RepairOptionsActivity.class);
        startActivity(i);
    }

    @Override
    public void onResume() {
        super.onResume();
        
        TextView buttonLabel = (TextView) findViewById(R.id.info);
        
        SyroniaDatabaseHelper helper = getHelper();
        long totalNumberOfOptions = helper.getRunTimeItemDao().countOf();
        
        StringBuilder title = new StringBuilder();
        title.append(getString(R.string.serviceTypes));
        
        // Starts at the total so that, when the parser returns null, every option counts as
        // selected, just as RepairOptionsActivity checks every item when no list is saved.
        int numberOfCheckedOptions = (int)totalNumberOfOptions;

        String savedOptionsString = mFilterSharedPreferences.getString("CHECKED_ITEMS", "null");
        int [] selectedOptions = ReadServiceDb.getSavedOptions( savedOptionsString );

        if (selectedOptions != null)
            numberOfCheckedOptions = selectedOptions.length;

        // Example: with 12 items in the database and a saved list the parser turns into two ids,
        // the label reads the service types text followed by " (2/12)".
        title.append(" (");
        title.append(numberOfCheckedOptions);
        title.append('/');
        title.append(totalNumberOfOptions);
        title.append(')');
        buttonLabel.setText(title.toString());
    }
    
    /**
     * Saving in onPause stores the choices whenever the screen leaves the foreground, including
     * when RepairOptionsActivity is opened; commit writes synchronously.
     */
    @Override
    public void onPause() {
        super.onPause();

        Editor editor = mFilterSharedPreferences.edit(); 
        
        editor.putBoolean(SHOW_ONLY_MY_SERVICES, mMyCarRadioGroup.getCheckedRadioButtonId() == mMyCarRadioButton.getId());
        editor.putBoolean(COMMON_SERVICES, mShowCommonServices.isChecked());
        editor.putBoolean(MAKES_SERVICES, mShowMakesServices.isChecked());
        editor.putBoolean(SPEC_SERVICES, mShowSpecificServices.isChecked());
        
        editor.commit();
    }
}
