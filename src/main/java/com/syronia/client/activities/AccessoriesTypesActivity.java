/*
 * Shows the accessory groups available for the car stored under CAR_INDEX in the "Global"
 * preferences. A fresh start first ensures cities are cached, fetching them if needed, then
 * requests accessory types. The two result handlers chain these calls and finally load an
 * AccListFragment, which asks back through getAdapter for its rows. Selecting a group, or a make
 * returned from a result, opens AccessoryModelsActivity with a request map built from mGroups and
 * mSelectedGroupPos. Those fields and mSearchGroups are saved and restored across recreation, and
 * the Parcelable AccGroup and Make classes carry the data in bundles and intents.
 */
package com.syronia.client.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.syronia.client.SyroniaManager;
import com.syronia.client.ISyroniaInteraction;
import com.syronia.client.R;
import com.syronia.client.activities.AccSearchActivity.Quantity;
import com.syronia.client.activities.fragments.accessories.AccListFragment;
import com.syronia.client.activities.fragments.accessories.AccListFragment.ListFragmentListener;
import com.syronia.client.activities.fragments.accessories.AccListFragment.ListFragmentTags;
import com.syronia.client.activities.state.GetCitiesState;
import com.syronia.client.activities.state.SelectCityState;
import com.syronia.client.db.SyroniaDatabaseHelper;
import com.syronia.client.db.objects.Car;
import com.syronia.client.interactions.net.GetAccessoriesTypes;
import com.syronia.client.interactions.net.GetAccessoriesTypesResult;
import com.syronia.client.interactions.net.GetCities;
import com.syronia.client.interactions.net.GetCitiesResult;
import com.syronia.client.interactions.net.SearchAccessories.Params;
import com.syronia.client.interactions.net.SessionHasExpiredResult;

import java.util.HashMap;

public class AccessoriesTypesActivity extends BaseActivity implements ListFragmentListener {

	private static final int SUBLIST = 1;

	/**
	 * Keys used both for saved state and for intent extras; DATA also carries the make or group
	 * position in results delivered to onActivityResult.
	 */
	public final static String DATA = "DATA";
	public final static String GROUPS = "GROUPS";
	public final static String TITLE = "TITLE";

