/*
 * Shows a paged, sortable list of accessory models and opens the accessories of a chosen model.
 * Details open in a separate activity in portrait and in a side fragment in landscape. Request
 * parameters live in mParamsMap, which starts from the intent, is changed by the sort buttons and
 * search results, and goes into each new SearchAccessories. A DataManager runs the list loading:
 * it is kept across configuration changes through the non-configuration map, registered in
 * onResume and unregistered in onPause. Search results arrive through handle, reach mModels
 * through onNewData, and ModelsAdapter draws them.
 */
package com.syronia.client.activities;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.syronia.client.SyroniaImageLoader;
import com.syronia.client.SyroniaImageLoader.ImageDownloadListener;
import com.syronia.client.DataManager;
import com.syronia.client.ISyroniaInteraction;
import com.syronia.client.R;
import com.syronia.client.activities.fragments.accessories.AccListFragment;
import com.syronia.client.activities.fragments.accessories.AccListFragment.ListFragmentListener;
import com.syronia.client.activities.fragments.accessories.AccListFragment.ListFragmentTags;
import com.syronia.client.activities.fragments.accessories.AccessoryFragment;
import com.syronia.client.db.objects.Accessory;
import com.syronia.client.db.objects.AccessoryModel;
import com.syronia.client.interactions.net.GetAccessories;
import com.syronia.client.interactions.net.GetAccessoriesResult;
import com.syronia.client.interactions.net.SearchAccessories;
import com.syronia.client.interactions.net.SearchAccessories.Params;
import com.syronia.client.interactions.net.SearchAccessoriesResult;
import com.syronia.client.interactions.net.SessionHasExpiredResult;
import com.syronia.client.utils.SyroniaUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AccessoryModelsActivity extends BaseActivity implements
		ListFragmentListener, ImageDownloadListener,
		DataManager.DataLoadingUiListener<AccessoryModel> {

	/**
	 * Key of the serializable parameter map, both in the starting intent and in the data returned
	 * by the search activity.
	 */
	public static final String REQUEST_BUNDLE = "REQUEST_BUNDLE";

	/**
	 * String request parameters. The sort buttons overwrite the order_by entry, and a successful
	 * search result replaces the whole map with a copy of result.params.
	 */
	private Map<String, String> mParamsMap;

	private ModelsAdapter mAdapter;

	/**
	 * Read once in onCreate. It decides whether accessory details start a new activity or replace
	 * the detail fragment.
	 */
	private boolean mIsPortrait;

	private RadioButton mTitlesRb;
	private RadioButton mSumRb;

	public static final int SUM = 1;

	private RadioGroup mSortRg;
	/**
	 * Key of the checked sort button id. With "0" or "1" appended, it also keys the title and
	 * price ascending flags.
	 */
	private final String SORTING = "SORTING";
	
	public static final String TITLE = "TITLE";
	public static final String DATA = "DATA";
	public static final String DATA_MANAGER = "DATA_MANAGER";

	/**
	 * Starts true, so a fresh screen shows the up arrow. The first click flips it to false and
	 * sends "-title".
	 */
	private boolean isTitleAscending = true;
	public static final String UNIQUE = "UNIQUE";

	public static final String OFFERS = "OFFERS";

	private static final int SEARCH = 2;
	
	static final String TAG = "AccessoryModelsActivity";
	
	private SyroniaImageLoader mImageLoader;

	private DataManager<AccessoryModel> mDataManager;
	private ArrayList<AccessoryModel> mModels;

	/**
	 * 30 * 4 = 120, passed to the DataManager as its maximum size.
	 */
	public static final int ACCESSORIES_MAX_SIZE = 30 * 4;

	@Override
	public void onCreate(Bundle savedState) {
		super.onCreate(savedState);
		setContentView(R.layout.accessories_view);
		// The retained object is the map that onSaveNonConfigData filled. Reusing its DataManager
		// means initDataManager, which builds one only when the field is null, keeps the loaded
		// state after a rotation.
		Object nonConfInst = getLastCustomNonConfigurationInstance();
		if (nonConfInst != null) {
			Object got = ((Map<String, Object>)nonConfInst).get(DataManager.TAG);
			// instanceof is also false for a missing entry, so a null value never gets cast.
			if (got instanceof DataManager<?>) { //means DM is really there
				mDataManager = (DataManager<AccessoryModel>)got;
			}
		}
		String titletext = getIntent().getStringExtra(TITLE);
		TextView titleTv = ((TextView) findViewById(R.id.title));
		titleTv.setText(titletext);

		mParamsMap = (Map<String, String>) getIntent().getSerializableExtra(
				REQUEST_BUNDLE);
		mIsPortrait = this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;

		// When the title already names a search, the search button is hidden.
		if (titletext.contains(getString(R.string.accessoriesSearch))) {
			findViewById(R.id.searchButton).setVisibility(View.GONE);
		}
		if (getIntent().getBooleanExtra(UNIQUE, false)) {
			titleTv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
		}

		mSortRg = ((RadioGroup) findViewById(R.id.sortRadioGroup));
		// This listener only clears the arrow of the button being left. The arrow of the newly
		// checked button is set by its own click handler.
		mSortRg
				.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

					public void onCheckedChanged(RadioGroup group, int checkedId) {
						switch (checkedId) {
						case R.id.titlesSort:
							mSumRb.setButtonDrawable(R.drawable.empty);
							break;
						case R.id.sumSort:
							mTitlesRb.setButtonDrawable(R.drawable.empty);
							break;
						}
					}
				});

		mTitlesRb = (RadioButton) findViewById(R.id.titlesSort);
		mTitlesRb.setChecked(true);
		mTitlesRb.setButtonDrawable(R.drawable.img_arrow_down);
		mTitlesRb.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {

			  // A running search is cancelled, and the manager is told, before the order changes.
			  // This stops a page in the old order from arriving after the new interaction is set.
			  stopSearchingIfNeeded();
				
				isTitleAscending = !isTitleAscending;
				setTitleSortingDrawable();

				mParamsMap.put(Params.order_by.name(), isTitleAscending ? "title"
						: "-title");

				// Before the manager exists, the change only updates mParamsMap, which
				// initDataManager later passes to its first SearchAccessories.
				if (mDataManager != null) {
					mDataManager.setDataInteraction(new SearchAccessories(mParamsMap, 0));
				}
			}
		});

		mSumRb = (RadioButton) findViewById(R.id.sumSort);
		// insert(0, …) puts the min-price text before ", ", then the currency is appended, giving
		// "<minPrice>, <rub>".
		StringBuilder text = new StringBuilder(", ");
		mSumRb.setText(text.insert(0, getString(R.string.minPrice))
				.append(getString(R.string.rub)).toString());
		mSumRb.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
        stopSearchingIfNeeded();

        isSumAscending = !isSumAscending;
				setPriceSortingDrawable();

				mParamsMap.put(Params.order_by.name(), isSumAscending ? "price"
						: "-price");
				if (mDataManager != null) {
					mDataManager.setDataInteraction(new SearchAccessories(mParamsMap, 0));
				}
			}
		});

		// A restored parameter map replaces the one from the intent. Only the checked button's
		// direction is read back. The other button keeps its field default of true.
		if (savedState != null) {
			mParamsMap = (Map<String, String>) savedState
					.getSerializable(Params.limit.name());
			titleTv.setText(savedState.getString(TITLE));
			int sortId = savedState.getInt(SORTING);
			mSortRg.check(sortId);
			View checked = findViewById(sortId);

			if (checked.getId() == R.id.titlesSort) {
				isTitleAscending = savedState.getBoolean(SORTING + "0");
				setTitleSortingDrawable();
			} else {
				isSumAscending = savedState.getBoolean(SORTING + "1");
				setPriceSortingDrawable();
			}

		} else if (getListFragment() == null) {
			Log.d(TAG, "no list fragment");
			setTitleSortingDrawable();
			reinitListFragment(mParamsMap == null ? ListFragmentTags.ITEMS
					: ListFragmentTags.MODELS);
		}
	}
	
	/**
	 * This acts only when the current interaction is a SearchAccessories (see
	 * isDataInteractionInProcess).
	 */
	private void stopSearchingIfNeeded() {
    if (isDataInteractionInProcess()) {
      stopCurrentTask();
      mDataManager.onTaskIsCancelled();
    }
  }

	private boolean isSumAscending = true;

	private void setTitleSortingDrawable() {
		mTitlesRb
				.setButtonDrawable(isTitleAscending ? R.drawable.img_arrow_up
						: R.drawable.img_arrow_down);
	}

	private void setPriceSortingDrawable() {
		mSumRb.setButtonDrawable(isSumAscending ? R.drawable.img_arrow_up
				: R.drawable.img_arrow_down);
	}

	/**
	 * The fragment is tagged with the TYPES name, which is how getListFragment finds it. Its
	 * arguments carry the chosen tag's name under the same key.
	 */
	private void reinitListFragment(ListFragmentTags tag) {
		Fragment f = new AccListFragment();
		Bundle b = new Bundle();
		b.putString(ListFragmentTags.TYPES.name(), tag.name());
		f.setArguments(b);
		loadFragment(f, ListFragmentTags.TYPES.name());
	}

	/**
	 * The "ACCESSORY" tag goes into the detail frame; every other tag replaces the list container.
	 * commitAllowingStateLoss lets this run after state is saved, for example from
	 * onActivityResult. executePendingTransactions makes the fragment findable by tag right away.
	 */
	private void loadFragment(Fragment f, String tag) {
		FragmentManager fm = this.getSupportFragmentManager();
		FragmentTransaction tran = fm.beginTransaction();
		if (tag.equals("ACCESSORY")) {
			tran.replace(R.id.accDetailsFrameView, f, tag);
		} else {
			tran.replace(R.id.listFragmentLayout, f, tag);
		}
		tran.commitAllowingStateLoss();
		fm.executePendingTransactions();
	}

	/**
	 * Does nothing while no list fragment is attached.
	 */
	private void updateListFragment(String url, Bitmap bitmap) {
		AccListFragment f = getListFragment();
		if (f != null) {
			f.updateImage(url, bitmap);
		}
	}

	/**
	 * Stores the title, the parameter map, the checked sort id and both direction flags. onCreate
	 * reads these back under the same keys.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString(TITLE, ((TextView) findViewById(R.id.title))
				.getText().toString());
		outState
				.putSerializable(Params.limit.name(), (Serializable) mParamsMap);

		outState.putInt(SORTING, mSortRg.getCheckedRadioButtonId());

		outState.putBoolean(SORTING + "1", isSumAscending);
		outState.putBoolean(SORTING + "0", isTitleAscending);

	}

	/**
	 * In landscape, a click on the model whose accessories the detail fragment already shows
	 * returns early, so no request is sent. Otherwise the manager's task is cancelled and
	 * GetAccessories is executed for the clicked model id.
	 */
	public void onListFragmentClick(int pos, ListFragmentTags type, String desc) {
		if (!mIsPortrait) {
			Fragment f = getSupportFragmentManager().findFragmentByTag(
					"ACCESSORY");
			if (f != null) {
				Parcelable[] accessories = f.getArguments().getParcelableArray(
						"ACCESSORY");
				Accessory[] accessrs = null;

				if (accessories != null) {
					int acceccoriesLength = accessories.length;
					accessrs = new Accessory[acceccoriesLength];
					for (int i = 0; i != acceccoriesLength; ++i) {
						accessrs[i] = (Accessory) accessories[i];
					}
				}

				long currentModelId = accessrs[0].modelId;

				if (currentModelId == mModels.get(pos).modelId) {
					return;
				}
			}
		}
		mDataManager.onTaskIsCancelled();
		execute(new GetAccessories(mParamsMap,
				mModels.get(pos).modelId));
	}

	/**
	 * Returns mAdapter when set, otherwise a new ModelsAdapter. The type argument is not
	 * consulted.
	 */
	public BaseAdapter getAdapter(ListFragmentTags type) {
    Log.d(TAG, "returning Models Adapter");
		return mAdapter == null ? new ModelsAdapter() : mAdapter;
	}

	/**
	 * Checks run in order: authentication, then error, then accessories present, then a generic
	 * error. Portrait starts the detail activity with request code 1, which onActivityResult
	 * handles. Landscape replaces the detail fragment.
	 */
	@Override
	public void handle(GetAccessoriesResult result) {

		if (result.isAuthenticationRequired) {
			authenticate();
		} else if (result.error != null) {
			Toast.makeText(this, result.error, Toast.LENGTH_SHORT).show();
		} else if (result.accessories != null) {
			if (mIsPortrait) {
				Intent i = new Intent(getApplicationContext(),
						AccessoryDetailsActivity.class);
				i.putExtra("ACCESSORY", result.accessories);
				i.putExtra(ListFragmentTags.TYPES.name(), 0);
				startActivityForResult(i, 1);
			} else {
				launchAccessoryFragment(result.accessories);
			}
		} else {
			Toast.makeText(this, R.string.error, Toast.LENGTH_SHORT).show();
		}
	}

  /**
   * Errors and empty pages are both reported to the manager with result.isBottom. On success the
   * parameters come from the result, so later requests use what the server returned.
   */
  @Override
  public void handle(SearchAccessoriesResult result) {
	  Log.d(TAG, "handling search result");
    if (result.isAuthenticationRequired) {
      authenticate();
    } else if (result.error != null) {
      Toast.makeText(this, result.error, Toast.LENGTH_SHORT).show();
      mDataManager.onLoadingError(result.isBottom, result.error);
    } else if (result.models == null || result.models.size() == 0) {
      Toast.makeText(this, R.string.noItems, Toast.LENGTH_SHORT).show();
      mDataManager.onLoadingError(result.isBottom, getString(R.string.noItems));
    } else {
      mParamsMap = new HashMap<>(result.params);
      if (mDataManager != null) {
    	  mDataManager.newResult(result);
      }
    }
  }

	/**
	 * Reads mModels on every call. onNewData in the activity swaps that list, and this adapter's
	 * onNewData triggers the redraw.
	 */
	private class ModelsAdapter extends BaseAdapter implements DataManager.NewDataListener {

		public int getCount() {
			return mModels == null ? 0 : mModels.size();
		}

		public Object getItem(int position) {
			return mModels == null ? null : mModels.get(position).modelName;
		}

		public long getItemId(int position) {
			return mModels.get(position).modelId;
		}

		/**
		 * Rows are recycled, so every field is reset here. The tag is null unless an image
		 * download was requested, in which case it holds the thumbnail URL.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			View v;
			if (convertView == null) {
				LayoutInflater inf = LayoutInflater
						.from(AccessoryModelsActivity.this);
				v = inf.inflate(R.layout.accessory_item, parent, false);
			} else {
				v = convertView;
			}

			AccessoryModel item = mModels.get(position);
			v.setTag(null);

			TextView minPriceTV = (TextView) v.findViewById(R.id.minPrice);
			// With one offer only the price is shown. With more than one, the "from" text and a
			// newline come first. With zero offers, the not-available text is shown.
			if (item.offersCount > 0) {
				StringBuilder sb = new StringBuilder();
				if (item.offersCount > 1) {
					sb.append(getString(R.string.from)).append('\n');
				}
				minPriceTV.setText(sb.append(
						Accessory.floatToString2(item.minPrice)).toString());
			} else {
				minPriceTV.setText(R.string.notAvailable);
			}

			TextView titleTv = (TextView) v.findViewById(R.id.accTitle);
			titleTv.setText(item.title);
			TextView descriptionTV = (TextView) v
					.findViewById(R.id.accDescription);
			// Without a description, the row shows the count and a plural-adjusted label. For
			// example, 3 with an English label gives "3 versions".
			String description = item.description == null ? item.accessoriesCount
					+ " "
					+ AccessoryModelsActivity.getVersionsString(
							item.accessoriesCount,
							getString(R.string.versions))
					: item.description;
			descriptionTV.setText(description);

			ImageView seasonIV = (ImageView) v.findViewById(R.id.season);
			ImageView pikesIV = (ImageView) v.findViewById(R.id.pikes);
			// A season of -1 hides both icons. Any other value is used directly as a drawable
			// resource id.
			if (item.season == -1) {
				seasonIV.setVisibility(View.GONE);
				pikesIV.setVisibility(View.GONE);
			} else {
				seasonIV.setVisibility(View.VISIBLE);
				seasonIV.setImageResource(item.season);
				pikesIV.setVisibility(item.studded ? View.VISIBLE : View.GONE);
			}

			int id = R.drawable.empty;

			ImageView iv = ((ImageView) v.findViewById(R.id.accImage));
			// A thumbnail equal to the text "null" counts as missing, just like a null array.
			if (item.imageUrls == null
					|| item.imageUrls[0].thumbnail.equals("null")) {
				iv.setImageResource(id);
			} else {
				v.setTag(item.imageUrls[0].thumbnail);
				getImage(iv, item.imageUrls[0].thumbnail, id);
			}

			return v;
		}

    @Override
    public void onNewData() {
      notifyDataSetChanged();
    }

  }

	// Adjusts the plural form of the "versions" label to the given count
	public static String getVersionsString(int count, String versions) {
		// Only a label ending in 'и' gets the Cyrillic treatment: the first letter becomes 'м' and
		// the last is chosen by count.
		char[] v = versions.toCharArray();
		if (v[v.length - 1] == 'и') {
			v[0] = 'м';
			char last = 'й';
			// Counts whose last two digits are 5..20 keep 'й'. For 21, 21 % 100 = 21 and it ends
			// in "1", giving 'я'. For 104, it ends in "4", giving 'и'. For 12 the test fails, so
			// 'й' is kept.
			if (count % 100 < 5 || count % 100 > 20) {
				String c = Integer.toString(count);
				if (c.endsWith("1")) {
					last = 'я';
				} else if (c.endsWith("2") || c.endsWith("3")
						|| c.endsWith("4")) {
					last = 'и';
				}
			}
			v[v.length - 1] = last;
			versions = new String(v);
		} else if (count == 1) {
			versions = versions.replace("ns", "n");
		}
		return versions;
	}

	/**
	 * The default drawable is set before any download, so a recycled view never shows an old
	 * image. The loader is created lazily and registers this activity as its listener on first
	 * use.
	 */
	private void getImage(ImageView iv, String source, int defaultDrawable) {
		String url = SyroniaImageLoader.getPath(source);
		iv.setImageResource(defaultDrawable);

		// Paths equal to "no-image.png" or "null" get no download and keep the default drawable.
		if (!(url.equals("no-image.png") || url.equals("null"))) {
			if (mImageLoader == null) {
				mImageLoader = SyroniaImageLoader.getLoader(false);
				mImageLoader.registerListener(this);
			} 
			mImageLoader.download(source, iv, defaultDrawable);
		}
	}

	/**
	 * This mirrors onPause: the image listener and the data manager are registered again. The
	 * fragment gets an update with an empty URL and a null bitmap.
	 */
	protected void onResume() {
		super.onResume();
		if (mImageLoader == null) {
		  mImageLoader = SyroniaImageLoader.getLoader(false);
		}
		mImageLoader.registerListener(this);
		updateListFragment("", null);
		
		if (mDataManager != null) {
			mDataManager.register(this);
		} 
	}

	protected void onPause() {
		super.onPause();
		if (mImageLoader != null) {
		  mImageLoader.unregisterListener(this);
		}
		if (mDataManager != null) {
			mDataManager.unregister();
		}
	}

  private void launchAccessoryFragment(Accessory[] accessories) {
		Fragment f = new AccessoryFragment();
		Bundle b = new Bundle();
		b.putParcelableArray("ACCESSORY", accessories);
		f.setArguments(b);
		loadFragment(f, "ACCESSORY");
	}

	/**
	 * Request 1 comes back from the detail activity. If the screen is now landscape, the returned
	 * accessories are shown in the side fragment.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case 1:
			if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE
					&& !mIsPortrait) {
				Parcelable[] accessories = data
						.getParcelableArrayExtra("ACCESSORY");
				if (accessories != null) {
					int acceccoriesLength = accessories.length;
					Accessory[] accessrs = new Accessory[acceccoriesLength];
					for (int i = 0; i != acceccoriesLength; ++i) {
						accessrs[i] = (Accessory) accessories[i];
					}
					launchAccessoryFragment(accessrs);
				}
			} 
			break;
		// A search result resets sorting and replaces the parameters with a copy of the returned
		// map. When a manager exists, it also stops the current task, starts a new search and
		// shows the returned title.
		case SEARCH: 
			if (data != null) { //event for updating DataManager
				resetSorting();
				
				mParamsMap = new HashMap<>((Map<String, String>) data.getSerializableExtra(REQUEST_BUNDLE));
				if (mDataManager != null) {
				  stopCurrentTask();
					mDataManager.setDataInteraction(new SearchAccessories(mParamsMap, 0));
					TextView tv = (TextView) findViewById(R.id.title);
					tv.setText(data.getStringExtra(TITLE));
				}
			}
			break;
		}
	}

	/**
	 * Title ascending is checked again, and both flags return to true.
	 */
	private void resetSorting() {
		isTitleAscending = true;
		isSumAscending = true;
		mSortRg.check(mTitlesRb.getId());
		setTitleSortingDrawable(); //reseting sorting because of new search activated
	}

	/**
	 * Forwards all of this activity's extras and adds the "AccessoryModelsActivity" extra key. The
	 * result is handled under SEARCH.
	 */
	public void onSearch(View v) {
		Intent i = new Intent(getApplicationContext(),
				AccSearchActivity.class);
		i.putExtras(getIntent());
		i.putExtra("AccessoryModelsActivity", "");

		startActivityForResult(i, SEARCH);
	}

	public void onImageDownloadIsFinished(String url, Bitmap bitmap) {
		updateListFragment(url, bitmap);
	}

	/**
	 * Only the first call builds the manager. The limit is parsed from the limit parameter, and
	 * the new mModels list is given to the manager together with the first SearchAccessories.
	 */
	@Override
	public void initDataManager(BaseAdapter adapter) {
		if (mDataManager == null) {
		  //the adapter argument is not used here
      int limit = SyroniaUtils.getInt(mParamsMap.get(Params.limit.name()));
      Log.d(TAG, "initing DM, limit = " + limit);
      mModels = new ArrayList<>();
      mDataManager = new DataManager<>(limit,
          ACCESSORIES_MAX_SIZE,
          new SearchAccessories(mParamsMap, 0),
          this,
          mModels,
          getString(R.string.no_data));
		}
	}

	/**
	 * Returns null unless the fragment under the TYPES tag is an AccListFragment.
	 */
	private AccListFragment getListFragment() {
    FragmentManager fm = this.getSupportFragmentManager();
    Fragment f = fm.findFragmentByTag(ListFragmentTags.TYPES
        .name());
    if (f instanceof AccListFragment) {
      return (AccListFragment) f;
    }
    return null;
  }

  /**
   * Only GetAccessories reaches the base start handling. Search loads show progress through
   * onRequestingTop and onRequestingBottom instead.
   */
  @Override
  public void onInteractionStarted(ISyroniaInteraction i) {
    if (i instanceof GetAccessories) {
      super.onInteractionStarted(i);
    }
  }

  /**
   * Copies the list, so later changes to the manager's list don't alter what the adapter reads
   * until the next call.
   */
  @Override
  public void onNewData(List<AccessoryModel> data) {
    mModels = new ArrayList<>(data);
  }

  /**
   * Expects the list fragment to be attached, since it calls the fragment directly.
   */
  @Override
  public DataManager.DataListView getListView() {
    AccListFragment f = getListFragment();
    return new DataManager.DataListView(f.getListView(), (ModelsAdapter) f.getAdapter());
  }

  @Override
  public void setAdapter(ListAdapter adapter) {
    AccListFragment f = getListFragment();
    f.setAdapter();

  }

  /**
   * Stored under DataManager.TAG, the key that onCreate reads back.
   */
  @Override
  protected void onSaveNonConfigData(Map<String, Object> map) {
    map.put(DataManager.TAG, mDataManager);
  }

  /**
   * Cancelled searches skip the base handling. Cancellations of every other interaction go through
   * it.
   */
  @Override
  public void onInteractionCancelled(ISyroniaInteraction i) {
    if (!(i instanceof SearchAccessories)) {
      super.onInteractionCancelled(i);
    }
  }

  @Override
  public boolean isDataInteractionInProcess() {
    return getInteraction() instanceof SearchAccessories;
  }

  /**
   * Top and bottom loading share this single progress bar.
   */
  @Override
  public void onRequestingTop(boolean show) {
    findViewById(R.id.progressBarModels).setVisibility(show ?
            View.VISIBLE : View.GONE);
  }

  @Override
  public void onRequestingBottom(boolean show) {
    findViewById(R.id.progressBarModels).setVisibility(show ?
        View.VISIBLE : View.GONE);
  }

  /**
   * An expired session starts authentication and closes this screen.
   */
  @Override
  public void handle(SessionHasExpiredResult result) {
    authenticate(true);
    finish();
  }

  public static final int TITLES = 0;

	public static final int DETAILS = 1;
}
