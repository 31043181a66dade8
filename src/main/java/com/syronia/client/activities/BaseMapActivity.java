/*
 * Base map screen that tracks the device location and shows it with a marker and an accuracy
 * circle. It builds a login-aware options menu from the "Global" shared preferences. Location
 * updates start in onStart on a network-first provider, can move to GPS when a fix is too coarse,
 * and are removed in onStop. Each fix goes through updateLocation, which stores it, shows the
 * whereAmI button and moves the overlay if one exists. onShowMyLocation creates the overlay once
 * and centres the map on the fix. mMapController and mMapOverlays are read here but not assigned
 * in this class, so a subclass must set them and provide a layout containing whereAmI.
 */
package com.syronia.client.activities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.syronia.client.SyroniaManager;
import com.syronia.client.R;
import com.syronia.client.activities.state.State;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;

import java.util.List;

/**
 * Base class for activities with map
 */
public abstract class BaseMapActivity extends MapActivity {
	/**
	 * Managed dialog id that authenticate tries to dismiss before opening the login screen.
	 */
	protected static final int DIALOG_INTERACTION = 0x7b;
	/**
	 * Request code for AuthorizationActivity results.
	 */
	protected static final int AUTH  = 0x01;
	
	protected MapView mMapView;
	protected MapController mMapController;	
	protected List<Overlay> mMapOverlays;
	private SingleItemOverlay mSingleItemizedOverlay;
	private ImageView mLocationButton;
	
	/**
	 * Accuracy limit in metres; a non-GPS fix worse than this triggers the switch to GPS. It is
	 * also the minimum distance for updates.
	 */
	private static final float NECESSARY_ACCURACY = 100; 
	/**
	 * Minimum time between location updates, in milliseconds.
	 */
	private static final long PERIOD = 5000;
	private String mLocationProviderName;
	private LocationManager mLocationManager;	
	private LocationListener mLocationListener;
	private Location mLocation;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		SyroniaManager.initialize(getApplicationContext());

		// A location kept in the saved Bundle is rebuilt, so the button can show at once without
		// waiting for a new fix.
		if (savedInstanceState != null) {
			String locationProviderName = savedInstanceState.getString("LOCATION_PROVIDER");
			if (locationProviderName != null) {
				mLocation = new Location(locationProviderName);
				mLocation.setAccuracy(savedInstanceState.getFloat("ACCURACY"));
				mLocation.setLatitude(savedInstanceState.getDouble("LATITUDE"));
				mLocation.setLongitude(savedInstanceState.getDouble("LONGITUDE"));				
			}
		}
		
		mLocationManager = (LocationManager)getSystemService(Context.LOCATION_SERVICE);	

		mLocationListener = new LocationListener() {
			@Override
			public void onLocationChanged(Location location) {
				updateLocation(location);
			}

		public void onStatusChanged(String s, int i, Bundle b) {}

			public void onProviderDisabled(String s) {
		}

		public void onProviderEnabled(String s) {}

		}; 

	// The network provider is preferred; if the device lacks it, getBestProvider with empty
	// criteria picks any provider, enabled or not. The result can still be null, and onStart then
	// requests no updates.
	mLocationProviderName = LocationManager.NETWORK_PROVIDER;