	/**
	 * Groups shown in the main list, taken from accessoriesGroups; mSelectedGroupPos indexes into
	 * this array.
	 */
	private AccGroup mGroups[];
	/**
	 * Full group set from accessoriesAllGroups, handed only to the search screen.
	 */
	private AccGroup mSearchGroups[];
	private int mSelectedGroupPos;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.list_accessories_types);

		final TextView titleTv = (TextView) findViewById(R.id.title);

		// The car suffix is appended only on a fresh start, because on recreation the whole title,
		// suffix included, comes back from TITLE below and appending again would double it.
		if (savedInstanceState == null) {
			titleTv.append(getAppendix());
		}

		// Network loading starts only on a fresh start with no interaction already running; cached
		// cities let it skip straight to the types request.
		if (mGroups == null && !isInteractionInProcess() && savedInstanceState == null) {
			if (SelectCityState.getCities(this) != null)
				execute(new GetAccessoriesTypes());
			else
				execute(new GetCities());
		} else {
			if (savedInstanceState != null) {

				// getParcelableArray returns a Parcelable[], which cannot be cast to AccGroup[],
				// so elements are copied one by one.
				Parcelable[] pp = savedInstanceState.getParcelableArray(DATA);

				if (pp != null) {
					mGroups = new AccGroup[pp.length];
					int i = 0;
					for (Parcelable p : pp)
						mGroups[i++] = (AccGroup) p;
				}

				// This literal key must match the one written in onSaveInstanceState.
				pp = savedInstanceState.getParcelableArray("DATAGROUPS");

				if (pp != null) {
					mSearchGroups = new AccGroup[pp.length];
					int i = 0;
					for (Parcelable p : pp)
						mSearchGroups[i++] = (AccGroup) p;
				}

				mSelectedGroupPos = savedInstanceState.getInt(ListFragmentTags.TYPES.name());
				titleTv.setText(savedInstanceState.getString(TITLE));

				// In landscape a restored sublist fragment tagged MAKES needs its header reset to
				// the selected group's title; this depends on mGroups having been restored just
				// above.
				if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
					final FragmentManager fm = getSupportFragmentManager();
					final Fragment frag = fm.findFragmentByTag(ListFragmentTags.MAKES.name());
					if (frag != null)
						((TextView) findViewById(R.id.sublistTitle)).setText(mGroups[mSelectedGroupPos].getTitle());
				}
			}
		}
	}

	/**
	 * Called once types arrive; the TYPES argument marks the fragment as the top-level group list
	 * rather than a make sublist.
	 */
	private void init() {
		final Fragment f = new AccListFragment();
		final Bundle b = new Bundle();
		b.putString(ListFragmentTags.TYPES.name(), ListFragmentTags.TYPES.name());
		f.setArguments(b);
		loadFragment(false, f);
	}

	/**
	 * Returns one title per item in the same order, so adapter position i always refers to
	 * items[i].
	 */
	public static String[] getAdapterStrings(Identifiable[] items) {

		final String[] s = new String[items.length];
		int i = 0;
		for (Identifiable m : items) {
			s[i++] = m.getTitle();
		}

		return s;
	}

	/**
	 * isSubList picks both the container and the tag, and the MAKES tag is what onCreate and
	 * onSearch look for. commitAllowingStateLoss lets a late network result still swap fragments
	 * after state was saved, and executePendingTransactions makes the fragment findable at once.
	 */
	private void loadFragment(final boolean isSubList, final Fragment f) {
		// get the FragmentManager
		final FragmentManager fm = getSupportFragmentManager();
		// create a FragmentTransaction to begin the transaction and replace
		// the Fragment
		final FragmentTransaction fragmentTransaction = fm.beginTransaction();
		if (isSubList)
			fragmentTransaction.replace(R.id.subListFragmentLayout, f, ListFragmentTags.MAKES.name());
		else
			fragmentTransaction.replace(R.id.listFragmentLayout, f, ListFragmentTags.TYPES.name());
		fragmentTransaction.commitAllowingStateLoss();
		// Immediately execute the FragmentTransaction
		fm.executePendingTransactions();
	}

	@Override
	public void onListFragmentClick(int pos, ListFragmentTags tag, String text) {
		// A click on a type opens the models for all makes, because makePos 0 maps to no make
		// filter.
		mSelectedGroupPos = pos;
		startAccessoryModelsActivity("", 0);
	}

	/**
	 * Looks up the Car whose id is CAR_INDEX (default 1) and returns text with a leading space, so
	 * callers can append it directly to a title.
	 */
	private String getAppendix() {
		final int index = getSharedPreferences("Global", Context.MODE_PRIVATE).getInt("CAR_INDEX", 1);
		final SyroniaDatabaseHelper dbHelper = SyroniaManager.getInstance().getHelper();
		final Car c = dbHelper.getRunTimeCarDao().queryForId(index);
		String name = c.getName();
		return " " + getString(R.string.for1) + " " + name;
	}

	/**
	 * An accessory group with its per-make breakdown in makes; modelsCount is the group total
	 * shown on the synthetic "all" row.
	 */
	public static class AccGroup implements Parcelable, Identifiable {
		public final long id;
		public final long parentId;
		public final int modelsCount;

		public final String title;
		public final Make makes[];

		public AccGroup(long id, long parentId, int modelsCount, String title, Make makes[]) {
			this.id = id;
			this.parentId = parentId;
			this.modelsCount = modelsCount;
			this.title = title;
			this.makes = makes;
		}

		@Override
		public int describeContents() {
			return 0;
		}

		/**
		 * Write order must match the reads in the Parcel constructor below, field for field.
		 */
		public void writeToParcel(Parcel out, int arg1) {
			out.writeLong(id);
			out.writeLong(parentId);
			out.writeInt(modelsCount);
			out.writeString(title);
			out.writeParcelableArray(makes, 0);
		}

		public static final Parcelable.Creator<AccGroup> CREATOR = new Parcelable.Creator<AccGroup>() {
			public AccGroup createFromParcel(Parcel in) {
				return new AccGroup(in);
			}

			public AccGroup[] newArray(int size) {
				return new AccGroup[size];
			}
		};

		private AccGroup(Parcel in) {
			id = in.readLong();
			parentId = in.readLong();
			modelsCount = in.readInt();
			title = in.readString();
			// Make's class loader is needed to unmarshal the nested Make objects; the result is
			// then copied into a typed Make[].
			Parcelable[] pp = in.readParcelableArray(Make.class.getClassLoader());
			Make[] mm = new Make[pp.length];
			int i = 0;
			for (Parcelable p : pp)
				mm[i++] = (Make) p;
			makes = mm;
		}

		public long getId() {
			return id;
		}

		public int getCount() {
			return modelsCount;
		}

		public String getTitle() {
			return title;
		}
	}

	/**
	 * compareTo orders makes by name using String.compareTo, which is case-sensitive.
	 */
	public static class Make implements Parcelable, Identifiable, Comparable<Make> {
		public final long id;
		public final int count;
		public final String name;

		public Make(long id, int count, String name) {
			this.id = id;
			this.count = count;
			this.name = name;
		}

		@Override
		public int describeContents() {
			return 0;
		}

		public void writeToParcel(Parcel out, int arg1) {
			out.writeLong(id);
			out.writeInt(count);
			out.writeString(name);
		}

		public static final Parcelable.Creator<Make> CREATOR = new Parcelable.Creator<Make>() {
			public Make createFromParcel(Parcel in) {
				return new Make(in);
			}

			public Make[] newArray(int size) {
				return new Make[size];
			}
		};

		private Make(Parcel in) {
			id = in.readLong();
			count = in.readInt();
			name = in.readString();
		}

		public long getId() {
			return id;
		}

		public int getCount() {
			return count;
		}

		public String getTitle() {
			return name;
		}

		public int compareTo(Make another) {
			return name.compareTo(another.name);
		}
	}

	/**
	 * Common view of groups, makes and the synthetic "all" row, letting getAdapterStrings and
	 * StringAdapter handle all three alike.
	 */
	public interface Identifiable {
		public long getId();

		public int getCount();

		public String getTitle();
	}

	/**
	 * The values given to super set the row count, while getView reads mItems at the same
	 * position, so both arrays must be aligned, as getAdapterStrings guarantees.
	 */
	public static class StringAdapter extends ArrayAdapter<String> {

		private final Identifiable[] mItems;
		private final Context mContext;

		public StringAdapter(String[] values, Identifiable[] items, Context context) {
			super(context, R.layout.accessories_row, values);
			mItems = items;
			mContext = context;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			View row = convertView;

			// Recycled rows are reused and only their texts are overwritten.
			if (row == null)
				row = LayoutInflater.from(mContext).inflate(R.layout.accessories_row, parent, false);

			((TextView) row.findViewById(R.id.title)).setText(mItems[position].getTitle());
			((TextView) row.findViewById(R.id.count)).setText("");
			((TextView) row.findViewById(R.id.count)).setText("(" + mItems[position].getCount() + ")");

			return row;
		}
	}

	@Override
	public void initDataManager(BaseAdapter adapter) {

	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Each key written here is read back in onCreate; renaming one on only one side loses that
		// state.
		super.onSaveInstanceState(outState);
		outState.putParcelableArray("DATAGROUPS", mSearchGroups);
		outState.putParcelableArray(DATA, mGroups);
		outState.putString(TITLE, ((TextView) findViewById(R.id.title)).getText().toString());
		outState.putInt(ListFragmentTags.TYPES.name(), mSelectedGroupPos);
	}

	@Override
	public void handle(GetCitiesResult response) {

		// An authorization request here only authenticates and leaves the screen open, unlike the
		// types handler.
		if (response.isAuthorizationRequired) {
			authenticate();
		} else {
			// Cities are cached before the types request so that later starts take the direct path
			// in onCreate.
			if (response.error == null && response.cities != null) {
				GetCitiesState.saveCities(this, response.cities);
				execute(new GetAccessoriesTypes());
			} else {
				Toast.makeText(this, response.error, Toast.LENGTH_SHORT).show();
				finish();
			}
		}
	}

	@Override
	public void handle(GetAccessoriesTypesResult response) {
		// Authentication failure, server error and empty data all close the screen; only full data
		// loads the list.
		if (response.isAuthenticationRequired) {
			authenticate();
			finish();
		} else if (response.error != null) {
			Toast.makeText(this, response.error, Toast.LENGTH_SHORT).show();
			finish();
		} else {
			// Both arrays must be non-empty, since the list uses one and the search screen the
			// other.
			if (response.accessoriesGroups == null || response.accessoriesGroups.length == 0
					|| response.accessoriesAllGroups == null || response.accessoriesAllGroups.length == 0) {
				Toast.makeText(this, R.string.noItems, Toast.LENGTH_SHORT).show();
				finish();
			} else {
				mGroups = response.accessoriesGroups;
				mSearchGroups = response.accessoriesAllGroups;
				init();
			}
		}
	}

	@Override
	public void handle(SessionHasExpiredResult response) {
		// An expired session re-authenticates with the flag set and closes the screen.
		authenticate(true);
		finish();
	}

	/**
	 * The selected group position is passed to search only when a make sublist fragment is
	 * present.
	 */
	public void onSearch(View v) {
		final Intent intent = new Intent(getApplicationContext(), AccSearchActivity.class);
		intent.putExtra(GROUPS, mSearchGroups);
		final FragmentManager fm = getSupportFragmentManager();
		final Fragment frag = fm.findFragmentByTag(ListFragmentTags.MAKES.name());
		if (frag != null)
			intent.putExtra(ListFragmentTags.ITEMS.name(), mSelectedGroupPos);
		startActivity(intent);
	}

	@Override
	public ArrayAdapter<String> getAdapter(ListFragmentTags tag) {
		StringAdapter adapter = null;

		// For MAKES, row 0 is a synthetic "all" entry with id -1 and the group's modelsCount, and
		// real makes shift down by one. For example, a group with 3 makes gives 4 rows, and row 2
		// is makes[1].
		switch (tag) {
		case TYPES:
			adapter = new StringAdapter(AccessoriesTypesActivity.getAdapterStrings(mGroups), mGroups, this);
			break;
		case MAKES:
			final Identifiable[] ii = new Identifiable[mGroups[mSelectedGroupPos].makes.length + 1];

			int i = 1;
			for (Identifiable ma : mGroups[mSelectedGroupPos].makes) {
				ii[i++] = ma;
			}

			ii[0] = new Identifiable() {

				public long getId() {
					return -1;
				}

				public int getCount() {
					return mGroups[mSelectedGroupPos].modelsCount;
				}

				public String getTitle() {
					return getString(R.string.all);
				}
			};

			adapter = new StringAdapter(AccessoriesTypesActivity.getAdapterStrings(ii), ii, this);
			break;
		default:
			break;
		}

		return adapter;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// For request code 1, a non-cancelled result opens models for the chosen make position; a
		// cancelled one in landscape reselects the group at the returned position.
		if (requestCode == 1 && data != null)
			if (resultCode != Activity.RESULT_CANCELED)
				startAccessoryModelsActivity(data.getStringExtra(ListFragmentTags.MAKES.name()), data.getIntExtra(DATA, 0));
			else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
				onListFragmentClick(data.getIntExtra(DATA, 0), ListFragmentTags.TYPES,
						data.getStringExtra(ListFragmentTags.MAKES.name()));
	}

	/**
	 * makePos arrives as an adapter row and is shifted by one to index makes. Row 0 becomes -1,
	 * meaning "all" with no make filter, while row 3 becomes makes[2].
	 */
	private void startAccessoryModelsActivity(String makeName, int makePos) {
		final Intent intent = new Intent(getApplicationContext(), AccessoryModelsActivity.class);

		makePos = makePos - 1;

		final HashMap<String, String> gatheredInfo = new HashMap<String, String>();
		if (makePos != -1)
			gatheredInfo.put(Params.make.name(), Long.toString(mGroups[mSelectedGroupPos].makes[makePos].id));
		gatheredInfo.put(Params.category.name(), Long.toString(mGroups[mSelectedGroupPos].id));
		// Requests the first page: offset 0 with the limit taken from Quantity.thirty.
		gatheredInfo.put(Params.offset.name(), Integer.toString(0));
		gatheredInfo.put(Params.limit.name(), Integer.toString(Quantity.thirty.quantity));
		final int index = getSharedPreferences("Global", Context.MODE_PRIVATE).getInt("CAR_INDEX", 1);
		gatheredInfo.put(Params.car_index.name(), Integer.toString(index));

		// Title is the group title, a space, the make name, then the car suffix.
		intent.putExtra(TITLE, new StringBuilder(mGroups[mSelectedGroupPos].title).append(' ').append(makeName)
				.append(getAppendix()).toString());
		intent.putExtra(GROUPS, mGroups);
		intent.putExtra(ListFragmentTags.ITEMS.name(), mSelectedGroupPos);
		// This extra holds the shifted index, so -1 means all makes.
		intent.putExtra(Params.make.name(), makePos);
		intent.putExtra("REQUEST_BUNDLE", gatheredInfo);
		startActivity(intent);
	}
	
	@Override
	public void onInteractionCancelled(ISyroniaInteraction interaction) {
		// Cancelling a network interaction leaves nothing to show, so the screen closes.
		super.onInteractionCancelled(interaction);
		finish();
	}
}
