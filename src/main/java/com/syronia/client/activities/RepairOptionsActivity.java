/*
 * Lets the user pick which repair items count as selected, grouped by category, and stores that
 * choice in shared preferences. onCreate loads the categories ordered by ID and builds parallel
 * arrays of titles and check states for each category. It seeds the checks from the saved id list,
 * then from any saved instance state, and hands the arrays to the expandable list adapter. The
 * checkbox callbacks, the menu actions and the submit handler all update those same arrays, and
 * checkSubmitEnabled sets the submit button from them. onSubmitPressed writes the checked item ids
 * back to preferences and finishes with RESULT_OK.
 */
package com.syronia.client.activities;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syronia.client.R;
import com.syronia.client.activities.widgets.SyroniaExpandableListAdapter;
import com.syronia.client.db.SyroniaDatabaseHelper;
import com.syronia.client.db.objects.Category;
import com.syronia.client.db.objects.Item;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class RepairOptionsActivity extends BaseActivity {

    public static final String CATEGORIES = "CATEGORIES";
    public static final String OPTIONS    = "OPTIONS";

    /**
     * Bundle key for the group checkbox states; each category's item states are stored under its
     * index as a string, such as "0" or "1".
     */
    private static final String CHECKED_GROUPS = "CHECKED_GROUPS";

    /**
     * One flag per category, true when its group box is checked; index i matches groups[i] and
     * mCategories.get(i).
     */
    private boolean [] mCheckedGroups;
    /**
     * Item check states, where mCheckedItems[i][j] is the j-th item of category i in the order its
     * objects collection iterates; these arrays are also passed to the adapter.
     */
    private boolean [][] mCheckedItems;

    private ExpandableListView mExpandableListView;
    private SyroniaExpandableListAdapter mExpandableAdapter;
    private String[] groups;
    String[][] items;

    List<Category> mCategories;

    @Override
    public  void onCreate(Bundle savedIstanceState) {
        super.onCreate(savedIstanceState);
        setContentView(R.layout.options);

        SharedPreferences prefs = getSharedPreferences(RepairPreferencesActivity.FILTER_PREFS, Context.MODE_PRIVATE);

        // determine which options were checked before
        String savedOptionsString = prefs.getString("CHECKED_ITEMS", null);

        // Stays null when no list was ever saved, which below means every item starts checked; a
        // non-null but empty list means nothing starts checked.
        ArrayList<Integer> savedOptions = null;
        // onSubmitPressed writes the value with Arrays.toString, e.g. "[4, 7]"; splitting on
        // commas gives "[4" and " 7]", and stripping brackets and spaces leaves 4 and 7. An empty
        // selection is saved as "[]", which strips to an empty string, fails parsing and is
        // skipped, leaving an empty list.
        if ((savedOptionsString!=null) && (! savedOptionsString.equals("null"))) {
            savedOptions = new ArrayList<Integer>();

            for(String sid : savedOptionsString.split(",")) {
                sid = sid.replace("[", "").trim();
                sid = sid.replace("]", "").trim();

                try {
                    savedOptions.add( Integer.parseInt(sid) );
                } catch(NumberFormatException e) {
                    continue;
                }
            }
        }

        SyroniaDatabaseHelper helper = getHelper();
        try {

            // Ordering by ID fixes the category order, so group index i names the same category
            // here and in onSubmitPressed.
            mCategories = helper.getRunTimeCategoryDao().queryBuilder().orderBy("ID", true).query();

        } catch (SQLException e) {
            e.printStackTrace();
        }

        // building up options arrays
        groups = new String[ mCategories.size()];
        items = new String[groups.length][];
        mCheckedGroups = new boolean[groups.length];
        mCheckedItems = new boolean[groups.length][];

        int i = 0;
        for (Category c : mCategories ) {
            groups[i] = c.name;

            // The category's objects are copied into a list so each item gets an index j that is
            // shared by its title and its checked flag.
            ArrayList<Item> objects = new ArrayList<Item>( c.objects );
            items[i] = new String[ objects.size()];
            mCheckedItems[i] = new boolean[ items[i].length ];

            int j=0;
            for (Item it : objects) {
                items[i][j]=it.title;
                mCheckedItems[i][j]=false;

                // check if this item was checked before
                if ( savedOptions != null ) {
                    // An item is checked when its id appears anywhere in the saved list; a
                    // duplicate id just sets the same flag again.
                    for(Integer id : savedOptions) {
                        if ( id == it.id ) {
                            mCheckedItems [i] [j] = true;
                        }
                    }
                } else {
                    // no saved selection, so all items are checked
                    Arrays.fill( mCheckedItems[i], true );
                }
                j++;
            }
            // The group box is checked only when every item of the category is checked; a category
            // with no items counts as fully selected.
            mCheckedGroups[i] = allItemsAreSelected( mCheckedItems[i] );

            i++;
        }



        // After a restore, the states saved by onSaveInstanceState replace those built from
        // preferences, so changes that were not yet submitted are kept.
        if (savedIstanceState != null) {
            mCheckedGroups = savedIstanceState.getBooleanArray(CHECKED_GROUPS);
            for (int j=0; j<mCheckedItems.length; j++) {
                mCheckedItems[j] = savedIstanceState.getBooleanArray( Integer.toString( j ));
            }
        }

        mExpandableListView = (ExpandableListView)findViewById(R.id.exp);
        mExpandableAdapter = new SyroniaExpandableListAdapter (
            groups,
            items,
            this,
            R.layout.selectable_expandable_item,
            R.layout.group_selectable_expandable_item,
            mCheckedGroups,
            mCheckedItems
        );

        mExpandableListView.setAdapter(mExpandableAdapter);

        // Every group starts expanded.
        for (int j=0; j<groups.length ; j++) {
            mExpandableListView.expandGroup(j);
        }

        checkSubmitEnabled();
    }


    /**
     * Collects the id of every checked item by walking each category and item with the same
     * indices used in onCreate, then replaces the saved list and returns RESULT_OK.
     */
    public void onSubmitPressed(View v) {

        ArrayList<Integer> lst = new ArrayList<Integer>();

        for (int i=0;i<mCategories.size() ; i++) {
            for (int j=0; j < mCategories.get(i).objects.size() ; j++) {
                if (mCheckedItems[i][j]) {

                    List<Item> ds = new ArrayList<Item>( mCategories.get(i).objects );
                    lst.add( ds.get(j).id );
                }
            }
        }

        Integer[] selectedItems = lst.toArray(new Integer[lst.size()]);

        SharedPreferences prefs = getSharedPreferences(RepairPreferencesActivity.FILTER_PREFS, Context.MODE_PRIVATE);
        Editor editor = prefs.edit();
        // Stored in the Arrays.toString format that onCreate parses; with nothing checked this is
        // "[]", which reopens with every item unchecked rather than all checked.
        editor.putString("CHECKED_ITEMS", Arrays.toString(selectedItems));
        editor.commit();

        setResult(Activity.RESULT_OK);
        finish();

    }

    /**
     * Handles a tap on a category checkbox: the category is found by the text of TextView01 in the
     * same row, and only the first group with that title is changed. All of its items take the
     * box's new state, and the list is redrawn.
     */
    public void onGroupChecked(View view) {

        CheckBox cb = (CheckBox)view;
        boolean checked = cb.isChecked();

        View parent = (View)view.getParent();
        TextView tv = (TextView)parent.findViewById(R.id.TextView01);
        String checkedItem = tv.getText().toString();

        for(int i=0; i< groups.length ; i++) {
            if ( ! checkedItem.equals( groups[i] ) )
                continue;

            mExpandableAdapter.setChildrenChecked(i, checked);
            Arrays.fill( mCheckedItems[i] , checked );
            mExpandableAdapter.setCheckedItems ( mCheckedItems );

            mCheckedGroups[i] = checked;
            mExpandableListView.invalidateViews();

            break;
        }

        checkSubmitEnabled();
    }

    public void onItemCheked(View view) {
        View parent = (View)view.getParent();
        TextView tv = (TextView)parent.findViewById(R.id.TextView01);
        String checkedItem = tv.getText().toString();
        CheckBox cb = (CheckBox)view;
        boolean checked = cb.isChecked();

        // The item is found by its title within the group of the tapped row, and that group's box
        // is then recomputed.
        int group = ExpandableListView.getPackedPositionGroup(
                mExpandableListView.getExpandableListPosition(mExpandableListView.getPositionForView(parent)));
        // Only the first matching title in the tapped row's group is updated; the labeled break
        // leaves both loops once it is found.
        outer:
        for(int i=0; i< groups.length ; i++) {
            for(int j=0; j < items[i].length ; j++) {
                if ( i != group || ! checkedItem.equals( items [i] [j]) )
                    continue;

                mCheckedItems[i][j] = checked;
                // Recomputes the group box, so unchecking one item clears it and checking the last
                // unchecked item sets it.
                mExpandableAdapter.setGroupChecked ( i , allItemsAreSelected ( mCheckedItems[i] ) );
                mExpandableListView.invalidateViews();
                break outer;
            }
        }

        checkSubmitEnabled();
    }

    /**
     * Saves the group states under CHECKED_GROUPS and each category's item states under its index,
     * which are the keys onCreate reads back.
     */
    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putBooleanArray(CHECKED_GROUPS, mCheckedGroups);
        for (int i=0; i<mCheckedItems.length; i++)
            savedInstanceState.putBooleanArray(Integer.toString( i ), mCheckedItems[i]);
    }

    /**
     * Compares against an all-true array of the same length, so {true, false} gives false and an
     * empty array gives true.
     */
    private static boolean allItemsAreSelected(boolean[] items) {
        boolean[] truth = new boolean[items.length];
        Arrays.fill(truth, true);
        return Arrays.equals(items, truth);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        // These menu items are matched by their title text in onOptionsItemSelected, not by an id.
        menu.add(R.string.select_all);
        menu.add(R.string.deselect_all);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean flag = true;
        // Select all and Deselect all set every group and item flag, update the adapter for each
        // group, and set the button directly because the result is known; any other item goes to
        // the superclass.
        if (item.getTitle().equals (getString (R.string.select_all) ) ){
            Arrays.fill(mCheckedGroups, true);

            for (int i=0 ; i<mCheckedGroups.length ; i++){
                Arrays.fill(mCheckedItems[i], true);
                mExpandableAdapter.setGroupChecked(i, true);
                mExpandableAdapter.setChildrenChecked(i, true);
            }
            setButtonEnabled(true);
            mExpandableListView.invalidateViews();
        }else if (item.getTitle().equals (getString (R.string.deselect_all) ) ){
            Arrays.fill(mCheckedGroups, false);

            for (int i=0 ; i<mCheckedGroups.length ; i++){
                Arrays.fill(mCheckedItems[i], false);
                mExpandableAdapter.setGroupChecked(i, false);
                mExpandableAdapter.setChildrenChecked(i, false);
            }
            setButtonEnabled(false);
            mExpandableListView.invalidateViews();
        } else {
            flag = super.onOptionsItemSelected(item);
        }

        return flag;
    }

    /**
     * Enables the button as soon as a checked item is found; each unchecked item visited before
     * that disables it. When no category has any item, no call is made and the button keeps its
     * state.
     */
    private void checkSubmitEnabled(){
        for (int i=0; i<mCheckedItems.length; i++){
            for (Boolean checked : mCheckedItems[i]){
                if (checked){
                    setButtonEnabled(true);
                    return;
                } else
                    setButtonEnabled(false);
            }
        }
    }

    /**
     * The button layout and its image are enabled or disabled together.
     */
    private void setButtonEnabled(boolean flag){
        (( LinearLayout)findViewById(R.id.button)).setEnabled(flag);
        (( ImageView)findViewById(R.id.image)).setEnabled(flag);
    }
}
