/*
 * Shows the details of one service, read by the ID argument from the runtime service DAO, and
 * links them to further screens. onCreateView fills the title, address, rating, logo and an
 * expandable list of sections. It also wires buttons that start the booking, reviews, map,
 * add-review and photo activities, each given the service's id or data. The logo is fetched
 * through the image loader with this fragment as its listener. onPause unregisters that listener
 * and onResume asks for the logo again once a download has been started.
 */
package com.syronia.client.activities.fragments.services;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import com.syronia.client.SyroniaImageLoader;
import com.syronia.client.SyroniaManager;
import com.syronia.client.R;
import com.syronia.client.activities.AddReviewActivity;
import com.syronia.client.activities.BookingActivity;
import com.syronia.client.activities.BookingWidgetActivity;
import com.syronia.client.activities.ImageViewActivity;
import com.syronia.client.activities.ReviewsActivity;
import com.syronia.client.activities.ServiceMapActivity;
import com.syronia.client.activities.widgets.SyroniaExpandableListAdapter;
import com.syronia.client.db.SyroniaDatabaseHelper;
import com.syronia.client.db.objects.Service;

import java.util.ArrayList;
import java.util.List;

public class ServiceInfoFragment extends Fragment implements SyroniaImageLoader.ImageDownloadListener {

