// Stand-in for the Google Maps v1 add-on (com.google.android.maps), which no registry serves:
// a plain map without tiles. It keeps a centre and zoom, projects points linearly around the
// centre (256 * 2^zoom pixels for 360 degrees, on both axes), draws its overlays, places its
// child views at points and hands a tap (up without a move) to its overlays, topmost first.
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public class MapView extends ViewGroup {
	private static final float METERS_PER_DEGREE = 40075016.686f / 360;

	GeoPoint mCenter = new GeoPoint(0, 0);
	int mZoom = 1;
	private final MapController mController = new MapController(this);
	private final List<Overlay> mOverlays = new ArrayList<Overlay>();
	private float mDownX;
	private float mDownY;

	private final Projection mProjection = new Projection() {
		public Point toPixels(GeoPoint in, Point out) {
			if (out == null) {
				out = new Point();
			}
			out.x = Math.round(getWidth() / 2f + (in.getLongitudeE6() - mCenter.getLongitudeE6()) / 1e6f * pixelsPerDegree());
			out.y = Math.round(getHeight() / 2f - (in.getLatitudeE6() - mCenter.getLatitudeE6()) / 1e6f * pixelsPerDegree());
			return out;
		}

		public GeoPoint fromPixels(int x, int y) {
			return new GeoPoint(mCenter.getLatitudeE6() + Math.round((getHeight() / 2f - y) / pixelsPerDegree() * 1e6f),
					mCenter.getLongitudeE6() + Math.round((x - getWidth() / 2f) / pixelsPerDegree() * 1e6f));
		}

		public float metersToEquatorPixels(float meters) {
			return meters / METERS_PER_DEGREE * pixelsPerDegree();
		}
	};

	public MapView(Context context, AttributeSet attrs) {
		// No API key is read from the attributes in this stub, unlike the Maps add-on's MapView,
		// which requires one.
		super(context, attrs);
	}

	private float pixelsPerDegree() {
		return 256f * (1 << mZoom) / 360;
	}

	// No zoom controls are drawn.
	public void setBuiltInZoomControls(boolean on) {
	}

	public MapController getController() {
		return mController;
	}

	public List<Overlay> getOverlays() {
		return mOverlays;
	}

	public Projection getProjection() {
		return mProjection;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		measureChildren(widthMeasureSpec, heightMeasureSpec);
		setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
				getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		Point p = new Point();
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child.getVisibility() == GONE) {
				continue;
			}
			LayoutParams lp = (LayoutParams) child.getLayoutParams();
			mProjection.toPixels(lp.point, p);
			int w = child.getMeasuredWidth();
			int h = child.getMeasuredHeight();
			int x = p.x + lp.x;
			int y = p.y + lp.y;
			switch (lp.alignment & Gravity.HORIZONTAL_GRAVITY_MASK) {
			case Gravity.CENTER_HORIZONTAL: x -= w / 2; break;
			case Gravity.RIGHT: x -= w; break;
			}
			switch (lp.alignment & Gravity.VERTICAL_GRAVITY_MASK) {
			case Gravity.CENTER_VERTICAL: y -= h / 2; break;
			case Gravity.BOTTOM: y -= h; break;
			}
			child.layout(x, y, x + w, y + h);
		}
	}

	// Overlays in list order (one pass, shadow false), then the child views above them.
	@Override
	protected void dispatchDraw(Canvas canvas) {
		for (int i = 0; i < mOverlays.size(); i++) {
			mOverlays.get(i).draw(canvas, this, false, getDrawingTime());
		}
		super.dispatchDraw(canvas);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// A drag never moves the map in this stub, unlike the Maps add-on's MapView, which pans
		// with it.
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			mDownX = event.getX();
			mDownY = event.getY();
		} else if (event.getAction() == MotionEvent.ACTION_UP) {
			int slop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
			if (Math.abs(event.getX() - mDownX) <= slop && Math.abs(event.getY() - mDownY) <= slop) {
				GeoPoint p = mProjection.fromPixels(Math.round(event.getX()), Math.round(event.getY()));
				for (int i = mOverlays.size() - 1; i >= 0; i--) {
					if (mOverlays.get(i).onTap(p, this)) {
						break;
					}
				}
			}
		}
		return true;
	}

	public static class LayoutParams extends ViewGroup.LayoutParams {
		final GeoPoint point;
		final int x;
		final int y;
		final int alignment;

		public LayoutParams(int width, int height, GeoPoint point, int x, int y, int alignment) {
			super(width, height);
			this.point = point;
			this.x = x;
			this.y = y;
			this.alignment = alignment;
		}
	}
}
