/*
 * Process-wide singleton created by initialize. It extends the http.agent property, sets up the
 * shared SyroniaAPI, the database helper and both image loaders. It runs at most one
 * LoadGuidesTask at a time, using mServicesLoaded as the idle flag and mClient as the one listener
 * told when loading starts and ends. servicesLoaded is the task's completion callback. It resets
 * the state, handles errors and releases any Waiter passed to cancelLoadingTask. The remaining
 * methods answer questions from preferences and stored database rows.
 */
package com.syronia.client;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.widget.Toast;

import com.syronia.client.activities.BaseActivity;
import com.syronia.client.activities.RepairMapActivity;
import com.syronia.client.db.SyroniaDatabaseHelper;
import com.syronia.client.db.objects.User;
import com.syronia.client.interactions.net.GetServiceList;
import com.syronia.client.interactions.net.GetServiceOptions;
import com.syronia.client.interactions.net.SessionHasExpiredResult;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.util.List;

public class SyroniaManager {
	private static SyroniaManager instance = null;
	private final Context mContext;
	private final SyroniaAPI mApi;
	private final SyroniaDatabaseHelper mDbHelper;
	/**
	 * True means no guide-loading task is running. loadGuides ignores requests while it is false.
	 */
	private boolean mServicesLoaded = true;
	private IGuidesLoadingListener mClient = null;
	private LoadGuidesTask mLoadGuidesTask;
	private Waiter waiter;
	
	public SyroniaManager(Context c) {
		mContext = c;
		// Appends " Syronia <versionName>" to the process-wide http.agent property.
		// initialize() builds at most one instance, so normally this happens once.
		final StringBuilder uaAppendix = new StringBuilder(System.getProperty("http.agent")).append(" Syronia ");
		uaAppendix.append(getVersionName());
		System.setProperty("http.agent", uaAppendix.toString());
		// SyroniaAPI.init must run before getInstance on the next line.
		SyroniaAPI.init(mAuthProvider,  mContext.getString(R.string.base_url));
		mApi = SyroniaAPI.getInstance();
		mDbHelper = OpenHelperManager.getHelper(mContext, SyroniaDatabaseHelper.class);
		// After this, SyroniaImageLoader.getLoader returns non-null loaders.
		SyroniaImageLoader.init(mContext);
	}
	
	public Context getContext() {
		return mContext;
	}
	
	public String getVersionName() {
	    String name = "";
	    try {
	        final PackageInfo pInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
	        name = pInfo.versionName;
	    } catch (final PackageManager.NameNotFoundException e) {
	        e.printStackTrace();
	    }
	    return name;
	}
	
	public SyroniaAPI getAPI() {
		return mApi;
	}
	
	/**
	 * Later calls, even with another Context, keep the first instance. getInstance returns null
	 * until the first call.
	 */
	public static synchronized void initialize(final Context c) {
		if (instance == null) {
			instance = new SyroniaManager(c);
		}
	}
	
	public static synchronized SyroniaManager getInstance() {
		return instance;
	}
	
	public SyroniaDatabaseHelper getHelper() {
		return mDbHelper;
	}
	
	public void getServiceListAndOptions(IGuidesLoadingListener client) {
		final ILoadingInteraction[] array = {new GetServiceList(), new GetServiceOptions()};
		loadGuides(array, client);
	}
	
	public void getServiceList(IGuidesLoadingListener client) {
		final ILoadingInteraction[] array = {new GetServiceList()};
		loadGuides(array, client);
	}	
	
	private void loadGuides(ILoadingInteraction[] interactions, IGuidesLoadingListener client) {
		// While a task runs, the request is dropped entirely: the new client is neither stored nor
		// told anything.
		if (mServicesLoaded) {
			mClient = client;
			if (mClient != null) {
				mClient.startLoadingGuides();
			}
			mServicesLoaded = false;
			mLoadGuidesTask = new LoadGuidesTask(this);
			mLoadGuidesTask.execute(interactions);
		}
	}
	
	public void loadServiceOptions(IGuidesLoadingListener client) {
		final ILoadingInteraction[] array = {new GetServiceOptions()};
		loadGuides(array, client);
	}
	
	public boolean isGuideLoaded() {
		return mServicesLoaded;
	}
	
	public void servicesLoaded(String action, IGuideLoadingResult res) {
		if (waiter != null) {
			waiter.done = true;
			waiter = null;
		}
		// A null result or the "isCancelled" action ends loading with no message.
		if (res == null || action.equals("isCancelled")) {
			mLoadGuidesTask = null;
			mServicesLoaded = true;
			if (mClient != null) {
				mClient.doneLoadingGuides();
				mClient = null;
			}
		}
		else {
			if (res.getErrorMessage() != null) {
				// On session expiry only a BaseActivity or RepairMapActivity client is asked to
				// authenticate. The toast below is shown for every error message, as
				// loading_failed, a newline, then the message.
				if (res.getErrorMessage().equals(SessionHasExpiredResult.SESSION_HAS_EXPIRED) && mClient != null) {
					if (mClient instanceof BaseActivity)
						((BaseActivity) mClient).authenticate();
					else if (mClient instanceof RepairMapActivity)
						((RepairMapActivity) mClient).authenticate();
				}
				Toast.makeText(mContext, mContext.getString(R.string.loading_failed) + '\n' + res.getErrorMessage(), Toast.LENGTH_SHORT).show();
			}
			mLoadGuidesTask = null;
			mServicesLoaded = true;
			// The client is cleared after doneLoadingGuides, so it hears that callback once per
			// load.
			if (mClient != null) {
				mClient.doneLoadingGuides();
				mClient = null;
			}
		}
	}
	
	public void register(IGuidesLoadingListener client) {
		mClient = client;
	}
	
	public void unregister() {
		// A running task continues; its completion just reaches no listener.
		mClient = null;
	}
	
	public boolean isAnonymous() {
		final SharedPreferences prefs = mContext.getSharedPreferences("Global", Context.MODE_PRIVATE);
		final String sessionId = prefs.getString("sessionid", "");
		final String user = prefs.getString("email", "");
		// When neither key is stored, both fall back to the same default, so this returns true.
		return sessionId.equals(user);
	}
	
	public boolean servicesAndOptionsExist() {
		// This also needs at least one stored category row.
		return servicesExist() && mDbHelper.getRunTimeCategoryDao().countOf() != 0;
	}
	
	public boolean servicesExist() {
		// Uses the city of the first stored user; with no stored user there are none.
		final List<User> users = mDbHelper.getRunTimeUserDao().queryForAll();
		if (users.isEmpty())
			return false;
		final int cityId = users.get(0).getCityId();
		return mDbHelper.getRunTimeServiceDao().queryForEq("city_id", cityId).size() != 0;
	}
	
	public void cancelLoadingTask(Waiter waiter) {
		if (mLoadGuidesTask != null) {
			// cancel(false) does not interrupt a running task. The waiter is marked done only when
			// servicesLoaded is later called. With no task running it is marked done at once.
			mLoadGuidesTask.cancel(false);
			this.waiter = waiter;
		}
		else {
			waiter.done = true;
		}
	}
	
	public boolean anonymAllowed() {
		return false;
	}
	
	public static class Waiter {
		/**
		 * volatile lets a thread polling done see the write made in servicesLoaded or
		 * cancelLoadingTask.
		 */
		volatile public boolean done = false;
	}
	
	/**
	 * Instance field initializers run before the constructor body, so this is already set when the
	 * constructor passes it to SyroniaAPI.init.
	 */
	private final IAuthProvider mAuthProvider = new SessionAuthProvider();
}
