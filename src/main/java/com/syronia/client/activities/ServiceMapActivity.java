/*
 * Shows one service, loaded by the "ID" intent extra from the runtime service DAO, as a single pin
 * on a map centered and zoomed on it.
 */
package com.syronia.client.activities;

import android.os.Bundle;

import com.syronia.client.SyroniaManager;
import com.syronia.client.R;
import com.syronia.client.db.SyroniaDatabaseHelper;
import com.syronia.client.db.objects.Service;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;

public class ServiceMapActivity extends BaseMapActivity {
	@Override
	public void onCreate(Bundle in) {
		super.onCreate(in);
		final SyroniaManager manager = SyroniaManager.getInstance();

		setContentView(R.layout.show_service);
		mMapView = (MapView) findViewById(R.id.mapview);

		mMapView.setBuiltInZoomControls(true);
		mMapController = mMapView.getController();

		// With no "ID" extra the id defaults to 0.
		int serviceId = getIntent().getIntExtra("ID", 0);

		SyroniaDatabaseHelper helper = manager.getHelper();

		Service s = helper.getRunTimeServiceDao().queryForId(serviceId);

		int drawableId;
		this.mMapOverlays = mMapView.getOverlays();

		// Pin choice has a fixed order: specific services win over specific makes, and a service
		// with neither gets the third pin.
		if (s.hasSpecificServices) {
			drawableId = R.drawable.ico_pingray_big;
		} else if (s.hasSpecificMakes) {
			drawableId = R.drawable.ico_pinwhite_big;
		} else {
			drawableId = R.drawable.ico_pinyellow_big;
		}
		GeoPoint gp = new GeoPoint(s.getLatitude(), s.getLongitude());

		SingleItemOverlay overlay = new SingleItemOverlay(drawableId, gp, 0,
				SingleItemOverlay.CENTER_BOTTOM, s.latitude);

		mMapOverlays.add(overlay);
		// The camera moves to the pin, then zooms in to level 18 for a street-level view.
		mMapController.animateTo(gp);
		mMapController.setZoom(18);
	}
}
