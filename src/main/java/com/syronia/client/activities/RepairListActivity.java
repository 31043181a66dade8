/*
 * Activity that shows a searchable, sortable list of repair services, with each row's distance
 * from the device's current fix. When a GetServicesResult arrives, handle stores the full list and
 * triggers a rating sort. updateScreen then picks either the search results or the full list as
 * mUpdateList, and that list is both what the sort buttons sort in place and what the adapter
 * shows. Location is seeded in onStart from last known fixes, refreshed by a listener between
 * onStart and onStop, and may be moved to GPS when a fix is coarse. onResume decides whether to
 * load guides, fetch services and options, read the database or just resume image callbacks.
 */
package com.syronia.client.activities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.syronia.client.SyroniaImageLoader;
import com.syronia.client.IGuidesLoadingListener;
import com.syronia.client.R;
import com.syronia.client.activities.fragments.ProgressFragment;
import com.syronia.client.db.objects.Service;
import com.syronia.client.db.objects.comparators.ServiceSortByLocation;
import com.syronia.client.db.objects.comparators.ServiceSortByName;
import com.syronia.client.db.objects.comparators.ServiceSortByRating;
import com.syronia.client.interactions.db.ReadServiceDb;
import com.syronia.client.interactions.net.GetServicesResult;
import com.syronia.client.interactions.net.SessionHasExpiredResult;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class RepairListActivity extends BaseActivity implements IGuidesLoadingListener,
		SyroniaImageLoader.ImageDownloadListener {

	/**
	 * Adapter that holds the given list by reference, not a copy, so sorting mUpdateList in place
	 * reorders the rows on the next notify. Each time the list is replaced, the row click listener
	 * is rebuilt so that a clicked position indexes this same list.
	 */
	public class ServicesAdapter extends BaseAdapter {
		private List<Service> mServices;

		public ServicesAdapter(List<Service> serviceList) {
			mServices = serviceList;
			setNewOnClickListener(mServices);
		}

		public void onNewData(List<Service> serviceList) {
			mServices = serviceList;
			setNewOnClickListener(mServices);
			notifyDataSetChanged();
		}

		/**
		 * Rows are recycled, so every view a row touches is reset on each call and no value from a
		 * previous row is left showing.
		 */
		public View getView(int pos, View inView, ViewGroup parent) {
			View v = inView;
			if (v == null) {
				LayoutInflater inflater = LayoutInflater.from(RepairListActivity.this);
				v = inflater.inflate(R.layout.service_row, parent, false);
			}

			TextView distanceTv = (TextView) v.findViewById(R.id.distance);
			TextView distanceMeasureTv = (TextView) v.findViewById(R.id.distanceMeasure);
			// The unit label starts hidden and is shown only when a distance is computed, so a
			// recycled row does not keep it after the fix is lost.
			distanceMeasureTv.setVisibility(View.GONE);
			if (mLocation != null) {
				float[] results = new float[1];
				Location.distanceBetween(mLocation.getLatitude(), mLocation.getLongitude(),
						mServices.get(pos).latitude, mServices.get(pos).longitude, results);
				if (results != null) {
					// results[0] is in metres; dividing by 100, rounding and dividing by 10 gives
					// kilometres to one decimal, e.g. 2345 m gives 23.45, rounds to 23, shows 2.3.
					Float distanceToDisplay = (float) Math.round(results[0] / 100) / 10;
					distanceTv.setText(Float.toString(distanceToDisplay));
					distanceTv.setVisibility(View.VISIBLE);
					distanceMeasureTv.setVisibility(View.VISIBLE);
				}
			} else {
				distanceTv.setText("");
				distanceTv.setVisibility(View.GONE);
			}

			// Pin choice: gray by default, white when the service has specific makes (this wins
			// over services), yellow when it has only specific services.
			int imageResource = R.drawable.ico_pingray_big;
			if (mServices.get(pos).hasSpecificMakes) {
				imageResource = R.drawable.ico_pinwhite_big;
			} else if (mServices.get(pos).hasSpecificServices) {
				imageResource = R.drawable.ico_pinyellow_big;
			}

			ImageView imageView = (ImageView) v.findViewById(R.id.serviceImage);
			// The pin is set first so the row shows it when there is no logo and while a logo is
			// downloading.
			imageView.setImageResource(imageResource);
			// A logo URL holding the literal text "null" is treated the same as no URL.
			if ((mServices.get(pos).logoUrl != null) && (!mServices.get(pos).logoUrl.equals("null"))) {
				getImage(imageView, mServices.get(pos).logoUrl, imageResource);
			}

			((TextView) v.findViewById(R.id.serviceTitle)).setText(mServices.get(pos).name);
			((TextView) v.findViewById(R.id.serviceAddress)).setText(mServices.get(pos).streetAddress);
			((RatingBar) v.findViewById(R.id.serviceRating)).setRating((float) mServices.get(pos).rating);

			return v;
		}

		@Override
		public int getCount() {
			// Before data arrives the list is null, so the adapter reports zero rows instead of
			// throwing.
			return mServices == null ? 0 : mServices.size();
		}

		@Override
		public Object getItem(int position) {
			return mServices == null ? null : mServices.get(position);
		}

		@Override
		public long getItemId(int position) {
			return mServices == null ? 0 : mServices.get(position).id;
		}
	}

	/**
	 * Live filter: each text change rebuilds mSearchList from mServiceList in its current order,
	 * and updateScreen then shows it.
	 */
	private final class SearchWatcher implements TextWatcher {
		@Override
		public void afterTextChanged(Editable s) {

		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {

		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			// Typing before the first load does nothing, since there is nothing to filter.
			if (mServiceList == null) {
				return;
			}
			// Empty text drops the filter, and updateScreen falls back to the full list.
			if (s.length() == 0) {
				mSearchList = null;
			} else {
				mSearchList = new ArrayList<Service>();
				for (Service ser : mServiceList) {
					// Matches case-insensitively with US locale lowering, and also by exact-case
					// substring.
					if (ser.name.toLowerCase(Locale.US).contains((s.toString().toLowerCase(Locale.US))) || ser.name.contains(s.toString())) {
						mSearchList.add(ser);
					}
				}
			}
			updateScreen();
		}
	}

	public static final String ACCURACY = "ACCURACY";
	public static final String LATITUDE = "LATITUDE";
	public static final String LOCATION_PROVIDER = "LOCATION_PROVIDER";
	public static final String LONGITUDE = "LONGITUDE";
	/**
	 * Accuracy threshold in metres; it also serves as the minimum distance, in metres, between
	 * location updates.
	 */
	private static final float NECESSARY_ACCURACY = 100.0F;
	private static final int OPTIONS = 2;
	/**
	 * Five minutes in milliseconds, used both as the minimum update interval and as the age past
	 * which compareLocations treats a fix as stale.
	 */
	private static final int PERIOD = 300000;
	public static final String SORTING = "SORTING";

	/**
	 * Each flag selects the direction the next click applies; it is flipped after every sort, so
	 * successive clicks alternate between the comparator's order and its reverse.
	 */
	private boolean isRatingAscending = true;
	private boolean isAlphaAscending = false;
	private boolean isLocationAscending = false;

	private RadioButton mAlphaRb;
	private ListView mServiceListView;
	private EditText mServiceSearchTe;
	private ServicesAdapter mAdapter;
	private RadioButton mRatingRb;
	private RadioButton mLocationRb;
	private List<Service> mServiceList;

	private LocationManager mLocationManager;
	private LocationListener mLocationListener;
	private String mLocationProviderName;
	private Location mLocation;

	/**
	 * A null mSearchList means no filter is active; mUpdateList is the list currently shown and
	 * sorted.
	 */
	private List<Service> mSearchList;
	private List<Service> mUpdateList;

	private SyroniaImageLoader mImageLoader;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.services);

		View newServiceBt = findViewById(R.id.newService);
		newServiceBt.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(getApplicationContext(), AddServiceActivity.class));
			}
		});

		mServiceListView = (ListView) findViewById(R.id.servicesList);
		mServiceSearchTe = (EditText) findViewById(R.id.editSearch);
		mServiceSearchTe.addTextChangedListener(new SearchWatcher());

		mRatingRb = (RadioButton) findViewById(R.id.ratingSort);
		mAlphaRb = (RadioButton) findViewById(R.id.alphaSort);
		mLocationRb = (RadioButton) findViewById(R.id.locationSort);

		// Both lists are still null at creation, so the sort buttons do nothing until data has
		// been loaded.
		mUpdateList = (mSearchList != null) ? mSearchList : mServiceList;

		mRatingRb.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mUpdateList != null) {
					// Sorts the shown list in place and swaps the arrow icon, then updateScreen
					// pushes the reordered list to the adapter.
					Collections.sort(mUpdateList, isRatingAscending ? new ServiceSortByRating()
							: Collections.reverseOrder(new ServiceSortByRating()));
					((RadioButton) v).setButtonDrawable(isRatingAscending ? R.drawable.img_rating_down
							: R.drawable.img_rating_up);
					isRatingAscending = !isRatingAscending;
					updateScreen();
				}
			}
		});

		mAlphaRb.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mUpdateList != null) {
					Collections.sort(mUpdateList, isAlphaAscending ? new ServiceSortByName()
							: Collections.reverseOrder(new ServiceSortByName()));
					((RadioButton) v).setButtonDrawable(isAlphaAscending ? R.drawable.img_alphabet_up
							: R.drawable.img_alphabet_down);
					isAlphaAscending = !isAlphaAscending;
					updateScreen();
				}
			}
		});

		mLocationRb.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mUpdateList != null) {
					// The comparator takes the fix as it is at click time; the button is hidden
					// while mLocation is null.
					Collections.sort(mUpdateList, isLocationAscending ? new ServiceSortByLocation(
							mLocation) : Collections.reverseOrder(new ServiceSortByLocation(mLocation)));
					((RadioButton) v).setButtonDrawable(isLocationAscending ? R.drawable.img_arrow_up
							: R.drawable.img_arrow_down);
					isLocationAscending = !isLocationAscending;
					updateScreen();
				}
			}
		});

		// Rebuilds only provider, accuracy, latitude and longitude as saved by
		// onSaveInstanceState; a restored fix stops onStart from reading last known fixes.
		if (savedInstanceState != null) {
			String provider = savedInstanceState.getString(LOCATION_PROVIDER);
			if (provider != null) {
				mLocation = new Location(provider);
				mLocation.setAccuracy(savedInstanceState.getFloat(ACCURACY));
				mLocation.setLatitude(savedInstanceState.getDouble(LATITUDE));
				mLocation.setLongitude(savedInstanceState.getDouble(LONGITUDE));
			}
		}

		mLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		mLocationListener = new LocationListener() {

			@Override
			public void onLocationChanged(Location location) {
				updateLocation(location);
			}

			@Override
			public void onStatusChanged(String provider, int status, Bundle extras) {

			}

			@Override
			public void onProviderEnabled(String provider) {

			}

			@Override
			public void onProviderDisabled(String provider) {

			}

		};
		// Prefers the network provider and otherwise asks for the best provider, enabled or not,
		// with no criteria; if that is null, onStart never requests updates.
		mLocationProviderName = LocationManager.NETWORK_PROVIDER;
		if (mLocationManager.getProvider(mLocationProviderName) == null) {
			mLocationProviderName = mLocationManager.getBestProvider(new Criteria(), false);
		}
	}

	// Chooses the more reliable of two fixes by age, presence of accuracy and accuracy value
	private Location compareLocations(Location currentBestInaccurateLocation, Location locationToVerify) {
		final Location bestInaccurateLocation;
		if (currentBestInaccurateLocation == null) {
			bestInaccurateLocation = locationToVerify;
		} else if (locationToVerify == null) {
			bestInaccurateLocation = currentBestInaccurateLocation;
		} else {
			// Ages are measured from now; a negative age means the fix is stamped in the future.
			Date now = new Date();
			long timeDiffForCurrentLocation = now.getTime() - currentBestInaccurateLocation.getTime();
			long timeDiffForLocationToVerify = now.getTime() - locationToVerify.getTime();
			// A future-stamped fix loses to one that is not; when both are future-stamped, the
			// current one is kept.
			if (timeDiffForCurrentLocation < 0) {
				if (timeDiffForLocationToVerify < 0) {
					bestInaccurateLocation = currentBestInaccurateLocation;
				} else {
					bestInaccurateLocation = locationToVerify;
				}
			} else {
				if (timeDiffForLocationToVerify < 0) {
					bestInaccurateLocation = currentBestInaccurateLocation;
				} else {
					// A fix with an accuracy value beats one without; when neither has one, the
					// newer fix wins, and equal times go to locationToVerify.
					if (!currentBestInaccurateLocation.hasAccuracy()) {
						if (!locationToVerify.hasAccuracy()) {
							if (currentBestInaccurateLocation.getTime() > locationToVerify.getTime()) {
								bestInaccurateLocation = currentBestInaccurateLocation;
							} else {
								bestInaccurateLocation = locationToVerify;
							}
						} else {
							bestInaccurateLocation = locationToVerify;
						}
					} else {
						if (!locationToVerify.hasAccuracy()) {
							bestInaccurateLocation = currentBestInaccurateLocation;
						} else {
							// When both have accuracy and both are older than five minutes, the
							// smaller radius wins; when only one is older, the fresher one wins.
							if (timeDiffForCurrentLocation > PERIOD) {
								if (timeDiffForLocationToVerify > PERIOD) {
									if (currentBestInaccurateLocation.getAccuracy() < locationToVerify.getAccuracy()) {
										bestInaccurateLocation = currentBestInaccurateLocation;
									} else {
										bestInaccurateLocation = locationToVerify;
									}
								} else {
									bestInaccurateLocation = locationToVerify;
								}
							} else {
								if (timeDiffForLocationToVerify > PERIOD) {
									bestInaccurateLocation = currentBestInaccurateLocation;
								} else {
									// Both fresh: fixes under 100 m are preferred, and the newer
									// of two such fixes wins. For example, a 50 m fix 20 s old is
									// kept over a 150 m fix 10 s old; when both are over 100 m,
									// the smaller radius wins.
									if (currentBestInaccurateLocation.getAccuracy() < NECESSARY_ACCURACY) {
										if (locationToVerify.getAccuracy() < NECESSARY_ACCURACY) {
											if (currentBestInaccurateLocation.getTime() > locationToVerify.getTime()) {
												bestInaccurateLocation = currentBestInaccurateLocation;
											} else {
												bestInaccurateLocation = locationToVerify;
											}
										} else {
											bestInaccurateLocation = currentBestInaccurateLocation;
										}
									} else {
										if (locationToVerify.getAccuracy() < NECESSARY_ACCURACY) {
											bestInaccurateLocation = locationToVerify;
										} else {
											if (currentBestInaccurateLocation.getAccuracy() < locationToVerify
													.getAccuracy()) {
												bestInaccurateLocation = currentBestInaccurateLocation;
											} else {
												bestInaccurateLocation = locationToVerify;
											}
										}
									}
								}
							}
						}
					}
				}
			}
		}
		return bestInaccurateLocation;
	}

	/**
	 * Stores every fix as it arrives. If a non-GPS fix is coarser than 100 m and a GPS provider
	 * exists, the listener is moved to GPS, removing it first so it is not registered twice.
	 */
	private void updateLocation(Location location) {
		mLocation = location;
		if ((!location.getProvider().equals(LocationManager.GPS_PROVIDER))
				&& (location.getAccuracy() > NECESSARY_ACCURACY)
				&& (mLocationManager.getProvider(LocationManager.GPS_PROVIDER) != null)) {
			mLocationManager.removeUpdates(mLocationListener);
			mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, PERIOD, NECESSARY_ACCURACY,
					mLocationListener);
		}
		// Redraws only when no interaction is running and data exists, so row distances follow the
		// new fix.
		if (!isInteractionInProcess()) {
			if (mServiceList != null) {
				updateScreen();
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Returning from the preferences screen started with OPTIONS reloads from the database
		// whatever the result code.
		if (requestCode == OPTIONS) {
			executeLoadingServices();
		}
	}

	private void executeLoadingServices() {
		execute(new ReadServiceDb(getApplicationContext()));
	}

	/**
	 * After guides load, the activity closes if services or options are still missing; otherwise
	 * it reads services from the database.
	 */
	@Override
	public void doneLoadingGuides() {
		dismissDialog("PROGRESS_TAG");
		if (!servicesAndOptionsExist()) {
			finish();
		} else {
			executeLoadingServices();
		}
	}

	@Override
	public void startLoadingGuides() {
		ProgressFragment.showDialog(this, true);
	}

	@Override
	public void handle(SessionHasExpiredResult result) {
		authenticate(true);
		finish();
	}

	@Override
	public void handle(GetServicesResult result) {
		// On error the message is shown and the screen closes.
		if (result.error != null) {
			Toast.makeText(getApplicationContext(), result.error, Toast.LENGTH_SHORT).show();
			finish();
		} else {
			// Search state is reset, and a null service list becomes an empty list so the search
			// and adapter always have a list to use.
			mUpdateList = null;
			mSearchList = null;
			if (result.services == null) {
				mServiceList = new ArrayList<Service>();
			} else {
				mServiceList = result.services;
			}
			mServiceSearchTe.setText("");
			// Clearing the flag makes the click sort in reversed comparator order and set the flag
			// back to true; the icon is then forced to the up arrow. The sort runs only if
			// mUpdateList is non-null, so it relies on updateScreen having run since that field
			// was cleared above.
			isRatingAscending = false;
			mRatingRb.performClick();
			mRatingRb.setButtonDrawable(R.drawable.img_rating_up);
		}
	}

	/**
	 * Picks the filtered or full list, creates the adapter on first use and refreshes the location
	 * sort button.
	 */
	private void updateScreen() {
		mUpdateList = (mSearchList != null) ? mSearchList : mServiceList;
		if (mAdapter == null) {
			mAdapter = new ServicesAdapter(mUpdateList);
			mServiceListView.setAdapter(mAdapter);
		} else {
			mAdapter.onNewData(mUpdateList);
		}
		setLocationRadioButtonVisibility();
	}

	private void setLocationRadioButtonVisibility() {
		if (mLocation != null) {
			mLocationRb.setVisibility(View.VISIBLE);
		} else {
			mLocationRb.setVisibility(View.GONE);
		}
	}

	/**
	 * The listener captures the exact list the adapter shows; because sorting is done in place on
	 * that object, clicked positions still match after a sort.
	 */
	private void setNewOnClickListener(final List<Service> services) {
		mServiceListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent(getApplicationContext(), ServiceInfoActivity.class);
				intent.putExtra("ID", services.get(position).id);
				startActivity(intent);
			}
		});
	}

	@Override
	public void onPause() {
		super.onPause();
		unregister();
		if (mImageLoader != null) {
			mImageLoader.unregisterListener(this);
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		// Runs only when a provider was found. A fix is seeded from last known locations only when
		// none is held, and when the chosen provider is not GPS the last GPS fix is weighed
		// against it. Updates are then requested every five minutes or 100 m until onStop removes
		// them.
		if (mLocationProviderName != null) {
			if (mLocation == null) {
				mLocation = mLocationManager.getLastKnownLocation(mLocationProviderName);
				if (!mLocationProviderName.equals(LocationManager.GPS_PROVIDER)) {
					Location additionalCurrentLocation = mLocationManager
							.getLastKnownLocation(LocationManager.GPS_PROVIDER);
					mLocation = compareLocations(additionalCurrentLocation, mLocation);
				}
			}
			mLocationManager.requestLocationUpdates(mLocationProviderName, PERIOD, NECESSARY_ACCURACY, mLocationListener);
		}
		setLocationRadioButtonVisibility();
	}

	@Override
	public void onResume() {
		super.onResume();
		register(this);
		// Nothing is started while an interaction is running; otherwise guides load first, then
		// services and options are fetched if absent.
		if (!isInteractionInProcess()) {
			if (isGuideLoaded()) {
				if (!servicesAndOptionsExist()) {
					getServiceListAndOtpions(this);
				} else {
					// Reloads from the database when the list is null or empty, or when the first
					// stored runtime user's city id differs from the first service's; otherwise
					// only image callbacks resume.
					if ((mServiceList == null) || mServiceList.isEmpty()
							|| (getHelper().getRunTimeUserDao().queryForAll().get(0).getCityId() != mServiceList.get(0).cityId)) {
						executeLoadingServices();
					} else {
						if (mImageLoader != null) {
							mImageLoader.registerListener(this);
						}
					}
				}
			} else {
				startLoadingGuides();
			}
		}
	}

	public void onDisplaySettings(View v) {
		Intent intent = new Intent(getApplicationContext(), RepairPreferencesActivity.class);
		startActivityForResult(intent, OPTIONS);
	}

	/**
	 * Records in FILTER_PREFS that the map should open first, then switches to the map and closes
	 * this list.
	 */
	public void onMapView(View v) {
		SharedPreferences prefs = getSharedPreferences("FILTER_PREFS", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("START_WITH_MAP", true);
		editor.commit();

		Intent intent = new Intent(getApplicationContext(), RepairMapActivity.class);
		startActivity(intent);

		finish();
	}

	private void getImage(ImageView image, String url, int imageResource) {
		// One loader is created lazily and reused; this activity registers as its listener on each
		// download request.
		if (mImageLoader == null) {
			mImageLoader = SyroniaImageLoader.getLoader(false);
		}
		mImageLoader.registerListener(this);
		mImageLoader.download(url, image, imageResource);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saved only when a fix exists; the fix time is not saved.
		if (mLocation != null) {
			outState.putDouble(LATITUDE, mLocation.getLatitude());
			outState.putDouble(LONGITUDE, mLocation.getLongitude());
			outState.putString(LOCATION_PROVIDER, mLocation.getProvider());
			outState.putFloat(ACCURACY, mLocation.getAccuracy());
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		mLocationManager.removeUpdates(mLocationListener);
	}

	@Override
	public void onProgressDialogCancelled() {
		finish();
	}

	@Override
	public void onImageDownloadIsFinished(String url, Bitmap image) {
		// Redrawing the visible rows runs getView again, so the downloaded logo is applied to the
		// rows.
		if (mServiceListView != null) {
			mServiceListView.invalidateViews();
		}
	}

}
