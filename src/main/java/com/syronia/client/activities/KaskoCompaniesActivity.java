/*
 * Lists insurance companies with their rating and minimum price and lets the user sort them by
 * name, rating or minimum price through three radio buttons. The list comes from the "INSURANCE"
 * extra on first start, and from the saved bundle together with the sort direction afterwards.
 * Each button click sorts the list in place, sets an up or down arrow on itself, flips the shared
 * direction flag and rebuilds the adapter through init, while the group's change listener blanks
 * the other two buttons' icons. Tapping a row opens KaskoActivity for the company at that
 * position.
 */
package com.syronia.client.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.syronia.client.R;
import com.syronia.client.db.objects.InsuranceCompany;
import com.syronia.client.db.objects.comparators.InsuranceCompanyCompareByMinPrice;
import com.syronia.client.db.objects.comparators.InsuranceCompanyCompareByName;
import com.syronia.client.db.objects.comparators.InsuranceCompanyCompareByRating;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class KaskoCompaniesActivity extends BaseActivity {
    private static final String IS_ASCENDING = "IS_ASCENDING";

    private ListView mCompaniesListView;
    private List<InsuranceCompany> mCompanies;
    private RadioGroup mSortRg;
    private RadioButton mNameRb;
    private RadioButton mRatingRb;
    private RadioButton mSumRb;
    /**
     * Direction of the next sort, shared by all three buttons, so switching to another button
     * continues from whatever the last click left.
     */
    private boolean isAscending = true;

    @Override
    public void onCreate(Bundle in) {
        super.onCreate(in);

        this.setContentView(R.layout.kasko_companies);

        mCompaniesListView = (ListView) this.findViewById(R.id.companiesList);
        mCompaniesListView.setEmptyView(this.findViewById(R.id.noCompanies));
        mSortRg = (RadioGroup) findViewById(R.id.sortRadioGroup);
        mNameRb = (RadioButton) findViewById(R.id.nameSort);
        mRatingRb = (RadioButton) findViewById(R.id.ratingSort);
        mSumRb = (RadioButton) findViewById(R.id.sumSort);

        mSortRg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Only the two buttons that were not chosen are blanked; the chosen one gets its
                // arrow in its own click handler.
                switch(checkedId){
                    case R.id.sumSort:
                        mNameRb.setButtonDrawable(R.drawable.empty);
                        mRatingRb.setButtonDrawable(R.drawable.empty);
                        break;
                    case R.id.nameSort:
                        mRatingRb.setButtonDrawable(R.drawable.empty);
                        mSumRb.setButtonDrawable(R.drawable.empty);
                        break;
                    case R.id.ratingSort:
                        mNameRb.setButtonDrawable(R.drawable.empty);
                        mSumRb.setButtonDrawable(R.drawable.empty);
                        break;
                }
                
            }

        });

        mNameRb.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // A missing list makes the click do nothing. Example: with the flag true, the
                // first name click sorts with the plain name comparator, shows the up arrow and
                // leaves the flag false, so a second click sorts in reverse and shows the down
                // arrow.
                if (mCompanies != null) {
                    Collections.sort(mCompanies, isAscending ? new InsuranceCompanyCompareByName() : Collections
                            .reverseOrder(new InsuranceCompanyCompareByName()));
                    ((RadioButton) v).setButtonDrawable(isAscending ? R.drawable.img_arrow_up : R.drawable.img_arrow_down);
                    isAscending = !isAscending;
                    init();
                }
            }
        });

        mRatingRb.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (mCompanies != null) {
                    // Unlike name and price, rating applies the reversed comparator when the flag
                    // is true and the plain one when it is false, still showing the up arrow in
                    // the first case.
                    Collections.sort(mCompanies, isAscending ? Collections.reverseOrder(new InsuranceCompanyCompareByRating()) : new InsuranceCompanyCompareByRating());
                    ((RadioButton) v).setButtonDrawable(isAscending ? R.drawable.img_arrow_up : R.drawable.img_arrow_down);
                    isAscending = !isAscending;
                    init();
                }
            }
        });
        
        mSumRb.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if(mCompanies != null){
                    Collections.sort(mCompanies, isAscending ? new InsuranceCompanyCompareByMinPrice() : Collections.reverseOrder(new InsuranceCompanyCompareByMinPrice()));
                    ((RadioButton)v).setButtonDrawable(isAscending ? R.drawable.img_arrow_up : R.drawable.img_arrow_down);
                    isAscending = !isAscending;
                    init();
                }
            }

        });

        // The saved order and flag come back unchanged, so the list is not sorted again on
        // recreation.
        if (in != null) {
            isAscending = in.getBoolean(IS_ASCENDING);
            mCompanies = in.getParcelableArrayList("INSURANCE");
        } else {
            mCompanies = this.getIntent().getParcelableArrayListExtra("INSURANCE");
        }

        // init iterates mCompanies, so a non-null list is needed from the intent or the bundle.
        init();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The flag was flipped after the last sort, so its negation gives the direction shown. A
        // name sort done with the flag true leaves it false, and !false picks the up arrow again.
        switch(mSortRg.getCheckedRadioButtonId()){
            case R.id.sumSort:
                mSumRb.setButtonDrawable(!isAscending ? R.drawable.img_arrow_up : R.drawable.img_arrow_down);
                break;
            case R.id.nameSort:
                mNameRb.setButtonDrawable(!isAscending ? R.drawable.img_arrow_up : R.drawable.img_arrow_down);
                break;
            case R.id.ratingSort:
                mRatingRb.setButtonDrawable(!isAscending ? R.drawable.img_arrow_up : R.drawable.img_arrow_down);
                break;
        }
    }

    /**
     * Builds a title list only to size the adapter; rows read mCompanies directly, so row and
     * click positions follow the current sort.
     */
    private void init() {
        ArrayList<String> titles = new ArrayList<String>();
        for (InsuranceCompany ic : mCompanies) {
            titles.add(ic.name);
        }
        mCompaniesListView.setAdapter(new StringAdapter(titles));
        mCompaniesListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int i, long arg3) {
                Intent intent = new Intent(KaskoCompaniesActivity.this.getApplicationContext(), KaskoActivity.class);
                intent.putExtra("INSURANCE", mCompanies.get(i));
                KaskoCompaniesActivity.this.startActivity(intent);
            }
        });
    }

    @Override
    protected void onSaveInstanceState(Bundle out) {
        super.onSaveInstanceState(out);

        out.putBoolean(IS_ASCENDING, isAscending);
        // mCompanies is only ever taken from getParcelableArrayList or
        // getParcelableArrayListExtra, both of which return an ArrayList, so the cast holds.
        out.putParcelableArrayList("INSURANCE", (ArrayList<? extends Parcelable>) mCompanies);
    }

    public class StringAdapter extends ArrayAdapter<String> {

        public StringAdapter(ArrayList<String> titles) {
            super(KaskoCompaniesActivity.this, R.layout.ins_company_row, titles);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View container;

            if (convertView == null) {
                container = LayoutInflater.from(KaskoCompaniesActivity.this).inflate(R.layout.ins_company_row, parent, false);
            } else {
                container = convertView;
            }

            TextView tv = (TextView) container.findViewById(R.id.title);
            tv.setText(mCompanies.get(position).name);
            tv = (TextView) container.findViewById(R.id.rating);
            String rating = mCompanies.get(position).rating;
            // A rating equal to the notAssigned string or to the literal "null" is shown as the
            // "no" string.
            if(mCompanies.get(position).rating.equals(KaskoCompaniesActivity.this.getString(R.string.notAssigned)) || mCompanies.get(position).rating.equals("null")){
                rating = KaskoCompaniesActivity.this.getString(R.string.no);
            }
            tv.setText(rating);
            tv = (TextView) container.findViewById(R.id.sum);
            // minPrice is an int and is shown as plain digits.
            tv.setText(Integer.toString(mCompanies.get(position).minPrice));
            
            return container;
        }
    }
}
