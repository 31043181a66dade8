/*
 * Shows the service centres of the user's city as markers on a map, reading them from the local
 * database through the shared SyroniaManager. On each resume the activity checks whether guides
 * are loaded. If they are not, it waits under a cancelable dialog for doneLoadingGuides. Otherwise
 * it starts a ReadServiceDb task, whose result comes back through onInteractionFinished, is
 * dispatched to the matching handle overload and is drawn by updateScreen. The running task, the
 * service list, the city and the progress dialog survive a configuration change through
 * onRetainNonConfigurationInstance, while progress visibility and the city id go through the saved
 * Bundle; only the services result and the expired-session result are handled, and every other
 * result type throws.
 */
package com.syronia.client.activities;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.syronia.client.SyroniaInteractionTask;
import com.syronia.client.SyroniaManager;
import com.syronia.client.ISyroniaInteraction;
import com.syronia.client.ISyroniaInteractionResult;
import com.syronia.client.ISyroniaInteractionResultHandler;
import com.syronia.client.ISyroniaManagerListener;
import com.syronia.client.IGuidesLoadingListener;
import com.syronia.client.R;
import com.syronia.client.activities.widgets.SyroniaItemizedOverlay;
import com.syronia.client.db.SyroniaDatabaseHelper;
import com.syronia.client.db.objects.City;
import com.syronia.client.db.objects.Service;
import com.syronia.client.db.objects.User;
import com.syronia.client.interactions.db.ReadServiceDb;
import com.syronia.client.interactions.db.ReadUserProfileResult;
import com.syronia.client.interactions.db.RefreshDbResult;
import com.syronia.client.interactions.net.AuthorizationResult;
import com.syronia.client.interactions.net.BookingResult;
import com.syronia.client.interactions.net.ChangePasswordResult;
import com.syronia.client.interactions.net.ChangeVersionResult;
import com.syronia.client.interactions.net.DeleteCarResult;
import com.syronia.client.interactions.net.DeleteExpenseResult;
import com.syronia.client.interactions.net.GetAccessoriesResult;
import com.syronia.client.interactions.net.GetAccessoriesTypesResult;
import com.syronia.client.interactions.net.GetAddressListResult;
import com.syronia.client.interactions.net.GetBookingsResult;
import com.syronia.client.interactions.net.GetCarsResult;
import com.syronia.client.interactions.net.GetCitiesResult;
import com.syronia.client.interactions.net.GetExpenseStatisticsResult;
import com.syronia.client.interactions.net.GetExpensesResult;
import com.syronia.client.interactions.net.GetMakesResult;
import com.syronia.client.interactions.net.GetModelsResult;
import com.syronia.client.interactions.net.GetServicesResult;
import com.syronia.client.interactions.net.GetUserProfileResult;
import com.syronia.client.interactions.net.GetVersionsResult;
import com.syronia.client.interactions.net.GetYearResult;
import com.syronia.client.interactions.net.ModifyBookingResult;
import com.syronia.client.interactions.net.OrderAccessoryResult;
import com.syronia.client.interactions.net.PhoneVerifyResult;
import com.syronia.client.interactions.net.PostCityResult;
import com.syronia.client.interactions.net.PostExpenseResult;
import com.syronia.client.interactions.net.PostKaskoCalculationResult;
import com.syronia.client.interactions.net.PostModifyExpenseResult;
import com.syronia.client.interactions.net.PostNewCarResult;
import com.syronia.client.interactions.net.PostOsagoCalculationResult;
import com.syronia.client.interactions.net.PostServiceCenterResult;
import com.syronia.client.interactions.net.PostServiceReviewResult;
import com.syronia.client.interactions.net.SearchAccessoriesResult;
import com.syronia.client.interactions.net.SessionHasExpiredResult;
import com.syronia.client.interactions.net.SignupResult;
import com.syronia.client.interactions.net.UpdateMileageResult;
import com.syronia.client.interactions.net.calendar.GetCalendarsResult;
import com.syronia.client.interactions.net.calendar.InsertCalendarEventResult;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Acts as the manager listener for guide loading and interaction progress, and as the handler that
 * each interaction result's accept calls back into.
 */
public class RepairMapActivity extends BaseMapActivity implements ISyroniaManagerListener, ISyroniaInteractionResultHandler, IGuidesLoadingListener {

