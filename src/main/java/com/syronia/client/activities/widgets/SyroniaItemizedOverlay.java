/*
 * Marker overlay for services on a Google Maps MapView: each marker item is added together with
 * its Service into two parallel lists, so index i in mOverlays and in mServices names the same
 * service. Tapping a marker first closes the popups of every SyroniaItemizedOverlay on the map,
 * then fills a single lazily created popup with that service's name, address, rating and booking
 * link and pins it above the marker's point. The popup's info and booking links open
 * ServiceInfoActivity, BookingWidgetActivity or BookingActivity for the service whose index was
 * shown last.
 */
package com.syronia.client.activities.widgets;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RatingBar;
import android.widget.TextView;

import com.syronia.client.R;
import com.syronia.client.activities.BookingActivity;
import com.syronia.client.activities.BookingWidgetActivity;
import com.syronia.client.activities.ServiceInfoActivity;
import com.syronia.client.db.objects.Service;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.OverlayItem;

import java.util.ArrayList;
import java.util.List;

public class SyroniaItemizedOverlay extends ItemizedOverlay<OverlayItem> {

    /**
     * Parallel to mServices; only addOverlay(item, service) adds to both lists, keeping them
     * aligned by index.
     */
    private ArrayList<OverlayItem> mOverlays = new ArrayList<OverlayItem>();
    private PopupPanel mBalloon;

    private Context mContext;
    private List<Service> mServices;
    private MapView mMap;
    private Drawable marker;

    public SyroniaItemizedOverlay(Drawable defaultMarker,
            MapView mv,Context context) {
        // boundCenterBottom sets the marker bounds so that the drawable's bottom centre sits on
        // the geographic point.
        super(boundCenterBottom(defaultMarker));
        mMap = mv;
        mContext = context;
        mServices = new ArrayList<Service>();
        marker = defaultMarker;
    }


    @Override
    protected OverlayItem createItem(int i) {

        return mOverlays.get(i);
    }
    public void addOverlay(OverlayItem overlay,Service service) {
        mServices.add(service);
        addOverlay(overlay);
    }

    @Override
    public int size() {
        return mOverlays.size();
    }

    public void addOverlay(OverlayItem overlay) {
        mOverlays.add(overlay);
        // populate makes ItemizedOverlay read the new size and fetch items through createItem, so
        // it runs after each addition.
        populate();
    }

    @Override
    protected boolean onTap(int index) {
        // Popups of other service overlays on the same map are closed too, so at most one popup
        // from these overlays is open at a time.
        for (Overlay o : mMap.getOverlays()) {
            if (o instanceof SyroniaItemizedOverlay) {
                ((SyroniaItemizedOverlay) o).hidePopup();
            }
        }
        if(mBalloon == null){
            // Built on the first tap and reused afterwards, only its text and index change.
            mBalloon = new PopupPanel(R.layout.popup);
        }
        View v = mBalloon.getView();
        ((TextView) v.findViewById(R.id.name)).setText(mServices.get(index).name);
        ((TextView) v.findViewById(R.id.address)).setText(mServices.get(index).streetAddress);
        ((RatingBar) v.findViewById(R.id.serviceRating)).setRating((float) mServices.get(index).rating);
        ((TextView)v.findViewById(R.id.register)).setVisibility(mServices.get(index).enabled ? View.VISIBLE : View.GONE);
        mBalloon.show(true, index,mOverlays.get(index).getPoint());

        return true;
    }

    public void hidePopup() {
        if (mBalloon != null) {
            mBalloon.hide();
        }
    }

    /**
     * One popup view per overlay. mIndex records which service the info and booking buttons act on.
     */
    class PopupPanel {
        View popup;
        boolean isVisible;
        /**
         * Set by show; the info and booking handlers read it when clicked, so they act on the
         * service shown last.
         */
        int mIndex = 0;

        PopupPanel(int layout) {
            isVisible = false;

            ViewGroup parent = (ViewGroup) mMap.getParent();
            LayoutInflater li = (LayoutInflater) mContext
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            popup = li.inflate(layout, parent, false);
            TextView info = (TextView) popup
                    .findViewById(R.id.info);

            info.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Intent info = new Intent(mContext, ServiceInfoActivity.class);
                    info.putExtra("ID", mServices.get(mIndex).id);
                    info.putExtra("HIDE_ON_MAP", true);
                    mContext.startActivity(info);
                }
            });
            TextView booking = (TextView) popup
                    .findViewById(R.id.register);
            booking.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Intent booking;
                    Service current = mServices.get(mIndex);
                    // A service with a widget URL books through BookingWidgetActivity using the
                    // URL and name; otherwise BookingActivity gets the service id.
                    if(current.widgetUrl!=null){
                        booking = new Intent(mContext, BookingWidgetActivity.class);
                        booking.putExtra("URL", current.widgetUrl);
                        booking.putExtra("NAME", current.name);
                    }
                    else{
                        booking = new Intent(mContext, BookingActivity.class);
                        booking.putExtra("ID", current.id);
                    }
                    mContext.startActivity(booking);

                }
            });

            // Tapping the popup body itself closes it.
            popup.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    hide();
                }
            });

        }

        View getView() {
            return popup;
        }

        void show(boolean alignTop, int index,GeoPoint geo) {
            mIndex = index;
            // The negative offset lifts the popup by the marker's height, so with a 40-pixel
            // marker the popup's bottom sits 40 pixels above the point.
            int yOffset = -marker.getIntrinsicHeight();

            // the popup is anchored by its bottom centre just above the marker
            MapView.LayoutParams params = new MapView.LayoutParams(
                    MapView.LayoutParams.WRAP_CONTENT, MapView.LayoutParams.WRAP_CONTENT, geo,

                    0, yOffset, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);

            // The popup is detached first because a view that already has a parent cannot be added
            // again.
            hide();

            mMap.addView(popup, params);

            isVisible = true;
        }

        void hide() {
            // isVisible keeps removeView from running when the popup is not attached.
            if (isVisible) {
                isVisible = false;
                ((ViewGroup) popup.getParent()).removeView(popup);
            }
        }
    }
}