	if (mLocationManager.getProvider(mLocationProviderName) == null) {
		mLocationProviderName = mLocationManager.getBestProvider(new Criteria(), false); 
		}
	}

	/**
	 * Each new fix replaces mLocation; the button needs mLocationButton, which onStart assigns.
	 */
	private void updateLocation(Location location) {
		mLocation = location;
		setLocationButtonVisibility();

		if (!location.getProvider().equals(LocationManager.GPS_PROVIDER)) {
			// Example: a network fix with accuracy 350 m exceeds 100 m, so the listener is moved
			// to GPS. A 50 m fix keeps the current provider.
			if (location.getAccuracy() > NECESSARY_ACCURACY) {
				if (mLocationManager.getProvider(LocationManager.GPS_PROVIDER) != null) {
					// Removing first keeps one registration for the listener instead of both
					// providers feeding it.
					mLocationManager.removeUpdates(mLocationListener); 
					mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, PERIOD, NECESSARY_ACCURACY, mLocationListener);					
				}
			}
		} else {
			Toast.makeText(this, "GPS data is received", Toast.LENGTH_LONG).show();
		}

		if (mSingleItemizedOverlay != null) {
			// Only the point moves; the accuracy and latitude used for the circle stay as they
			// were when the overlay was created.
			GeoPoint gp = new GeoPoint(getIntCoordMeasure(mLocation.getLatitude()), getIntCoordMeasure(mLocation.getLongitude()));  

			mSingleItemizedOverlay.setNewGeoPoint(gp);
		}
	}
	
	@Override
	public void onStart() {
		super.onStart();
		
		if (mLocationProviderName != null) {
			// A restored or already received location wins over the provider's last known one,
			// which may be null.
			if (mLocation == null) {
				mLocation = mLocationManager.getLastKnownLocation(mLocationProviderName);
			}
			// Updates arrive at most every 5 s and only after 100 m of movement, and stay active
			// until onStop.
			mLocationManager.requestLocationUpdates(mLocationProviderName, PERIOD, NECESSARY_ACCURACY, mLocationListener);			
		}

		mLocationButton = (ImageView) findViewById(R.id.whereAmI);			
		setLocationButtonVisibility();		
	}	

	/**
	 * Needs a non-null mLocation; setLocationButtonVisibility keeps the button visible only in
	 * that case.
	 */
	public void onShowMyLocation(View view) {
	        GeoPoint gp = new GeoPoint(getIntCoordMeasure(mLocation.getLatitude()), getIntCoordMeasure(mLocation.getLongitude()));  

		// The overlay is added to the map once; later calls only re-centre and zoom.
		if (mSingleItemizedOverlay == null) {
			mSingleItemizedOverlay = new SingleItemOverlay(R.drawable.ico_location, gp,
					mLocation.getAccuracy(), SingleItemOverlay.CENTER, mLocation.getLatitude());
			mMapOverlays.add(mSingleItemizedOverlay);
		}
		
		mMapController.animateTo(gp);

		mMapController.setZoom(15);
	}
	
	protected boolean isRouteDisplayed() {
		return (false);
	}
	
	private void setLocationButtonVisibility() {
		if (mLocation != null) {
			mLocationButton.setVisibility(View.VISIBLE);
		} else {
			mLocationButton.setVisibility(View.GONE);
		}			
	}	
	
	/**
	 * Scales a pixel radius by 1/cos(latitude) to allow for the map projection. Example: at
	 * latitude 60 the factor is 2, so 100 px becomes 200 px. The meters argument does not enter
	 * the result.
	 */
	public static int metersToRadius(float meters, int mapAxisLatitudeRadius, double latitude) {
        double fixPointLatitude = 1.0 / Math.cos(Math.toRadians(latitude));

        return (Math.abs((int) (mapAxisLatitudeRadius * fixPointLatitude)));
    }

    /**
     * Degrees to integer microdegrees as GeoPoint expects, e.g. 55.75 becomes 55750000; the
     * fraction beyond six decimals is truncated.
     */
    int getIntCoordMeasure(double coordMeasure) {
        return ((int)(coordMeasure * 1E6));
    }
    	
	@Override
	public void onStop() {
		super.onStop();
		// Matches the registration made in onStart, whichever provider is current.
		mLocationManager.removeUpdates(mLocationListener);
	}
	
	// Options menu
	
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.menu, menu);
		return true;
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The menu is rebuilt on every open, so it follows login and logout at once.
		final SharedPreferences preferences = getSharedPreferences("Global", Context.MODE_PRIVATE);
		final String sessionId = preferences.getString("sessionid", "");
		final String user = preferences.getString("email", "");
		
		menu.clear();
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.menu, menu);
		// A user counts as logged in when sessionid is non-empty and differs from the stored
		// email; then log_in is removed, otherwise logout is.
		if (!sessionId.equals(user) && !sessionId.equals("")) {
			menu.removeItem(R.id.log_in);
		} else {
			menu.removeItem(R.id.logout);
		}
		
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The login item is found by its title text; it is handled and true is returned.
		if(item.getTitle().equals(this.getString(R.string.log_in))) {
			authenticate();
		} else {
			Intent intent;
			
			switch (item.getItemId()) {
			  
			  case R.id.refresh: {
				final SharedPreferences preferenced = getSharedPreferences("Global", Context.MODE_PRIVATE);
				final SharedPreferences.Editor editor = preferenced.edit();
				// Dropping only CAR_INDEX keeps the session while CarInfoActivity reloads in
				// REFRESH state.
				editor.remove("CAR_INDEX");
				editor.commit();
				
				startCarInfoActivity();
				
				break;
			  }
			  
			  case R.id.settings:
	                intent = new Intent(getApplicationContext(), SettingsActivity.class);
	                startActivity(intent);	
	                return super.onOptionsItemSelected(item);
	                
			case R.id.logout: {
       			SharedPreferences preferences = getSharedPreferences("Global", Context.MODE_PRIVATE);
        		SharedPreferences.Editor editor = preferences.edit();
        		// Logout clears every entry in "Global", including sessionid, so the next menu
        		// shows the login item again.
        		editor.clear();
        		editor.commit();
        		
 				startCarInfoActivity();
 				break;
			}
 				
			default:
				   return super.onOptionsItemSelected(item);
			}
		}
		return true;
	}	
	
	protected void startCarInfoActivity() {
		Intent intent = new Intent(getApplicationContext(), CarInfoActivity.class);
		intent.putExtra("STATE", State.States.REFRESH.name());
        // CLEAR_TOP returns to an existing CarInfoActivity and drops activities above it instead
        // of stacking a new copy.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);		
	}	

	public void authenticate() {
		authenticate(false);
	}

	protected void authenticate(boolean sessionHasExpired) {
		// Dismissing a managed dialog that was never shown throws, so the failure is caught and
		// only printed.
		try {
			dismissDialog(DIALOG_INTERACTION);
		} catch (Exception e) {
			e.printStackTrace();
		}

		startActivityForResult(new Intent(this, AuthorizationActivity.class).
				putExtra("SESSION_HAS_EXPIRED", sessionHasExpired),
				AUTH);
	}

    /**
     * Overlay that draws a single bitmap at one GeoPoint and, for CENTER alignment, a circle for
     * the location accuracy.
     */
    protected class SingleItemOverlay extends Overlay {
        /**
         * Bitmap bottom edge sits on the point, like a pin; this is the default in draw for any
         * value other than CENTER.
         */
        public static final int CENTER_BOTTOM = 0;
        /**
         * Bitmap centred on the point, with the accuracy circle drawn around it.
         */
        public static final int CENTER = 1;

        private Paint mPaintBorder;
        private Paint mPaintFill;
        private int mDrawableResource;
        private GeoPoint mGeoPoint;
        private float mAccuracy;
        private int mAlign;
        private double mLatitude;

        public SingleItemOverlay(int drawableResource, GeoPoint geoPoint, float accuracy, int align, double latitude) {
            this.mGeoPoint = geoPoint;
            this.mAccuracy = accuracy;        
            this.mDrawableResource = drawableResource;
            this.mAlign = align;
            this.mLatitude = latitude;
        }

        public void setNewGeoPoint(GeoPoint gp) {
            mGeoPoint = gp;
        }
		
        @Override
        public boolean draw(Canvas canvas, MapView mapView, boolean shadow, long when) {
            super.draw(canvas, mapView, shadow);                   

            Point screenPts = new Point();
            // The point is projected to screen pixels on every draw, so panning and zooming move
            // the marker with the map.
            mapView.getProjection().toPixels(mGeoPoint, screenPts);
            Bitmap bmp = BitmapFactory.decodeResource(getResources(), mDrawableResource);            
            // Example: a 40x40 bitmap at pixel (200, 300) is drawn from x 180 and y 260; with
            // CENTER y becomes 280.
            int x = screenPts.x - bmp.getWidth() / 2;
            int y = screenPts.y - bmp.getHeight();            
            if (mAlign == CENTER) {
                y = screenPts.y - bmp.getHeight() / 2;                
            }
            canvas.drawBitmap(bmp, x, y, null);

            mPaintBorder = new Paint();
            mPaintBorder.setStyle(Paint.Style.STROKE);
            mPaintBorder.setAntiAlias(true);
            mPaintBorder.setColor(0xEE3E97E8);

            mPaintFill = new Paint();
            mPaintFill.setStyle(Paint.Style.FILL);
            mPaintFill.setColor(0x153E97E8);            

            if (mAlign == CENTER) {           
                // Accuracy metres are turned into equator pixels at the current zoom, then scaled
                // for latitude by metersToRadius.
                int equatorPixels = (int) mapView.getProjection().metersToEquatorPixels(mAccuracy);
                int radius = metersToRadius(mAccuracy, equatorPixels, mLatitude);

                // The outline and the fill share centre and radius; the two Paints differ in style
                // and colour.
                canvas.drawCircle(screenPts.x, screenPts.y, radius, mPaintBorder);
                canvas.drawCircle(screenPts.x, screenPts.y, radius, mPaintFill);
            }            
            
            // Returning true ends the draw call for this overlay with no further pass.
            return true;
        }
    }
}
