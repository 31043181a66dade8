/*
 * Base activity that runs one background interaction at a time and shows a progress dialog while
 * it runs. It also routes each finished result back to a matching handle method. execute creates a
 * SyroniaInteractionTask bound to this activity, and onInteractionStarted, onInteractionFinished
 * and onInteractionCancelled keep the shared mTask field and the PROGRESS_TAG dialog in step with
 * it. Across a configuration change the task is detached in onRetainCustomNonConfigurationInstance
 * and reattached in onCreate of the new instance, and the progress fragment is carried in the
 * saved Bundle. Almost every handle overload throws, so a subclass must override the handler of
 * each result type it requests. Authorization is started for a result under the AUTHORIZATION
 * request code.
 */
package com.syronia.client.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.MenuItem;
import android.widget.Toast;

import com.syronia.client.SyroniaInteractionTask;
import com.syronia.client.SyroniaManager;
import com.syronia.client.ISyroniaInteraction;
import com.syronia.client.ISyroniaInteractionResult;
import com.syronia.client.ISyroniaInteractionResultHandler;
import com.syronia.client.ISyroniaManagerListener;
import com.syronia.client.IGuidesLoadingListener;
import com.syronia.client.R;
import com.syronia.client.activities.fragments.ProgressFragment;
import com.syronia.client.db.SyroniaDatabaseHelper;
import com.syronia.client.db.objects.User;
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

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Base activity class which is used by other activities
 * to process interactions
 * 
 */
