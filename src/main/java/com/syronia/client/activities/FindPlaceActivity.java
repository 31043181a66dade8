/*
 * Shows a map centered on the city of the first stored user, and returns the coordinates of the
 * first tap to the caller. The coordinates are sent as LATITUDE and LONGITUDE extras, in
 * millionths of a degree. If the user or city lookup throws, the map keeps its default position.
 */
package com.syronia.client.activities;

import android.content.Intent;
import android.os.Bundle;

import com.syronia.client.SyroniaManager;
import com.syronia.client.R;
import com.syronia.client.db.objects.City;
import com.syronia.client.db.objects.User;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;

public class FindPlaceActivity extends BaseMapActivity {

	public static String LATITUDE = "LATITUDE";

	public static String LONGITUDE = "LONGITUDE";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.find_place);
		mMapView = (MapView) findViewById(R.id.mapview);
		mMapController = mMapView.getController();
		mMapView.setBuiltInZoomControls(true);
		mMapOverlays = mMapView.getOverlays();
		mMapOverlays.add(new TapOverlay());
		// Zero coordinates stand for no city, and in that case the map is not moved or zoomed.
		// Otherwise the city's coordinates and zoom are used, with 11 as the zoom fallback.
		int latitude = 0;
		int longitude = 0;
		int zoom = 11;
		try {
			User user = SyroniaManager.getInstance().getHelper()
					.getRunTimeUserDao().queryForAll().get(0);
			City c = user.city();
			latitude = c.getLatitude();
			longitude = c.getLongitude();
			zoom = c.getZoom();
		} catch (Exception e) {
			// no user city available; keep the default map position
		}
		if (latitude != 0 && longitude != 0) {
			mMapController.animateTo(new GeoPoint(latitude, longitude));
			mMapController.setZoom(zoom);
		}
	}

	private class TapOverlay extends Overlay {
		@Override
		public boolean onTap(GeoPoint p, MapView mapView) {
			setResult(RESULT_OK,
					new Intent().putExtra(LATITUDE, p.getLatitudeE6()).putExtra(
							LONGITUDE, p.getLongitudeE6()));
			finish();
			return true;
		}
	}
}
