// Stand-in for the Google Maps v1 add-on (com.google.android.maps), which no registry serves:
// moves a MapView; the move is immediate, without animation.
package com.google.android.maps;

public class MapController {
	private static final int MIN_ZOOM = 1;
	private static final int MAX_ZOOM = 21;

	private final MapView mMapView;

	MapController(MapView mapView) {
		mMapView = mapView;
	}

	public void animateTo(GeoPoint point) {
		mMapView.mCenter = point;
		mMapView.requestLayout();
		mMapView.invalidate();
	}

	public int setZoom(int zoomLevel) {
		mMapView.mZoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoomLevel));
		mMapView.requestLayout();
		mMapView.invalidate();
		return mMapView.mZoom;
	}
}