public class BaseActivity extends CommonOptionsMenuBaseAcivity implements ISyroniaManagerListener, 
		ISyroniaInteractionResultHandler, ProgressFragment.OnProgressDialogCancelListener {

	/**
	 * Key for the progress dialog fragment, used both for the fragment manager lookup and for the
	 * saved-instance Bundle entry.
	 */
	private static final String PROGRESS_TAG = "PROGRESS_TAG";
	/**
	 * Key of the running task inside the map returned by onRetainCustomNonConfigurationInstance.
	 */
	private static final String TASK = "TASK";
	
	/**
	 * Request code passed to startActivityForResult when opening AuthorizationActivity.
	 */
	protected static final int AUTHORIZATION = 0x7e;	
	
	/**
	 * The single interaction in flight, or null. It is cleared on finish with a result, on cancel
	 * and on stop, and replaced by execute.
	 */
	private SyroniaInteractionTask mTask;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// SyroniaManager must be initialized before getHelper, execute or the guide methods call
		// SyroniaManager.getInstance().
		SyroniaManager.initialize(getApplicationContext());
		// A non-null value here is the map built by onRetainCustomNonConfigurationInstance of the
		// instance destroyed by a configuration change.
		final Object retained = getLastCustomNonConfigurationInstance();
		if (retained != null) {
			final Map<String, Object> savedState = ((Map<String, Object>) retained);
			final Object task = savedState.get(TASK);
			
			// A retained task means an interaction outlived the old instance; the new activity
			// takes it over and becomes its listener again.
			if (task instanceof SyroniaInteractionTask) {	// there is the interaction working just now
				mTask = (SyroniaInteractionTask) task;
				
				FragmentManager fragmentManager = getSupportFragmentManager();
				Fragment fragment = fragmentManager.getFragment(savedInstanceState, PROGRESS_TAG);
				// When the saved Bundle holds no progress dialog, any dialog with the tag is
				// dismissed and a fresh one is shown for the retained interaction.
				if (!(fragment instanceof DialogFragment)) {
					dismissDialog(PROGRESS_TAG);
					onInteractionStarted(mTask.getInteraction());
				}
				
				// Reattaching is the counterpart of attach(null) in
				// onRetainCustomNonConfigurationInstance; results arrive here from this point on.
				mTask.attach(this);
			} else {
				// No task survived, so a progress dialog restored from the Bundle would never be
				// dismissed; it is closed here.
				FragmentManager fragmentManager = getSupportFragmentManager();
				
				if (fragmentManager != null) {
					Fragment fragment = fragmentManager.getFragment(savedInstanceState, PROGRESS_TAG);
					if ((fragment instanceof DialogFragment)) {
						dismissDialog(PROGRESS_TAG);
					}
				}
			}
		}
	}
	
	public void onInteractionFinished(final ISyroniaInteractionResult interactionResult) {				
		// The dialog is dismissed even for a null result, but mTask is kept then, so
		// isInteractionInProcess still reports true.
		dismissDialog(PROGRESS_TAG);		
		if (interactionResult != null) {
			mTask = null;

			// A finishing activity drops the result instead of showing UI for it.
			if (!isFinishing()) {
				// The result gets this activity as its ISyroniaInteractionResultHandler, which
				// leads it to one of the handle overloads below.
				interactionResult.accept(this);
			}
		}
	}	
	
	@Override
	public void onInteractionCancelled(ISyroniaInteraction interaction) {
		mTask = null;
		dismissDialog(PROGRESS_TAG);
	}

	@Override
	public void onInteractionStarted(ISyroniaInteraction interaction) {
		FragmentManager fm = getSupportFragmentManager();
		// The dialog is only created when none is present, so a second call for the same
		// interaction adds no second dialog.
		if (fm.findFragmentByTag(PROGRESS_TAG) == null) {
			// A null interaction is treated as not interruptable.
			ProgressFragment.showDialog(this, (interaction == null ? false : interaction.isInterruptable()));		
		}
		fm.saveFragmentInstanceState(fm.findFragmentByTag(PROGRESS_TAG));
	}	
	
	// Handlers
	
	@Override
	public void handle(AuthorizationResult authorizationResult) {
		// Default for every result type except PhoneVerifyResult and SessionHasExpiredResult: a
		// subclass that starts an interaction must override the matching handler, or the result
		// throws UnsupportedOperationException here.
		throw new UnsupportedOperationException("Not implemented");
	}

	@Override
	public void handle(GetMakesResult getMakesResult) {
		throw new UnsupportedOperationException("Not implemented");
	}

	@Override
	public void handle(GetModelsResult getModelsResult) {
		throw new UnsupportedOperationException("Not implemented");
	}

	@Override
	public void handle(GetYearResult getYearResult) {
		throw new UnsupportedOperationException("Not implemented");
	}
	
	@Override
	public void handle(GetVersionsResult getVersionsResult) {
		throw new UnsupportedOperationException("Not implemented");
	}

	@Override
	public void handle(GetUserProfileResult profileResult) {
		throw new UnsupportedOperationException("Not implemented");
	}	
	
	@Override
	public void handle(ReadUserProfileResult readUserProfileResult) {
		throw new UnsupportedOperationException("Not implemented");
	}	

	@Override
	public void handle(GetCarsResult getCarsResult) {
		throw new UnsupportedOperationException("Not implemented");		
	}

	@Override
	public void handle(PostNewCarResult postNewCarResult) {
		throw new UnsupportedOperationException("Not implemented");
	}
	
	@Override
	public void handle(RefreshDbResult refreshDbResult) {
		throw new UnsupportedOperationException("Not implemented");		
	}
	
	@Override
	public void handle(GetServicesResult getServicesResult) {
		throw new UnsupportedOperationException("Not implemented");
	}

	@Override
	public void handle(BookingResult bookingResult) {
		throw new UnsupportedOperationException("Not implemented");	
	}	

	@Override
	public void handle(PhoneVerifyResult phoneVerifyResult) {
		// Checks run in a fixed order: authentication first, then error, correct code, code sent,
		// and verifyError last. Only the first true branch shows a message.
		if(phoneVerifyResult.isAuthenticationRequired){
		 authenticate();
		}else{
			if(phoneVerifyResult.error != null) {
				Toast.makeText(this, phoneVerifyResult.error, Toast.LENGTH_SHORT).show();
				
			} else if(phoneVerifyResult.isCodeCorrect) {
				Toast.makeText(this, R.string.verified, Toast.LENGTH_SHORT).show();

				// Only the first stored user gets the verified phone number; an empty user table
				// is reported as an internal error.
				List<User> userList = getHelper().getRunTimeUserDao().queryForAll();

				if(userList!=null && userList.size()>=1) {
					User user = userList.get(0);
					user.setPhoneNumber(phoneVerifyResult.phone);
					getHelper().getRunTimeUserDao().update(user);
				}
				else
				{
					Toast.makeText(this, R.string.internal_error, Toast.LENGTH_SHORT).show();
				}

			} else if(phoneVerifyResult.isCodeSent) {
				// A verifyError whose text equals "null" means no verify error, so the "code sent"
				// message is shown.
				if(!phoneVerifyResult.verifyError.equals("null")) {
					Toast.makeText(this, phoneVerifyResult.verifyError, Toast.LENGTH_SHORT).show();
				} else 
					Toast.makeText(this, R.string.codeIsSent, Toast.LENGTH_SHORT).show();
			} else if(!phoneVerifyResult.verifyError.equals("null")) {
				// An empty verifyError shows the generic incorrect-code string instead of an empty
				// toast.
				if (phoneVerifyResult.verifyError.equals("")) {
					Toast.makeText(this, R.string.incorrect_code, Toast.LENGTH_SHORT).show();
				}
				else
				{
					Toast.makeText(this, phoneVerifyResult.verifyError, Toast.LENGTH_SHORT).show();
				}
			} else {
				// No flag set and verifyError equals "null": nothing identifies the outcome.
				Toast.makeText(this, R.string.internal_error, Toast.LENGTH_SHORT).show();
			}
		}
	}
	@Override
	public void handle(UpdateMileageResult updateMileageResult) {
		throw new UnsupportedOperationException("Not implemented");
	}
	
	@Override
	public void handle(ChangeVersionResult changeVersionResult) {
		throw new UnsupportedOperationException("Not implemented");
	}

	@Override
	public void handle(DeleteCarResult deleteCarResult) {
		throw new UnsupportedOperationException("Not implemented");
	}
	
	@Override
	public void handle(GetBookingsResult getBookingsResult) {
		throw new UnsupportedOperationException("Not implemented");
	}

	@Override
	public void handle(ModifyBookingResult modifyBookingResult) {
		throw new UnsupportedOperationException("Not implemented");
	}

	@Override
	public void handle(PostCityResult addressResult) {
		throw new UnsupportedOperationException("Not implemented");
	}

	@Override
	public void handle(GetExpensesResult getExpensesResult) {
		throw new UnsupportedOperationException("Not implemented");
	}

	@Override
	public void handle(PostExpenseResult postExpenseResult) {
		throw new UnsupportedOperationException("Not implemented");
	}

	@Override
	public void handle(GetExpenseStatisticsResult getExpenseStatisticsResult) {
		throw new UnsupportedOperationException("Not implemented");
	}

	@Override
	public void handle(PostKaskoCalculationResult kaskoCalculationResult) {
		throw new UnsupportedOperationException("Not implemented");
	}

	@Override
	public void handle(PostOsagoCalculationResult osagoCalculationResult) {
		throw new UnsupportedOperationException("Not implemented");
	}

	@Override
	public void handle(ChangePasswordResult changePasswordResult) {
		throw new UnsupportedOperationException("Not implemented");		
	}

	@Override
	public void handle(GetCalendarsResult getCalendarsResult) {
		throw new UnsupportedOperationException("Not implemented");
	}

	@Override
	public void handle(InsertCalendarEventResult insertCalendarEventResult) {
		throw new UnsupportedOperationException("Not implemented");
	}
	
	@Override
	public void handle(GetAccessoriesTypesResult getAccessoriesTypesResult) {
		throw new UnsupportedOperationException("Not implemented");
	}

	@Override
	public void handle(GetAccessoriesResult getAccessoriesResult) {
		throw new UnsupportedOperationException("Not implemented");
	}
	
	@Override
	public void handle(OrderAccessoryResult orderAccessoryResult) {
		throw new UnsupportedOperationException("Not implemented");
	}

	@Override
	public void handle(SearchAccessoriesResult searchAccessoriesResult) {
		throw new UnsupportedOperationException("Not implemented");
	}

	@Override
	public void handle(GetCitiesResult getCitiesResult) {
		throw new UnsupportedOperationException("Not implemented");
	}

	@Override
	public void handle(DeleteExpenseResult deleteExpenseResult) {
		throw new UnsupportedOperationException("Not implemented");
	}
	@Override
	public void handle(PostModifyExpenseResult postModifyExpenseResult) {
		throw new UnsupportedOperationException("Not implemented");
	}

	@Override
	public void handle(SignupResult signupResult) {
		throw new UnsupportedOperationException("Not implemented");		
	}
	
	@Override
	public void handle(PostServiceReviewResult postServiceReviewResult) {
		throw new UnsupportedOperationException("Not implemented");
	}
	
	@Override
	public void handle(PostServiceCenterResult postServiceCenterResult) {
		throw new UnsupportedOperationException("Not implemented");	
	}
	
	@Override
	public void handle(GetAddressListResult getAddressListResult) {
		throw new UnsupportedOperationException("Not implemented");		
	}
	
	// end of Handlers
	
    // Tasks routines
    
    public void execute(ISyroniaInteraction interaction) {
    	// Any running task is cancelled first, which keeps at most one interaction per activity.
    	stopCurrentTask();
    	
		// The task is constructed with this activity as its listener, so callbacks arrive at the
		// onInteraction methods above.
		mTask = new SyroniaInteractionTask(SyroniaManager.getInstance(), this, interaction);		
		mTask.execute();
    }	

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// The map may hold a null TASK entry; onCreate then takes the branch that only dismisses a
		// restored dialog.
		Map<String, Object> saveState = new HashMap<String, Object>();
		if (mTask != null) {
			// Detaching stops callbacks to this dying instance until the new one calls
			// attach(this) in onCreate.
			mTask.attach(null);
		}
		saveState.put(TASK, mTask);
		// Subclasses add their own entries to the same map; they should not use the "TASK" key.
		onSaveNonConfigData(saveState);
		return (saveState);
	}
	
	/**
	 * Hook for subclasses to keep extra objects across a configuration change; the base adds
	 * nothing.
	 */
	protected void onSaveNonConfigData(Map<String, Object> stateMap) {
		// nothing
	}	
	
	public SyroniaDatabaseHelper getHelper() {
		return (SyroniaManager.getInstance().getHelper());
	}	    
    
	/**
	 * Returns true if interaction is currently processed
	 */
	public boolean isInteractionInProcess() {
		// checkJob runs on the task, but the answer depends only on mTask being non-null.
		if (mTask != null) {
			mTask.checkJob();
			return (true);
		}
					
		return (false);
	}
	
	protected ISyroniaInteraction getInteraction() {
		// Null when nothing runs; otherwise the interaction the current task was built with.
		return (mTask == null ? null : mTask.getInteraction());
	}
	
	// Authentication
	
	public void authenticate() {
        // Used for a plain login request; a session expiry goes through authenticate(true)
        // instead.
        authenticate(false);
	}

    public void authenticate(boolean sessionHasExpired) {		
	    // Closing the progress dialog first keeps it from staying on screen behind the login
	    // screen.
	    dismissDialog(PROGRESS_TAG);

	    // The boolean extra lets AuthorizationActivity tell an expired session from a normal
	    // login.
	    startActivityForResult(new Intent(this, AuthorizationActivity.class).
                    putExtra("SESSION_HAS_EXPIRED", sessionHasExpired),
                    AUTHORIZATION);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The login item is matched by its title text rather than by an id; other items go to the
		// parent menu handling.
		if(item.getTitle().equals(this.getString(R.string.log_in))) {
			authenticate();
			return true;
		}
		
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		Fragment fragment = getSupportFragmentManager().findFragmentByTag(PROGRESS_TAG);
		if (fragment != null) {
			// Storing the fragment under PROGRESS_TAG is what lets onCreate find it with
			// getFragment after recreation.
			getSupportFragmentManager().putFragment(outState, PROGRESS_TAG, fragment);			
		}
	}
	
	/**
	 * These guide methods delegate to the SyroniaManager singleton, so their state is shared by
	 * all activities.
	 */
	protected void getServiceListAndOtpions(IGuidesLoadingListener listener) {
		SyroniaManager.getInstance().getServiceListAndOptions(listener);
	}
	
	protected void getServiceList(IGuidesLoadingListener listener) {
		SyroniaManager.getInstance().getServiceList(listener);
	}	

	protected boolean isGuideLoaded(){
		return SyroniaManager.getInstance().isGuideLoaded();
	}
	
	protected boolean servicesAndOptionsExist() {
		return SyroniaManager.getInstance().servicesAndOptionsExist();
	}	
	
	protected boolean servicesExist() {
		return SyroniaManager.getInstance().servicesExist();
	}
	
	protected void register(IGuidesLoadingListener listener) {
		SyroniaManager.getInstance().register(listener);
	}
	
	protected void unregister() {
		SyroniaManager.getInstance().unregister();
	}
	
	/**
	 * dismissAllowingStateLoss lets the dialog be closed even after the activity state has been
	 * saved.
	 */
	public void dismissDialog(String tag) {
		Fragment fragment = getSupportFragmentManager().findFragmentByTag(tag);
		if (fragment != null) {
			((DialogFragment) fragment).dismissAllowingStateLoss();
		}			
	}	

	@Override
	public void onProgressDialogCancelled() {
		// Cancel from the dialog interrupts the task and forgets it; a later result or cancel
		// callback sees mTask already null.
		if (mTask != null) {
			mTask.cancel(true);
			mTask = null;
		}
	}
	
	/**
	 * The same cancel-and-clear as a user cancel, used by execute before starting a new task.
	 */
	protected void stopCurrentTask() {
		if (mTask != null) {
			mTask.cancel(true);
			mTask = null;
		}		
	}

	@Override
	protected void onPause() {
		super.onPause();
		
		// Only a finishing activity detaches here; a plain pause keeps the task attached so
		// results still arrive.
		if (isFinishing()) {
			if (mTask != null) {
				mTask.attach(null);
			}
		}
	}

    @Override
    public void handle(SessionHasExpiredResult sessionHasExpiredResult) {
        // An expired session reopens authorization with the expired flag set.
        authenticate(true);
    }
}
