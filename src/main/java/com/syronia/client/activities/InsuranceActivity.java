/*
 * Lists insurance types and opens an input screen for the tapped row, passing no extras.
 */
package com.syronia.client.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.syronia.client.R;

public class InsuranceActivity extends BaseActivity {
    
    @Override
    public void onCreate(Bundle in) {
        super.onCreate(in);
        
        this.setContentView(R.layout.insurance);
        
        ListView lv = (ListView) this.findViewById(R.id.insList);
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int pos, long arg3) {
                Intent intent;
                // Only the position decides: row 0 opens KaskoInputActivity and every other row
                // opens OsagoInputActivity, so the first row of the list must stay that type.
                if(pos == 0){
                    intent = new Intent(InsuranceActivity.this.getApplicationContext(), KaskoInputActivity.class);
                } else {
                    intent = new Intent(InsuranceActivity.this.getApplicationContext(), OsagoInputActivity.class);
                }
                InsuranceActivity.this.startActivity(intent);
            
            }
        });
    }
}
