/*
 * A list screen that shows one of four kinds of list, chosen by the enum name stored in its
 * arguments. The adapter comes from the host activity through ListFragmentListener, and row clicks
 * go back to the host with the header offset removed. For the MODELS kind the adapter goes to
 * initDataManager instead of being attached, and setAdapter can attach it later. The host can also
 * push downloaded bitmaps into visible rows through updateImage.
 */
package com.syronia.client.activities.fragments.accessories;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;

import com.syronia.client.R;

public class AccListFragment extends ListFragment {
	private ListFragmentTags mType;
	private BaseAdapter mAdapter;

	public static interface ListFragmentListener {
		BaseAdapter getAdapter(ListFragmentTags type);

		void onListFragmentClick(int position, ListFragmentTags type, String item);

		void initDataManager(BaseAdapter adapter);
	}

	/**
	 * Each kind carries a string resource id; TYPES uses the accessories label, and the other
	 * three share one id.
	 */
	public static enum ListFragmentTags {
		TYPES(R.string.accessories), MAKES(R.string.empty_field_is_incorrect), ITEMS(
				R.string.empty_field_is_incorrect), MODELS(R.string.empty_field_is_incorrect);

		public final int resource;

		private ListFragmentTags(int r) {
			resource = r;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The arguments must hold a constant's name under the key "TYPES" for every kind; valueOf
		// throws IllegalArgumentException for any other string.
		mType = ListFragmentTags.valueOf(getArguments().getString(ListFragmentTags.TYPES.name()));
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		final ListView lv = getListView();
		// The divider drawable's alpha is set on a 0-255 scale, so 128 is about half opacity.
		lv.getDivider().setAlpha(128);
		lv.setDividerHeight(1);
		lv.setCacheColorHint(Color.TRANSPARENT);
		lv.setFooterDividersEnabled(false);
		lv.setHeaderDividersEnabled(false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The host is asked only when the list has no adapter yet.
		if (getListView().getAdapter() == null) {
			// The host activity must implement ListFragmentListener, because this cast runs before
			// the instanceof check below.
			mAdapter = ((ListFragmentListener) getActivity()).getAdapter(mType);
			final Activity a = getActivity();
			// MODELS lists are not attached here; the host gets the adapter through
			// initDataManager.
			if (a instanceof ListFragmentListener && mType == ListFragmentTags.MODELS) {
				((ListFragmentListener) a).initDataManager(mAdapter);
			} else setListAdapter(mAdapter);
		}
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		// The row is marked checked before the header check, so header and trailing rows are
		// highlighted too.
		getListView().setItemChecked(position, true);
		final int headersCount = l.getHeaderViewsCount();
		final int realPos = position - headersCount;
		// With one header and 5 items, positions 1-5 become realPos 0-4, while positions 0 and 6
		// return without a callback.
		if (headersCount > 0 && (position == 0 || position == mAdapter.getCount() + 1)) return; // No data
		((ListFragmentListener) getActivity()).onListFragmentClick(realPos, mType, (String) mAdapter.getItem(realPos));
	}

	public void updateImage(String url, Bitmap bitmap) {
		final ListView lv = getListView();
		// Without a url or bitmap every row is redrawn; otherwise only the row tagged with url is
		// updated.
		if ("".equals(url) || url == null || bitmap == null) {
			lv.invalidateViews();
		} else {
			// Rows must carry their url as a tag and hold an ImageView with id accImage; a row
			// that is not currently in the list hierarchy is not found, so nothing changes.
			View v = lv.findViewWithTag(url);
			if (v != null) {
				ImageView vv = (ImageView) v.findViewById(R.id.accImage);
				if (vv != null) vv.setImageBitmap(bitmap);
			}
		}
	}

	/**
	 * Stays null until onActivityCreated has asked the host for the adapter.
	 */
	public BaseAdapter getAdapter() {
		return mAdapter;
	}

	public void setAdapter() {
		setListAdapter(mAdapter);
	}
}
