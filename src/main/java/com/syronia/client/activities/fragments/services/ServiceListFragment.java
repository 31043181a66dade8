/*
 * Lists the stored services with search, three sort toggles and distance to the user. onCreateView
 * reads the services from the local database, wires the search box and sort buttons and starts
 * location updates. Those updates are removed in onDestroyView. Search fills mSearchList from
 * mServiceList, and the sort buttons reorder in place whichever list is shown. updateScreen hands
 * the shown list to ServicesAdapter, which also rebinds item clicks so a tapped position opens
 * ServiceInfoActivity with that service's id. Location fixes reveal the location sort button and
 * per-row distances, and coarse non-GPS fixes switch updates to GPS when that provider exists.
 */
package com.syronia.client.activities.fragments.services;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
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

import com.syronia.client.SyroniaImageLoader;
import com.syronia.client.SyroniaManager;
import com.syronia.client.R;
import com.syronia.client.activities.AddServiceActivity;
import com.syronia.client.activities.ServiceInfoActivity;
import com.syronia.client.db.objects.Service;
import com.syronia.client.db.objects.comparators.ServiceSortByLocation;
import com.syronia.client.db.objects.comparators.ServiceSortByName;
import com.syronia.client.db.objects.comparators.ServiceSortByRating;
import com.syronia.client.interactions.db.ReadServiceDb;
import com.syronia.client.interactions.net.GetServicesResult;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class ServiceListFragment extends Fragment implements
		SyroniaImageLoader.ImageDownloadListener {

	/**
	 * Used in metres: as the minimum move between updates and as the accuracy limit for a good
	 * fix.
	 */
	private final static float NECESSARY_ACCURACY = 100f;
	/**
	 * 1000 * 60 * 5 = 300000 ms, used both as the update interval and as the age beyond which a
	 * fix counts as stale.
	 */
	private final static int PERIOD = 1000 * 60 * 5; // 5 minutes
	private static final int OPTIONS = 2;

	/**
	 * Each flag holds the direction the next click sorts in and flips after it; rating starts with
	 * the plain comparator, name and location with the reversed one.
	 */
	private boolean isRatingAscending = true;
	private boolean isAlphaAscending = false;
	private boolean isLocationAscending = false;

	/**
	 * mServiceList holds every loaded service; mSearchList is null when no search is active;
	 * mUpdateList is whichever one is shown and is the list the sort buttons reorder.
	 */
	private List<Service> mServiceList;
	private List<Service> mSearchList;
	private List<Service> mUpdateList;
	private ListView mServiceListView;
	private EditText mServiceSearchTe;
	private ServicesAdapter mAdapter;
	private SyroniaImageLoader mImageLoader;
	private RadioButton mRatingRb;
	private RadioButton mAlphaRb;
	private RadioButton mLocationRb;
	
	private LocationListener mLocationListener;
	private String mLocationProviderName;
	private LocationManager mLocationManager;
	private Location mLocation;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle in) {
		if (container == null) {
			return null;
		}
		View v = inflater.inflate(R.layout.services, container, false);
		v.findViewById(R.id.newService).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View arg0) {
						startActivity(new Intent(getActivity(),
								AddServiceActivity.class));

					}
				});

		mServiceListView = (ListView) v.findViewById(R.id.servicesList);
		mServiceSearchTe = (EditText) v.findViewById(R.id.editSearch);
		mServiceSearchTe.addTextChangedListener(new SearchWatcher());

		mRatingRb = (RadioButton) v.findViewById(R.id.ratingSort);
		mAlphaRb = (RadioButton) v.findViewById(R.id.alphaSort);
		mLocationRb = (RadioButton) v.findViewById(R.id.locationSort);

		// On first creation both lists are still null, so this stays null until updateScreen runs
		// at the end of this method.
		mUpdateList = mSearchList != null ? mSearchList : mServiceList;

		mRatingRb.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The sort works in place on the list the adapter already holds, so updateScreen
				// only needs to refresh it. A click before any data is loaded does nothing.
				if (mUpdateList != null) {
					Collections
							.sort(mUpdateList,
									isRatingAscending ? new ServiceSortByRating()
											: Collections
													.reverseOrder(new ServiceSortByRating()));
					((RadioButton) v)
							.setButtonDrawable(isRatingAscending ? R.drawable.img_rating_down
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
					Collections
							.sort(mUpdateList,
									isAlphaAscending ? new ServiceSortByName()
											: Collections
													.reverseOrder(new ServiceSortByName()));
					((RadioButton) v)
							.setButtonDrawable(isAlphaAscending ? R.drawable.img_alphabet_up
									: R.drawable.img_alphabet_down);
					isAlphaAscending = !isAlphaAscending;

					updateScreen();
				}
			}
		});

		mLocationRb.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The comparator takes the current fix; this button is visible only once mLocation
				// is non-null.
				if (mUpdateList != null) {
					Collections
							.sort(mUpdateList,
									isLocationAscending ? new ServiceSortByLocation(
											mLocation) : Collections
											.reverseOrder(new ServiceSortByLocation(
													mLocation)));
					((RadioButton) v)
							.setButtonDrawable(isLocationAscending ? R.drawable.img_arrow_up
									: R.drawable.img_arrow_down);
					isLocationAscending = !isLocationAscending;

					updateScreen();
				}
			}
		});

		// A saved-state bundle carrying a provider name rebuilds the last fix with its accuracy
		// and coordinates.
		if (in != null) {
			String provider = in.getString("LOCATION_PROVIDER");

			if (provider != null) {
				mLocation = new Location(provider);
				mLocation.setAccuracy(in.getFloat("ACCURACY"));
				mLocation.setLatitude(in.getDouble("LATITUDE"));
				mLocation.setLongitude(in.getDouble("LONGITUDE"));
			}
		}

		mLocationManager = (LocationManager) getActivity().getSystemService(
				Context.LOCATION_SERVICE);

		mLocationListener = new LocationListener() {

			@Override
			public void onStatusChanged(String provider, int status,
					Bundle extras) {
			}

			@Override
			public void onProviderEnabled(String provider) {

			}

			@Override
			public void onProviderDisabled(String provider) {

			}

			@Override
			public void onLocationChanged(Location location) {
				updateLocation(location);
			}
		};

		// The network provider is preferred; if the device lacks it, getBestProvider with empty
		// Criteria and enabledOnly false picks from every provider, enabled or not.
		mLocationProviderName = LocationManager.NETWORK_PROVIDER;

		if (mLocationManager.getProvider(mLocationProviderName) == null) {
			mLocationProviderName = mLocationManager.getBestProvider(
					new Criteria(), false);
		}
		// Fixes arrive at most every 5 minutes or 100 m of movement, until the view is destroyed.
		if (mLocationProviderName != null) {
			mLocationManager.requestLocationUpdates(mLocationProviderName,
					PERIOD, NECESSARY_ACCURACY, mLocationListener);
		}

		// The list is read from the local database, filtered as the list screen filters it.
		mServiceList = ((GetServicesResult) new ReadServiceDb(getActivity())
				.run(SyroniaManager.getInstance())).services;
		// The first call creates the adapter and the location button's visibility.
		updateScreen();

		return v;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		if (mLocationManager != null) {
			mLocationManager.removeUpdates(mLocationListener);
		}
	}
	  
	private void updateLocation(Location location) {

		mLocation = location;

		// A non-GPS fix looser than 100 m moves updates to GPS. For example, a network fix with
		// 500 m accuracy switches, while one at 60 m keeps the network provider. A fix with no
		// accuracy reports 0 and never switches.
		if (!location.getProvider().equals(LocationManager.GPS_PROVIDER)
				&& location.getAccuracy() > NECESSARY_ACCURACY) {

			if (mLocationManager.getProvider(LocationManager.GPS_PROVIDER) != null) {
				mLocationManager.removeUpdates(mLocationListener);
				mLocationManager.requestLocationUpdates(
						LocationManager.GPS_PROVIDER, PERIOD,
						NECESSARY_ACCURACY, mLocationListener);
			}
		}
		updateScreen();
	}
	
	/**
	 * Picks the better of two fixes. A null side loses. A fix timed in the future loses to one
	 * that is not. Between two fixes with no accuracy, the newer one wins, and a fix with accuracy
	 * beats one without. Between two fixes older than PERIOD, the more accurate one wins, and a
	 * fresh fix beats a stale one. Between two fresh fixes, if both are under 100 m the newer
	 * wins, if only one is under 100 m that one wins, and otherwise the more accurate wins.
	 */
	private Location compareLocations(Location l1, Location l2){
		if(l1==null){
			return l2;
		}
		if(l2==null){
			return l1;
		}
		// d1 and d2 are fix ages in ms; a negative age means the fix time is after the current
		// time. A fix 6 minutes old gives 360000, above PERIOD, so it is stale.
		Date d = new Date();
		long d1 = d.getTime() - l1.getTime();
		long d2 = d.getTime() - l2.getTime();
		if(d1<0){
			if(d2<0){
				return l1;
			}else{
				return l2;
			}
		}else{
			if(d2<0){
				return l1;
			}else{
				if(!l1.hasAccuracy()){
					if(!l2.hasAccuracy()){
						return l1.getTime()>l2.getTime()?l1:l2;
					}else{
						return l2;
					}
				}else{
					if(!l2.hasAccuracy()){
						return l1;
					}else{
						if(d1>PERIOD){
							if(d2>PERIOD){
								return l1.getAccuracy()<l2.getAccuracy()?l1:l2;
							}else{
								return l2;
							}
						}else{
							if(d2>PERIOD){
								return l1;
							}else{
								if(l1.getAccuracy()<NECESSARY_ACCURACY){
									if(l2.getAccuracy()<NECESSARY_ACCURACY){
										return l1.getTime()>l2.getTime()?l1:l2;
									}else{
										return l1;
									}
								}else{
									if(l2.getAccuracy()<NECESSARY_ACCURACY){
										return l2;
									}else{
										return l1.getAccuracy()<l2.getAccuracy()?l1:l2;
									}
								}
							}
						}
					}
				}
			}
		}
	}
	
	@Override
	public void onImageDownloadIsFinished(String urlString, Bitmap b) {
		// The URL and bitmap are not used; every visible row is redrawn.
		if (mServiceListView != null) {
			mServiceListView.invalidateViews();
		}
	}

	private void updateScreen() {
		// Recomputed on each call, so starting or clearing a search changes which list later sorts
		// act on.
		mUpdateList = mSearchList != null ? mSearchList : mServiceList;
		if (mAdapter == null) {
			mAdapter = new ServicesAdapter(mUpdateList);
			mServiceListView.setAdapter(mAdapter);
		} else {
	
			mAdapter.onNewData(mUpdateList);
		}
		setLocationRadioButtonVisibility();
	}

	private void setLocationRadioButtonVisibility() {
		// The location sort button stays hidden until a first fix exists.
		if (mLocation != null) {
			mLocationRb.setVisibility(View.VISIBLE);
		} else {
			mLocationRb.setVisibility(View.GONE);
		}
	}

	public class ServicesAdapter extends BaseAdapter {

		private List<Service> mServices;

		/**
		 * The item click listener is rebound whenever the list changes, so positions index the
		 * list shown.
		 */
		public ServicesAdapter(List<Service> serviceList) {
			mServices = serviceList;
			setNewOnClickListener(mServices);
		}

		public void onNewData(List<Service> l) {
			mServices = l;
			setNewOnClickListener(mServices);
			this.notifyDataSetChanged();

		}

		@Override
		public int getCount() {
			// A null list shows as empty.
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

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			View container;
			if (convertView == null) {
				LayoutInflater inflater = LayoutInflater.from(getActivity());
				container = inflater.inflate(R.layout.service_row, parent,
						false);
			} else {
				container = convertView;
			}
			TextView distance = (TextView) container
					.findViewById(R.id.distance);
			TextView distanceMeasure = (TextView) container
					.findViewById(R.id.distanceMeasure);
			// Rows are recycled, so the unit label is hidden first and shown again only when a
			// distance is written.
			distanceMeasure.setVisibility(View.GONE);
			if (mLocation != null) {

				float[] r = new float[1];
				Location.distanceBetween(mLocation.getLatitude(),
						mLocation.getLongitude(), mServices.get(position).latitude,
						mServices.get(position).longitude, r);
				if(r != null){
					// Metres become kilometres with one decimal: 1234 m gives 12.34, rounds to 12,
					// and shows 1.2.
					distance.setText(Float.toString((float) Math.round(r[0] / 100) / 10));
					distance.setVisibility(View.VISIBLE);
					distanceMeasure.setVisibility(View.VISIBLE);
				}
				
			} else {
				distance.setText("");
				distance.setVisibility(View.GONE);
			}

			// The default pin is replaced by the white one for specific makes, else the yellow one
			// for specific services.
			int backgroundResource = R.drawable.ico_pingray_big;
			if (mServices.get(position).hasSpecificMakes) {
				backgroundResource = R.drawable.ico_pinwhite_big;
			} else if (mServices.get(position).hasSpecificServices) {
				backgroundResource = R.drawable.ico_pinyellow_big;
			}
			ImageView imageView = ((ImageView) container
					.findViewById(R.id.serviceImage));
			imageView.setImageResource(backgroundResource);

			// The pin stays as the placeholder while the logo downloads.
			if (mServices.get(position).logoUrl != null
					&& !mServices.get(position).logoUrl.equals("null")) {
				getImage(imageView, mServices.get(position).logoUrl,
						backgroundResource);
			}

			((TextView) container.findViewById(R.id.serviceTitle))
					.setText(mServices.get(position).name);
			((TextView) container.findViewById(R.id.serviceAddress))
					.setText(mServices.get(position).streetAddress);

			RatingBar sb = (RatingBar) container
					.findViewById(R.id.serviceRating);
			sb.setRating((float) mServices.get(position).rating);

			return container;
		}

	}

	/**
	 * The captured list l is the one passed in, so a tapped position maps to the service shown at
	 * that row.
	 */
	private void setNewOnClickListener(final List<Service> l) {
		mServiceListView
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						Intent i = new Intent(getActivity(),
								ServiceInfoActivity.class);

						i.putExtra("ID", l.get(position).id);
						startActivity(i);
					}
				});
	}

	private class SearchWatcher implements TextWatcher {

		@Override
		public void afterTextChanged(Editable s) {

		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {

		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			// Nothing happens before the list is loaded. Empty text drops the filter; other text
			// keeps names containing it, compared in lower case with Locale.US or as typed, so
			// "ab" matches "Cab Service".
			if (mServiceList != null) {
				if (s.length() == 0) {
					mSearchList = null;
				} else {
					List<String> names = new ArrayList<String>();
					mSearchList = new ArrayList<Service>();
					for (Service service : mServiceList) {
						if (service.name.toLowerCase(Locale.US).contains(
								s.toString().toLowerCase(Locale.US))
								|| service.name.contains(s.toString())) {
							mSearchList.add(service);
							names.add(service.name);
						}
					}

				}
				updateScreen();
			}

		}

	}

	private void getImage(final ImageView image, final String source, int def) {
		// One loader is kept for all rows, and this fragment is registered again on each call.
		if (mImageLoader == null) {
			mImageLoader = SyroniaImageLoader.getLoader(false);
		}
		mImageLoader.registerListener(this);
		mImageLoader.download(source, image, def);

	}

}
