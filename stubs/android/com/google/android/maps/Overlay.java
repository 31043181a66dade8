// Stand-in for the Google Maps v1 add-on (com.google.android.maps), which no registry serves:
// a layer that a MapView draws and hands taps to.
package com.google.android.maps;

import android.graphics.Canvas;

public abstract class Overlay {
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
	}

	// The MapView ignores the result (true would ask for another frame).
	public boolean draw(Canvas canvas, MapView mapView, boolean shadow, long when) {
		draw(canvas, mapView, shadow);
		return false;
	}

	// Returns true when the tap is handled, so the overlays below do not get it.
	public boolean onTap(GeoPoint p, MapView mapView) {
		return false;
	}
}
