/*
 * Adapter for an ExpandableListView that shows group titles from a String array and child titles
 * from a parallel array indexed [group][child], inflating the given layouts and reusing convert
 * views. Optional boolean arrays shaped the same way set the checkboxes of selectable rows when
 * rows are bound. The check setters change these arrays in place and do not notify the list, so a
 * redraw is left to the caller.
 */
package com.syronia.client.activities.widgets;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.syronia.client.R;

public class SyroniaExpandableListAdapter extends BaseExpandableListAdapter {
    private String[] groups = null;
    private String[][] children = null;

    private Context mContext;
    private int mChildLayout;
    private LayoutInflater mLi;
    private int mGroupLayout;

    /**
     * Null when the first constructor is used; then no checkboxes are touched, and the check
     * setters need these arrays supplied first.
     */
    private boolean[][] mCheckedItems;
    private boolean[] mCheckedGroups;

    public SyroniaExpandableListAdapter(String[] groups,
            String[][] children, Context c, int childLayout,
            int groupLayout) {
        this.groups = groups;
        this.children = children;
        mContext = c;
        mChildLayout = childLayout;
        mGroupLayout = groupLayout;
        mLi = LayoutInflater.from(mContext);
    }

    /**
     * The arrays are stored as given, not copied, so the caller and the adapter share the same
     * check state.
     */
    public SyroniaExpandableListAdapter(String[] groups,
            String[][] children, Context c, int childLayout,
            int groupLayout,boolean[] checkedGroups, boolean[][] checkedChildren) {
        this.groups = groups;
        this.children = children;
        mContext = c;
        mChildLayout = childLayout;
        mGroupLayout = groupLayout;
        mLi = LayoutInflater.from(mContext);
        mCheckedGroups = checkedGroups;
        mCheckedItems = checkedChildren;
    }

    @Override
    public String getChild(int groupPosition, int childPosition) {
        return children[groupPosition][childPosition];
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // The id is just the child position, so the same id repeats in every group.
        return childPosition;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return children[groupPosition].length;
    }

    public View getGenericView(int resId, ViewGroup parent) {
        return mLi.inflate(resId, parent, false);
    }

    @Override
    public View getChildView(int groupPosition, int childPosition,
            boolean isLastChild, View convertView, ViewGroup parent) {
        View view;
        if (convertView == null) {
            view = getGenericView(mChildLayout, parent);
        } else {
            view = convertView;
        }
        // A child layout whose root is a TextView is filled directly; any other root must contain
        // TextView01, plus a chk CheckBox when check state is present.
        if (view instanceof TextView) {
            ((TextView) view).setText(getChild(groupPosition, childPosition)
                    .toString());
        } else {
            TextView textView = (TextView) view.findViewById(R.id.TextView01);
            textView.setText(getChild(groupPosition, childPosition)
                    .toString());
            if (mCheckedItems != null) {
                CheckBox cb = (CheckBox) view.findViewById(R.id.chk);
                cb.setChecked(mCheckedItems[groupPosition][childPosition]);
            }
        }

        return view;
    }

    @Override
    public Object getGroup(int groupPosition) {
        return groups[groupPosition];
    }

    @Override
    public int getGroupCount() {
        return groups.length;
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded,
            View convertView, ViewGroup parent) {
        View view;
        if (convertView == null) {
            view = getGenericView(mGroupLayout, parent);
        } else {
            view = convertView;
        }
        ((TextView) view.findViewById(R.id.TextView01)).setText(getGroup(
                groupPosition).toString());
        // The expand indicator is optional, so layouts without indView still work.
        ImageView iv = (ImageView) view.findViewById(R.id.indView);
        if (iv != null) {
            if (isExpanded) {
                iv.setImageResource(R.drawable.group_ind_down);
            } else {
                iv.setImageResource(R.drawable.group_ind_up);
            }
        }
        // Group checkboxes are bound only for the selectable group layout, so other group layouts
        // need no checkbox view.
        if (mGroupLayout == R.layout.group_selectable_expandable_item && mCheckedGroups != null) {
            CheckBox cb = (CheckBox) view.findViewById(R.id.checkbox);
            cb.setChecked(mCheckedGroups[groupPosition]);
        }
        return view;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Returning false tells the list that child rows are not selectable.
        return false;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    /**
     * For selectable expandable lists
     */
    public void setChildrenChecked(int groupId, boolean state) {
        // The loop length comes from the children array, so each row of mCheckedItems must be at
        // least as long as that group's child list.
        for (int i = 0; i < getChildrenCount(groupId); i++) {
            mCheckedItems[groupId][i] = state;
        }
    }

    public void setGroupChecked(int groupPosition, boolean value) {
        mCheckedGroups[groupPosition] = value;
    }
    
    /**
     * The new array is used on the next bind of each child row.
     */
    public void setCheckedItems(boolean[][] values){
        mCheckedItems = values;
    }
}