	public static final String CHECKED_ITEMS = "CHECKED_ITEMS";
	public static final String SELECTED_TYPES = "SELECTED_TYPES";

	private SyroniaItemizedOverlay mItemizedOverlay;
	private SyroniaItemizedOverlay mMakeItemizedOverlay;
	private SyroniaItemizedOverlay mSpecItemizedOverlay;

	/**
	 * A value of -1 means no city is known yet, and onCreate then reads it from the first stored
	 * user. The value is kept across recreation in the saved Bundle.
	 */
	private int mCityId = -1;
	private City mCity;
	/**
	 * Holds the last loaded services. A null or empty list leaves the map without markers and
	 * makes checkGuides reload.
	 */
	private List<Service> mServiceList;

	private LinearLayout mOptions;
	private TextView mLoadingText;
	private ProgressBar mProgress;
	/**
	 * Holds the progress dialog created through onCreateDialog. While it is non-null,
	 * onInteractionStarted and startLoadingGuides do not show another dialog, and it is cleared
	 * when the dialogs are dismissed.
	 */
	private ProgressDialog mPd;

	private SyroniaManager mManager;

	/**
	 * Request code for the preferences screen that onDisplaySettings starts and onActivityResult
	 * matches.
	 */
	private static final int OPTIONS = 2;

	private ISyroniaInteraction mInteraction;
	private SyroniaInteractionTask mTask;

	/**
	 * These are the keys of the map retained across configuration changes. CITY is also the Bundle
	 * key for mCityId.
	 */
	private static final String TASK = "TASK";
	private static final String SERVICE_LIST = "SERVICE_LIST";
	private static final String CITY = "CITY";
	private static final String DIALOG = "DIALOG";
	private static final String PROGRESS_VISIBILITY = "PROGRESS_VISIBILITY";

	/**
	 * Id of the cancelable dialog shown while guides load; cancelling it closes the activity. The
	 * other id passed to showDialog is the non-cancelable dialog used during interactions.
	 */
	private static final int DIALOG_SERVICE_LOADING = 124;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Registering at once lets callbacks reach this activity. onResume registers again because
		// onPause unregisters.
		mManager = SyroniaManager.getInstance();
		mManager.register(this);
		
		setContentView(R.layout.repair);

