/*
 * Shows a sortable list of accessories, or of shop offers for accessories when the intent carries
 * OFFERS, and shows one item's details either in a separate activity in portrait or in a side pane
 * in landscape. onCreate reads the intent arrays, wires two radio buttons that pick the sort key
 * and flip its direction, and adds the list fragment. getAdapter builds the adapter for that list,
 * and initDataManager keeps the adapter it is handed so later sorts can refresh it. mAccessories
 * and mOffersInfo are shared by the sorters, adapters and click handlers, and a list position
 * indexes straight into them.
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
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.syronia.client.SyroniaImageLoader;
import com.syronia.client.DataManager;
import com.syronia.client.R;
import com.syronia.client.activities.fragments.accessories.AccListFragment;
import com.syronia.client.activities.fragments.accessories.AccessoryFragment;
import com.syronia.client.db.objects.Accessory;

import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;

public class AccessoryActivity extends BaseActivity
		implements AccListFragment.ListFragmentListener, SyroniaImageLoader.ImageDownloadListener {
	private static final String TAG = "AccessoryActivity";

	/**
	 * Rows shown in the list; in offer mode getAdapter rebuilds it so index i matches
	 * mOffersInfo[i].
	 */
	private Accessory[] mAccessories;
	/**
	 * Non-null only when the intent has OFFERS, and its presence switches every branch below into
	 * offer mode.
	 */
	private Accessory.OfferInfo[] mOffersInfo;
	/**
	 * Both direction flags start false; each sort button flips its own flag, and a true flag
	 * reverses that key's comparator.
	 */
	private boolean mIsPortrait, isTitleAscending = false, isSumAscending = false;
	/**
	 * Sort key: 0 for title or shop name, 1 for price; the click handlers only ever set these two
	 * values.
	 */
	private int mSort = 0;
	private SyroniaImageLoader mImageLoader;
    private RadioGroup mSortRg;
    private RadioButton mTitlesRb, mSumRb;
	/**
	 * Null until initDataManager runs, and while null notifyAdapter rebuilds the list fragment
	 * instead of refreshing.
	 */
	private DataManager.NewDataListener mAdapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.accessories_view);
		findViewById(R.id.searchButton).setVisibility(View.GONE);
		TextView titleTv = (TextView)findViewById(R.id.title);
		titleTv.setText(getIntent().getStringExtra("TITLE"));
		// Orientation is read once here and decides between launching a details activity and
		// filling the side pane.
		mIsPortrait = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
		Parcelable[] pp = getIntent().getParcelableArrayExtra("DATA");
		if (pp != null) {
			mAccessories = new Accessory[pp.length];
			int i = 0;
			for (Parcelable p : pp) {
				mAccessories[i++] = (Accessory) p;
			}
		}
		// An OFFERS extra overrides DATA: mAccessories is rebuilt from each offer's accessory, so
		// both arrays have the same length.
		Parcelable[] op = getIntent().getParcelableArrayExtra("OFFERS");
		if (op != null) {
			mOffersInfo = new Accessory.OfferInfo[op.length];
			mAccessories = new Accessory[op.length];
			int i = 0;
			for (Parcelable p : op) {
				mOffersInfo[i] = (Accessory.OfferInfo)p;
				mAccessories[i++] = ((Accessory.OfferInfo)p).accessory;
			}
		}
        mSortRg = (RadioGroup)findViewById(R.id.sortRadioGroup);
        // Only one arrow shows at a time: checking one button blanks the other button's drawable.
        mSortRg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                switch (checkedId) {
                    case R.id.titlesSort:
                        mSumRb.setButtonDrawable(R.drawable.empty);
                        break;
                    case R.id.sumSort:
                        mTitlesRb.setButtonDrawable(R.drawable.empty);
                        break;
                    default:
                        break;

                }
            }
        });
        mTitlesRb = (RadioButton)findViewById(R.id.titlesSort);
        mTitlesRb.setChecked(true);
        // Title sort starts checked with the down arrow, matching isTitleAscending being false.
        mTitlesRb.setButtonDrawable(R.drawable.img_arrow_down);
        mTitlesRb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The drawable shows the direction about to take effect: with the flag false the
                // up arrow is set, then the flag becomes true and the comparator is reversed.
                if (mAccessories != null) {
                    ((RadioButton)v).setButtonDrawable(
                            isTitleAscending ? R.drawable.img_arrow_down : R.drawable.img_arrow_up);
                    mSort = 0;
                    isTitleAscending = !isTitleAscending;

                    sortData();
                    notifyAdapter();
                }
            }
        });
        mSumRb = (RadioButton)findViewById(R.id.sumSort);
        // The column label is inserted before ", " and the currency string, so offer mode gets the
        // price label and plain mode the minimum price label.
        StringBuilder sb = new StringBuilder(", ").append(getString(R.string.rub));
        if (mOffersInfo != null) {
            mTitlesRb.setText(R.string.shop);
            mSumRb.setText(sb.insert(0, getString(R.string.price)).toString());
        } else {
            mSumRb.setText(sb.insert(0, getString(R.string.minPrice)).toString());
        }
        mSumRb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mAccessories != null) {
                    ((RadioButton)v).setButtonDrawable(
                            isSumAscending ? R.drawable.img_arrow_down : R.drawable.img_arrow_up);
                    mSort = 1;
                    isSumAscending = !isSumAscending;

                    sortData();
                    notifyAdapter();
                }
            }
        });
		// On recreation the saved array and title replace the intent values, and init is skipped
		// because the fragment manager restores the list fragment; mOffersInfo still comes from
		// the intent.
		if (savedInstanceState != null) {
			Parcelable[] pa = savedInstanceState.getParcelableArray("DATA");
			if (pa != null) {
				mAccessories = new Accessory[pa.length];
				int i = 0;
				for (Parcelable p : pa) {
					mAccessories[i++] = (Accessory) p;
				}
			}
			titleTv.setText(savedInstanceState.getString("TITLE"));
		} else {
			init();
		}
	}

    /**
     * Sorts in place whichever array the current row adapter reads.
     */
    private void sortData() {
        if (mOffersInfo == null) {
            sortAccessories();
        } else {
            sortOfferInfo();
        }
    }

    /**
     * Refreshes the registered adapter, or builds the list fragment when none exists yet, whose
     * adapter then comes from getAdapter, which sorts again.
     */
    private void notifyAdapter() {
        if (mAdapter != null) {
            Log.d(TAG, "adapter is just notified");
            mAdapter.onNewData();
        } else {
            init();
        }
    }

    /**
     * The list fragment is tagged TYPES so updateListFragment can find it later.
     */
    private void init() {
		Fragment f = new AccListFragment();
		Bundle bundle = new Bundle();
		bundle.putString(AccListFragment.ListFragmentTags.TYPES.name(), AccListFragment.ListFragmentTags.ITEMS.name());
		f.setArguments(bundle);
		loadFragment(false, f, AccListFragment.ListFragmentTags.TYPES.name());
	}

	/**
	 * isDetails picks the side pane container over the list container; replace drops any fragment
	 * already in that container.
	 */
	private void loadFragment(boolean isDetails, Fragment f, String tag) {
		FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
		if (isDetails) {
			fragmentTransaction.replace(R.id.accDetailsFrameView, f, tag);
		} else {
			fragmentTransaction.replace(R.id.listFragmentLayout, f, tag);
		}
		// Commit the transaction
		fragmentTransaction.commitAllowingStateLoss();
		// Runs the commit at once so the new fragment can be found by tag right after this call;
		// commitAllowingStateLoss avoids an exception when called after state was saved.
		fragmentManager.executePendingTransactions();
	}

    /**
     * Forwards an image to the list fragment only when it is present under the TYPES tag.
     */
    private void updateListFragment(String url, Bitmap bitmap) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        Fragment f = fragmentManager.findFragmentByTag(AccListFragment.ListFragmentTags.TYPES.name());
        if (f instanceof AccListFragment) {
            ((AccListFragment)f).updateImage(url, bitmap);
        }
    }

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Only the accessory array and title are saved; offers are read from the intent again.
		outState.putParcelableArray("DATA", mAccessories);
		outState.putString("TITLE", ((TextView) findViewById(R.id.title)).getText().toString());
	}

	/**
	 * pos indexes mAccessories, so it must match the row order from getAdapter. In portrait,
	 * AccessoryDetailsActivity gets the item and pos, which it returns as its result code; in
	 * landscape an AccessoryFragment tagged ACCESSORY replaces the side pane.
	 */
	@Override
	public void onListFragmentClick(int pos, AccListFragment.ListFragmentTags tag, String text) {
		if (mIsPortrait) {
			final Intent intent = new Intent(getApplicationContext(), AccessoryDetailsActivity.class);
			intent.putExtra("ACCESSORY", getVersionsList(mAccessories[pos]));
			intent.putExtra(AccListFragment.ListFragmentTags.TYPES.name(), pos);
			startActivityForResult(intent, 1);
		} else {
			Fragment f = getSupportFragmentManager().findFragmentByTag("ACCESSORY");
			if (f != null) {
				Parcelable[] pp = f.getArguments().getParcelableArray("ACCESSORY");
				if (pp != null) {
					Accessory[] accessories = new Accessory[pp.length];
					int i = 0;
					for (Parcelable p : pp) {
						accessories[i++] = (Accessory) p;
					}
				}
			}
			f = new AccessoryFragment();
			Bundle bundle = new Bundle();
			bundle.putParcelableArray("ACCESSORY", getVersionsList(mAccessories[pos]));
			f.setArguments(bundle);
			loadFragment(true, f, "ACCESSORY");
		}
	}

    /**
     * Builds the comparator for mSort; for example, mSort 1 with isSumAscending true sorts with
     * CompareBySum reversed.
     */
    private void sortAccessories() {
        Comparator<Accessory> c;
        switch (mSort) {
            case 0:
                c = new Accessory.CompareByRowDescription();
                if (isTitleAscending) {
                    c = Collections.reverseOrder(c);
                }
                break;
            case 1:
                c = new Accessory.CompareBySum();
                if (isSumAscending) {
                    c = Collections.reverseOrder(c);
                }
                break;
            default:
                c = new Accessory.CompareByTitle();
                break;
        }
        Arrays.sort(mAccessories, c);
    }

    /**
     * Same choice as sortAccessories but over offers; any other key falls back to ordering by
     * name.
     */
    private void sortOfferInfo() {
        Comparator<Accessory.OfferInfo> c;
        switch (mSort) {
            case 0:
                c = new Accessory.OfferInfo.CompareByName();
                if (isTitleAscending) {
                    c = Collections.reverseOrder(c);
                }
                break;
            case 1:
                c = new Accessory.OfferInfo.CompareByPrice();
                if (isSumAscending) {
                    c = Collections.reverseOrder(c);
                }
                break;
            default:
                c = new Accessory.OfferInfo.CompareByName();
                break;
        }
        Arrays.sort(mOffersInfo, c);
    }

    /**
     * In offer mode it sorts the offers, then rewrites mAccessories in that order, each entry
     * built from the offer's accessory and its chosen offer, so a position maps to the same item
     * in both arrays. Otherwise mAccessories is sorted and handed to the adapter by reference.
     */
    @Override
	public ArrayAdapter<String> getAdapter(AccListFragment.ListFragmentTags tag) {
		if (mOffersInfo != null) {
            sortOfferInfo();
			int i = 0;
			for (Accessory.OfferInfo oi : mOffersInfo) {
				mAccessories[i++] = new Accessory(oi.accessory, oi.accessory.offers[oi.offerIndex]);
			}
			return new OffersStringAdapter(AccessoriesTypesActivity.getAdapterStrings(mOffersInfo));
		} else {
            sortAccessories();
			return new VersionsStringAdapter(AccessoriesTypesActivity.getAdapterStrings(mAccessories), mAccessories);
        }
	}

	/**
	 * The default image is set first so a recycled view does not keep an old picture; paths equal
	 * to no-image.png or null skip the download. The loader is made on first use.
	 */
	private void getImage(ImageView image, String source, int def) {
		String path = SyroniaImageLoader.getPath(source);
		image.setImageResource(def);
		if (!path.equals("no-image.png") && !path.equals("null")) {
			if (mImageLoader == null) {
				mImageLoader = SyroniaImageLoader.getLoader(false);
			}
			mImageLoader.registerListener(this);
			mImageLoader.download(source, image, def);
		}
	}

	/**
	 * Registration here pairs with the unregister in onPause, and happens only once a loader has
	 * been created by getImage.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		if (mImageLoader != null) {
			mImageLoader.registerListener(this);
            updateListFragment("", null);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (mImageLoader != null) {
			mImageLoader.unregisterListener(this);
		}
	}

	/**
	 * AccessoryDetailsActivity sets its result code to the clicked position and finishes in
	 * landscape, so after rotating during details the same item opens in the side pane.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 1 && getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			onListFragmentClick(resultCode, null, null);
		}
	}

	/**
	 * Wraps one accessory in a one-element array, the form both the details activity and
	 * AccessoryFragment receive under ACCESSORY.
	 */
	private static Accessory[] getVersionsList(Accessory accessory) {
		Accessory[] versions = { accessory };
		return versions;
	}

	@Override
	public void onImageDownloadIsFinished(String urlString, Bitmap bitmap) {
        updateListFragment(urlString, bitmap);
	}

	/**
	 * The cast needs an adapter that implements NewDataListener, as both row adapters here do.
	 */
	@Override
	public void initDataManager(BaseAdapter adapter) {
		mAdapter = (DataManager.NewDataListener) adapter;
	}

	/**
	 * Row adapter for offer mode; it reads mOffersInfo by position, so an in-place sort shows
	 * after notifyDataSetChanged.
	 */
	private class OffersStringAdapter extends ArrayAdapter<String> implements DataManager.NewDataListener {
		public OffersStringAdapter(String[] titles) {
			super(AccessoryActivity.this, R.layout.accessory_offer_row, titles);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View container;
			if (convertView == null) {
				container = LayoutInflater.from(AccessoryActivity.this).inflate(R.layout.accessory_offer_row, parent, false);
			} else {
				container = convertView;
			}
			// The position is kept in the view tag because the recycled view and its listeners
			// outlive this call.
			container.setTag(position);
			container.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onListFragmentClick((Integer) v.getTag(), null, getItem((Integer) v.getTag()));
				}
			});
			View buyView = container.findViewById(R.id.buyLayout);
			StringBuilder priceSb = new StringBuilder();
			// Only portrait rows get the buy handler, which opens AccessoryOrderActivity for that
			// offer, and a price prefix followed by a space.
			if (mIsPortrait) {
				buyView.setTag(position);
				buyView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						final Intent intent = new Intent(getApplicationContext(), AccessoryOrderActivity.class);
						intent.putExtra("DATA", mOffersInfo[(Integer) v.getTag()]);
						startActivity(intent);
					}
				});
				priceSb.append(getString(R.string.for4)).append(' ');
			}
			((TextView) container.findViewById(R.id.minPrice)).setText(priceSb.append(Accessory.floatToString2(mOffersInfo[position].accessory.offers[mOffersInfo[position].offerIndex].price)));
			((TextView) container.findViewById(R.id.accShopName)).setText(mOffersInfo[position].accessory.offers[mOffersInfo[position].offerIndex].shop.name);
			((TextView) container.findViewById(R.id.accDetailedTitle)).setText(mOffersInfo[position].accessory.getRowDescription());
			// Placeholder shown while a thumbnail downloads or when there is none.
			int drawableResourceId = R.drawable.empty;
			ImageView imageView = (ImageView) container.findViewById(R.id.accImage);
			Accessory.ImageUrl[] iu = mOffersInfo[position].accessory.imageUrls;
			// Only the thumbnail of the first image is used; a non-null array is assumed to have
			// at least one entry. With no thumbnail a recycled row gets the default image back.
			if (iu != null && !iu[0].thumbnail.equals("null")) {
				getImage(imageView, iu[0].thumbnail, drawableResourceId);
			} else {
				imageView.setImageResource(drawableResourceId);
			}
			return container;
		}

		@Override
		public void onNewData() {
			this.notifyDataSetChanged();
		}
	}

	/**
	 * Row adapter for plain accessories; mItems is the very array in mAccessories, so sorting that
	 * array reorders these rows.
	 */
	private class VersionsStringAdapter extends ArrayAdapter<String> implements DataManager.NewDataListener {
		private final Accessory[] mItems;

		public VersionsStringAdapter(String[] titles, Accessory[] items) {
			super(AccessoryActivity.this, R.layout.acc_model_row, titles);
			mItems = items;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View container;
			if (convertView == null) {
				container = LayoutInflater.from(AccessoryActivity.this).inflate(R.layout.acc_model_row, parent, false);
			} else {
				container = convertView;
			}
            String priceText;
            double minPrice = mItems[position].minPrice;
            // A minPrice of exactly 0 shows the not-available text instead of a number.
            if (minPrice !=0) {
                priceText = Accessory.floatToString2(minPrice);
            } else {
                priceText = getString(R.string.notAvailable);
            }
			((TextView) container.findViewById(R.id.medPrice)).setText(priceText);
			((TextView) container.findViewById(R.id.accModelTitle)).setText(mItems[position].getRowDescription());
			return container;
		}

		@Override
		public void onNewData() {
			this.notifyDataSetChanged();
		}
	}

	/**
	 * Opens the search activity with every extra of this activity's intent, so it gets the same
	 * DATA, OFFERS and TITLE.
	 */
	public void onSearch(View v) {
		final Intent intent = new Intent(getApplicationContext(), AccSearchActivity.class);
		intent.putExtras(getIntent());
		startActivity(intent);
	}
}