	private Service mService;
	private ImageView mLogo;
	private SyroniaImageLoader mImageLoader;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle saved) {
		// With no parent container no view is built, and mLogo and mService stay null.
		if (container == null) {
			return null;
		}
		View v = inflater.inflate(R.layout.service_info, container, false);
		mLogo = (ImageView) v.findViewById(R.id.service_image);
		// A missing HIDE_ON_MAP argument counts as false, so the map button is shown and wired.
		if (getArguments().getBoolean("HIDE_ON_MAP", false)) {
			v.findViewById(R.id.showMe).setVisibility(View.GONE);
		} else {
			v.findViewById(R.id.showMe).setOnClickListener(
					new View.OnClickListener() {

						@Override
						public void onClick(View arg0) {
							onShowOnMap();
						}
					});
		}
		
		v.findViewById(R.id.ratingLayout).setOnClickListener(
				new View.OnClickListener() {
					
					@Override
					public void onClick(View arg0) {
						onRating();
					}
				});
		v.findViewById(R.id.button).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				book();
			}
		});
		// getInt gives 0 when ID is absent. The loaded service is read without a null check here,
		// by the click listeners and by the callbacks, so the id must match a stored row.
		int id = getArguments().getInt("ID");
		SyroniaDatabaseHelper helper = SyroniaManager.getInstance()
				.getHelper();
		mService = helper.getRunTimeServiceDao()
				.queryForId(id);
		((TextView) v.findViewById(R.id.title)).setText(mService.name);
		v.findViewById(R.id.addReview).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				startActivity(new Intent(getActivity(), AddReviewActivity.class)
									.putExtra("SERVICES", mService.id)
									.putExtra("NAME", mService.name));
			}
		});
		
		((TextView) v.findViewById(R.id.address)).setText(mService.streetAddress);
		// A logo URL equal to the text "null" counts as no logo, so the image view keeps its
		// layout visibility.
		if (mService.logoUrl != null && !mService.logoUrl.equals("null")) {
			mLogo.setVisibility(View.VISIBLE);
			getImage(mLogo, mService.logoUrl, R.drawable.maintenance_normal);
		}
		RatingBar sb = ((RatingBar)v.findViewById(R.id.serviceRating));
		sb.setRating((float) mService.rating);
		
		ExpandableListView elv = (ExpandableListView)v.findViewById(R.id.exp);
		// Returning true consumes every group click, so no section can be collapsed; with the
		// expandGroup loop below, every section stays open.
		elv.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
			
			@Override
			public boolean onGroupClick(ExpandableListView parent, View v,
					int groupPosition, long id) {
				return true;
			}
		});
		// Each group title is added together with its child array, so index i of both lists
		// describes the same section.
		List<String> groupsList = new ArrayList<String>();
		List<String[]> childrenList = new ArrayList<String[]>();
		String[] makes = mService.makes;
		// A missing or empty makes list becomes the single "all" string, so the served-makes
		// section below is always added.
		if (makes == null || makes.length == 0) {
			makes = new String[] { getResources().getString(R.string.all) };
		}
		// description must not be null; an empty one drops its section.
		if (!mService.description.equals("")) {
			groupsList.add(getString(R.string.description));
			String[] desc = { mService.description };
			childrenList.add(desc);
		}
		if (!mService.strStartTime.equals("null")) {
			groupsList.add(getString(R.string.working_hours_no_colon));
			String[] time = {mService.strStartTime + " - " + mService.strEndTime};
			childrenList.add(time );
		}
		
		if (mService.phones != null && mService.phones.length != 0) {
			groupsList.add(getString(R.string.phone_numbers));
			childrenList.add(mService.phones);
		}
		if (makes != null && makes.length != 0) {
			groupsList.add(getString(R.string.served_makes));
			childrenList.add(makes);
		}
		// The section is shown when the id array is non-empty, but its rows are the
		// availableServiceTypeNames entries.
		if (mService.availableServiceIds != null
				&& mService.availableServiceIds.length != 0) {
			groupsList.add(getString(R.string.available_services));
			childrenList.add(mService.availableServiceTypeNames);
		}
		String[] groups = new String[groupsList.size()];
		for (int i = 0; i < groups.length; i++) {
			groups[i] = groupsList.get(i);
		}
		
		// With no description, no hours, no phones and no services, groups is just the
		// served-makes title and children holds one array with the "all" string.
		String[][] children = new String[childrenList.size()][];
		for (int i = 0; i < children.length; i++) {
			children[i] = childrenList.get(i);
		}
		
		elv.setAdapter(new SyroniaExpandableListAdapter(groups, children,
				getActivity(), R.layout.expandable_item,
				R.layout.group_expandable_item));
		for (int i = 0; i < groups.length; i++) {
			elv.expandGroup(i);
		}
		((LinearLayout)v.findViewById(R.id.button)).setVisibility(mService.enabled?View.VISIBLE:View.GONE);
		
		View photoButton = v.findViewById(R.id.photosButton);
		// Null or empty originalPhotos hides the photos button; otherwise the viewer opens the
		// full array at index 0.
		if(mService.originalPhotos==null||mService.originalPhotos.length<=0){
			photoButton.setVisibility(View.GONE);
		}else{
			photoButton.setVisibility(View.VISIBLE);
			photoButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent i = new Intent(getActivity(), ImageViewActivity.class);
					i.putExtra("ACCESSORY", mService.originalPhotos);
					i.putExtra(ImageViewActivity.TITLE, mService.name);
					i.putExtra(ImageViewActivity.ITEM, 0);
					startActivity(i);
				}
			});
		}
		return v;
	}
	
	
	 
	@Override
	public void onImageDownloadIsFinished(String urlString, Bitmap b) {
		// Only a download for the current logo URL is applied.
		if (mLogo != null && urlString.equals(mService.logoUrl)) {
			mLogo.setImageBitmap(b);
		}
	}

	private void getImage(final ImageView image, final String source, int def) {
		// Registering first makes sure the finished-download callback reaches this fragment.
		mImageLoader = SyroniaImageLoader.getLoader(false);
		mImageLoader.registerListener(this);
		mImageLoader.download(source, image, def);

	}
	private void book(){
		Intent i;
		// A widget URL sends the user to the widget activity with URL and name; otherwise the
		// booking activity receives the service id.
		if (mService.widgetUrl != null) {
			i = new Intent(getActivity(), BookingWidgetActivity.class);
			i.putExtra("URL", mService.widgetUrl);
			i.putExtra("NAME", mService.name);
		} else {
			i = new Intent(getActivity(), BookingActivity.class);
			i.putExtra("ID", mService.id);
		}
		startActivity(i);
	}
	
	private void onRating() {
		Intent i = new Intent(getActivity(), ReviewsActivity.class);
		i.putExtra("ID", mService.id);
		startActivity(i);
	}

	private void onShowOnMap() {
		Intent i = new Intent(getActivity(), ServiceMapActivity.class);
		i.putExtra("ID", mService.id);
		startActivity(i);
	}
	
	

	@Override
	public void onPause() {
		super.onPause();
		if (mImageLoader != null) {
			mImageLoader.unregisterListener(this);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// mImageLoader is set only by getImage, so the logo is requested again only when a
		// download was started in onCreateView.
		if (mImageLoader != null && mLogo != null && mService != null
				&& mService.logoUrl != null && !mService.logoUrl.equals("null")) {
			getImage(mLogo, mService.logoUrl, R.drawable.maintenance_normal);
		}
	}

	
}
