// Stand-in for the Google Maps v1 add-on (com.google.android.maps), which no registry serves:
// an item of an ItemizedOverlay; only its point is read.
package com.google.android.maps;

public class OverlayItem {
	private final GeoPoint mPoint;

	/**
	 * Title and snippet are dropped in this stub, unlike the Maps add-on, which keeps them for
	 * getTitle and getSnippet.
	 */
	public OverlayItem(GeoPoint point, String title, String snippet) {
		mPoint = point;
	}

	public GeoPoint getPoint() {
		return mPoint;
	}
}