		View v = findViewById(R.id.newService);
		v.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent i = new Intent(getApplicationContext(), AddServiceActivity.class);		
				startActivity(i);
			}
			
		});
		
		mOptions = (LinearLayout)findViewById(R.id.list);
		mOptions.setVisibility(View.GONE);
		mLoadingText = (TextView)findViewById(R.id.loading);
		mProgress = (ProgressBar)findViewById(R.id.progressBar);

		mMapView = (MapView) findViewById(R.id.mapview);
		mMapView.setBuiltInZoomControls(true);
		mMapController = mMapView.getController();

		// Only the progress visibility is saved. The options list is shown when progress was GONE
		// and hidden otherwise, so the two stay opposite after a restore.
		if(savedInstanceState!=null) {
			mLoadingText.setVisibility(savedInstanceState.getInt(PROGRESS_VISIBILITY));
			mProgress.setVisibility(savedInstanceState.getInt(PROGRESS_VISIBILITY));
			mOptions.setVisibility(mProgress.getVisibility()==View.GONE?View.VISIBLE:View.GONE);
			mCityId = savedInstanceState.getInt(CITY);
		} else {
			mLoadingText.setVisibility(View.GONE);
			mProgress.setVisibility(View.GONE);
		}

		@SuppressWarnings("unchecked")
		Map<String, Object> data = (Map<String, Object>)getLastNonConfigurationInstance();
		// instanceof is false for null, so this branch runs only when the previous instance
		// retained something.
		if(data instanceof Map) {
			mTask = (SyroniaInteractionTask)data.get(TASK);
			if(mTask!=null) {
				// Reattaching hands the still-running task's callbacks to this new instance, since
				// onRetainNonConfigurationInstance detached it from the old one.
				mTask.attach(this);
			}
			mServiceList = (List<Service>)data.get(SERVICE_LIST);
			mCity = (City)data.get(CITY);
			mPd = (ProgressDialog)data.get(DIALOG);
			// Redraws from the retained data at once instead of waiting for a reload.
			if(mServiceList!=null || mCity!=null)
				updateScreen();
		} else {
			// With no retained data and no saved city, the city comes from the first stored user.
			// With no user stored the screen cannot work, so it closes.
			if(mCityId==-1) {
				SyroniaDatabaseHelper dBHelper = mManager.getHelper();

				List<User> ul = dBHelper.getRunTimeUserDao().queryForAll();
				if(ul!=null && ul.size()>=1) {
					User u = ul.get(0);
					mCityId = u.getCityId();				
				} else {
					Toast.makeText(this, R.string.internal_error, Toast.LENGTH_SHORT).show();
					finish();
				}
			}
		}
	}
	
	
	/**
	 * Decides what to load on each resume. It loads guides first if they are missing, then either
	 * asks the manager for services and options or reads the services from the database.
	 */
	private void checkGuides() {
		if (mManager.isGuideLoaded() ) {
			
			// At this point guides are loaded. If services and options are absent, the manager is
			// asked to fetch them with this activity as the listener.
			if(!mManager.servicesAndOptionsExist()) {
				mManager.getServiceListAndOptions(this);
			} else {
				// reload when nothing is shown yet or the user's city has changed
				if((mServiceList==null) || mServiceList.isEmpty() || (SyroniaManager.getInstance().getHelper().getRunTimeUserDao().queryForAll().get(0).getCityId()!=mServiceList.get(0).cityId))
					executeLoadingServices();
			}
		} else {
			startLoadingGuides();
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		mManager.register(this);
		
		checkGuides();
	}
	
	/**
	 * Starts an asynchronous read of the stored services, whose result arrives through
	 * onInteractionFinished. The interaction and task are kept in fields so the task can be
	 * retained across recreation, and they are cleared once it ends.
	 */
	private void executeLoadingServices() {
		
		mInteraction = new ReadServiceDb(getApplicationContext());
		mTask = new SyroniaInteractionTask(mManager, this, mInteraction);
		mTask.execute();
	}
	

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// OPTIONS is the request code used by onDisplaySettings. Reloading happens whatever the
		// resultCode is.
		if (requestCode == OPTIONS) {
			executeLoadingServices();
			if(mItemizedOverlay!=null) {
				mItemizedOverlay.hidePopup();
			}
			if(mMakeItemizedOverlay!=null) {
				mMakeItemizedOverlay.hidePopup();
			}

			if(mSpecItemizedOverlay!=null) {
				mSpecItemizedOverlay.hidePopup();
			}

			// The overlays are dropped now, and new ones are added when the reload result reaches
			// updateScreen.
			mMapOverlays.clear();
	 
		}


	}

	/**
	 * Opens the filter settings. Returning from that screen triggers a reload in onActivityResult.
	 */
	public void onDisplaySettings(View v) {
		Intent i = new Intent( getApplicationContext(), RepairPreferencesActivity.class );
		startActivityForResult(i, OPTIONS);
	}
	
	/**
	 * Stores START_WITH_MAP as false in FILTER_PREFS, opens the list screen and finishes this one,
	 * so the map is not left behind it.
	 */
	public void onListView(View v) {
		SharedPreferences.Editor sp = getSharedPreferences("FILTER_PREFS", MODE_PRIVATE).edit();
		sp.putBoolean("START_WITH_MAP", false);
		sp.commit();

		Intent i = new Intent( getApplicationContext(), RepairListActivity.class );
		startActivity(i);
		finish();
	}

	@Override
	public void handle(SessionHasExpiredResult result) {
		// An expired session starts authentication again through the base class.
		authenticate(true);
	}

	/**
	 * This result and the other overloads below that throw are not handled by this screen.
	 * Receiving one ends in an UnsupportedOperationException.
	 */
	@Override
	public void handle(AuthorizationResult result) {
		throw new UnsupportedOperationException("Not implemented");	
	}

	@Override
	public void handle(GetCarsResult result) {
		throw new UnsupportedOperationException("Not implemented");	
	}

	@Override
	public void handle(PostNewCarResult result) {
		throw new UnsupportedOperationException("Not implemented");	
	}

	@Override
	public void handle(RefreshDbResult result) {
		throw new UnsupportedOperationException("Not implemented");	
	}

	@Override
	public void handle(GetMakesResult result) {
		throw new UnsupportedOperationException("Not implemented");	
	}

	@Override
	public void handle(GetModelsResult result) {
		throw new UnsupportedOperationException("Not implemented");	
	}

	@Override
	public void handle(GetYearResult result) {
		throw new UnsupportedOperationException("Not implemented");	
	}

	@Override
	public void handle(PhoneVerifyResult result) {
		throw new UnsupportedOperationException("Not implemented");	
	}

	@Override
	public void handle(UpdateMileageResult result) {
		throw new UnsupportedOperationException("Not implemented");	
	}

	@Override
	public void handle(GetVersionsResult result) {
		throw new UnsupportedOperationException("Not implemented");	
	}

	@Override
	public void handle(ReadUserProfileResult result) {
		throw new UnsupportedOperationException("Not implemented");	
	}

	@Override
	public void handle(GetUserProfileResult result) {
		throw new UnsupportedOperationException("Not implemented");	
	}

	@Override
	public void handle(ChangeVersionResult result) {
		throw new UnsupportedOperationException("Not implemented");
	}

	@Override
	public void handle(DeleteCarResult result) {
		throw new UnsupportedOperationException("Not implemented");
	}

	@Override
	public void handle(GetBookingsResult result) {
		throw new UnsupportedOperationException("Not implemented");
	}


	@Override
	public void handle(ModifyBookingResult result) {
		throw new UnsupportedOperationException("Not implemented");
	}

	@Override
	public void handle(BookingResult result) {
		throw new UnsupportedOperationException("Not implemented");
	}
	

	@Override
	public void handle(PostCityResult result) {
		throw new UnsupportedOperationException("Not implemented");
	}

	@Override
	public void handle(GetExpensesResult result) {
		throw new UnsupportedOperationException("Not implemented");
	}

	@Override
	public void handle(PostExpenseResult result) {
		throw new UnsupportedOperationException("Not implemented");
	}

	@Override
	public void handle(GetExpenseStatisticsResult result) {
		throw new UnsupportedOperationException("Not implemented");
	}

	@Override
	public void handle(GetCalendarsResult result) {
		throw new UnsupportedOperationException("Not implemented");
	}

	@Override
	public void handle(PostKaskoCalculationResult result) {
		throw new UnsupportedOperationException("Not implemented");
	}

	@Override
	public void handle(PostOsagoCalculationResult result) {
		throw new UnsupportedOperationException("Not implemented");
	}

	@Override
	public void handle(ChangePasswordResult result) {
		throw new UnsupportedOperationException("Not implemented");
	}

	@Override
	public void handle(InsertCalendarEventResult result) {
		throw new UnsupportedOperationException("Not implemented");
	}

	@Override
	public void handle(GetAccessoriesResult result) {
		throw new UnsupportedOperationException("Not implemented");
	}

	@Override
	public void handle(GetAccessoriesTypesResult result) {
		throw new UnsupportedOperationException("Not implemented");
	}

	@Override
	public void handle(OrderAccessoryResult result) {
		throw new UnsupportedOperationException("Not implemented");
	}

	@Override
	public void handle(SearchAccessoriesResult result) {
		throw new UnsupportedOperationException("Not implemented");
	}

	@Override
	public void handle(GetCitiesResult result) {
		throw new UnsupportedOperationException("Not implemented");
	}

	@Override
	public void handle(DeleteExpenseResult result) {
		throw new UnsupportedOperationException("Not implemented");
	}

	@Override
	public void handle(PostModifyExpenseResult result) {
		throw new UnsupportedOperationException("Not implemented");
	}

	@Override
	public void handle(GetServicesResult result) {
		// On error the message is shown and the screen closes. In both branches the finished
		// interaction and task are dropped.
		if(result.error!=null) {
			Toast.makeText(getApplicationContext(), result.error, Toast.LENGTH_SHORT).show();
			mInteraction = null;
			mTask = null;
			
			finish();
			
		} else {
			mInteraction = null;
			mTask = null;

			// A null list or city in the result keeps the value already held, so a partial result
			// does not clear what is shown.
			if(result.services!=null)
				mServiceList = result.services;
			
			if(result.city!=null)
				mCity = result.city;

			updateScreen();
		}
	}

	/**
	 * Rebuilds the markers from mServiceList and centres the map on mCity. A null or empty list
	 * leaves any existing markers untouched and only moves the map.
	 */
	private void updateScreen() {
		if( (mServiceList!=null) && (mServiceList.size()>0) ) {
			mMapOverlays = mMapView.getOverlays();
			Drawable markerDrawable = getResources().getDrawable(R.drawable.marker_selector);
			Drawable makeDrawable = getResources().getDrawable(R.drawable.make_selector);
			Drawable specDrawable = getResources().getDrawable(R.drawable.spec_selector);
			// The markers of an earlier list, e.g. of the previous city, go before the new ones come.
			mMapOverlays.remove(mItemizedOverlay);
			mMapOverlays.remove(mMakeItemizedOverlay);
			mMapOverlays.remove(mSpecItemizedOverlay);
			mItemizedOverlay =null;
			mMakeItemizedOverlay = null;			
			mSpecItemizedOverlay = null;
			// Each service goes into exactly one overlay, and specific services take priority over
			// specific makes. For example, a service with both flags set gets the spec marker, and
			// one with neither flag gets the plain marker. Overlays are created lazily, so a kind
			// with no services adds nothing.
			for( Service s : mServiceList ) {

				// The item's title is the service name, and its snippet is the text form of the
				// phone list.
				OverlayItem overlayitem = new OverlayItem(new GeoPoint(s.getLatitude(),s.getLongitude()), s.name, s.phones.toString());

				if(s.hasSpecificServices) {				
					if(mSpecItemizedOverlay==null ) {
						mSpecItemizedOverlay= new SyroniaItemizedOverlay(specDrawable, mMapView, this);	
					}
					mSpecItemizedOverlay.addOverlay(overlayitem, s);
				} else if(s.hasSpecificMakes) {
					if(mMakeItemizedOverlay==null ) {
						mMakeItemizedOverlay = new SyroniaItemizedOverlay(makeDrawable, mMapView, this);	

					}
					mMakeItemizedOverlay.addOverlay(overlayitem, s);
				} else {
					if(mItemizedOverlay==null) {
						mItemizedOverlay = new SyroniaItemizedOverlay(markerDrawable, mMapView, this);
					}
					mItemizedOverlay.addOverlay(overlayitem, s);
				}

			}			

			// Adding them in this order puts the plain overlay first, then the make overlay, then
			// the spec overlay, in the map's overlay list.
			if(mItemizedOverlay!=null)
				mMapOverlays.add(mItemizedOverlay);

			if(mMakeItemizedOverlay!=null)
				mMapOverlays.add(mMakeItemizedOverlay);

			if(mSpecItemizedOverlay!=null)
				mMapOverlays.add(mSpecItemizedOverlay);

		}
		
		// This runs even without services, so a retained city alone still centres the map at that
		// city's zoom level.
		if(mCity!=null) {
			mMapController.animateTo(new GeoPoint(mCity.getLatitude(), mCity.getLongitude()));
			mMapController.setZoom(mCity.getZoom());
		}
	}

	/**
	 * Returns null when there is nothing worth keeping, and onCreate then treats the start as
	 * fresh.
	 */
	@Override
	public Object onRetainNonConfigurationInstance() {
		Map<String, Object> data = null;
		if(mTask!=null || mServiceList!=null || mCity!=null || mPd!=null) {
			data = new HashMap<String, Object>();
		}
		if(mTask!=null) {
			// The task is detached so it does not call back into this instance while it is being
			// destroyed. The next instance reattaches it.
			mTask.attach(null);
			data.put(TASK, mTask);
		}
		if(mServiceList!=null)
			data.put(SERVICE_LIST, mServiceList);
		
		if(mCity!=null)
			data.put(CITY, mCity);
		
		if(mPd!=null)
			data.put(DIALOG, mPd);

		return data;
	}

	@Override
	public void onInteractionStarted(ISyroniaInteraction interaction) {
		// Shows the non-cancelable dialog unless one is already tracked, for example after a
		// configuration change restored mPd.
		if(mPd==null)
			showDialog(123);
		mOptions.setVisibility(View.GONE);		
	}
	
	@Override
	public void onInteractionCancelled(ISyroniaInteraction interaction) {
		// dismissDialog throws IllegalArgumentException when that dialog id was never shown, which
		// can happen here.
		try {
			dismissDialog(123);			
		} catch (IllegalArgumentException e) {
			/* Swallow exception */
		}
		// Clearing mPd lets the next interaction show its dialog again.
		mPd = null;

		mInteraction = null;
		mTask = null;
		mLoadingText.setVisibility(View.GONE);
		mProgress.setVisibility(View.GONE);
		mOptions.setVisibility(View.VISIBLE);
	}

	@Override
	public void onInteractionFinished(ISyroniaInteractionResult result) {
		
		// Closes whichever dialog is open and restores the options list before the result is
		// dispatched.
		killProgressDialog();
	
		
		mLoadingText.setVisibility(View.GONE);
		mProgress.setVisibility(View.GONE);
		mOptions.setVisibility(View.VISIBLE);
	
		
		// accept calls the handle overload for the result's type. It is skipped while the activity
		// is finishing, so a closing screen does not redraw or navigate.
		if (result != null && !isFinishing()) {
			result.accept(this);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		// Visibility is stored as the View constant, for example View.GONE, and onCreate restores
		// it to both progress views.
		outState.putInt(PROGRESS_VISIBILITY, mProgress.getVisibility());		
		outState.putInt(CITY, mCityId);
	}

	@Override
	protected Dialog onCreateDialog(int id) {

		ProgressDialog progress = null;
		
		// Both dialogs show the loading text. Dialog 123 cannot be cancelled, while
		// DIALOG_SERVICE_LOADING can be and closes the activity when cancelled. Any other id
		// returns null.
		switch (id) {
		case 123:

			progress = new ProgressDialog(this, R.style.Theme_Progress);
			progress.setMessage(getResources().getString(R.string.loading));

			progress.setCancelable(false);
			// Recording the dialog lets the show guards skip showing a second one.
			mPd = progress;
			break;
		case DIALOG_SERVICE_LOADING:
			progress = new ProgressDialog(this, R.style.Theme_Progress);
			progress.setMessage(getResources().getString(R.string.loading));

			progress.setCancelable(true);
			progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
				
				@Override
				public void onCancel(DialogInterface dialog) {
					finish();					
				}
			});
			mPd = progress;
			break;

		default:
			progress = null;
		}
		return progress;

	}
	
	@Override
	public void handle(GetAddressListResult result) {
		throw new UnsupportedOperationException("Not implemented");
	}

	@Override
	public void handle(PostServiceCenterResult result) {
		throw new UnsupportedOperationException("Not implemented");

	}

	@Override
	public void handle(PostServiceReviewResult result) {
		throw new UnsupportedOperationException("Not implemented");

	}

	@Override
	public void handle(SignupResult result) {
		throw new UnsupportedOperationException("Not implemented");

	}
	
	@Override
	public void doneLoadingGuides() {

		killProgressDialog();
		
		if(!mManager.servicesAndOptionsExist()) {
			finish();
		} else {
			executeLoadingServices();
		}
	}
	
	/**
	 * Dismisses both dialog ids, ignoring any that was never shown, and clears mPd so a later
	 * interaction can show a dialog again.
	 */
	private void killProgressDialog() {
	
		try {
			dismissDialog(DIALOG_SERVICE_LOADING);
		} catch (IllegalArgumentException e) {
			/* Swallow exception */
		}

		try {
			dismissDialog(123);
		} catch (IllegalArgumentException e) {
			/* Swallow exception */
		}

		
		mPd=null;
	}

	@Override
	public void startLoadingGuides() {
		if(mPd==null)
			showDialog(DIALOG_SERVICE_LOADING);
	}
	
	
	@Override
	public void onPause() {
		super.onPause();
		
		// Stops manager callbacks while paused, and onResume registers again.
		mManager.unregister();
		
		// When the activity is closing for good, the task is detached so it cannot call back into
		// it. On a configuration change, onRetainNonConfigurationInstance detaches the task and
		// keeps it instead.
		if(isFinishing()) {
			if(mTask!=null) {
				mTask.attach(null);
			}
		}
	}
}
