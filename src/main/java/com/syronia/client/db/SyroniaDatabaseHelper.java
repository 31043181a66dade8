/*
 * Opens the app's SQLite database through ORMLite and hands out one cached DAO for each of
 * twenty-three entity types. The Android open-helper machinery calls onCreate when no database
 * file exists, and it creates one table per entity class. It calls onUpgrade when the stored
 * version is older than DATABASE_VERSION, which drops those tables and runs onCreate again.
 * Callers get DAOs only through the synchronized getters, each of which builds its DAO on the
 * first request and keeps it in a field. close shuts the helper and clears every field, and
 * because the getters and close lock the same helper instance, they never interleave.
 */
package com.syronia.client.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.syronia.client.R;
import com.syronia.client.db.objects.Car;
import com.syronia.client.db.objects.Category;
import com.syronia.client.db.objects.City;
import com.syronia.client.db.objects.Engine;
import com.syronia.client.db.objects.Item;
import com.syronia.client.db.objects.Maintenance;
import com.syronia.client.db.objects.Make;
import com.syronia.client.db.objects.Mileage;
import com.syronia.client.db.objects.Model;
import com.syronia.client.db.objects.Review;
import com.syronia.client.db.objects.Reviewer;
import com.syronia.client.db.objects.Rims;
import com.syronia.client.db.objects.Service;
import com.syronia.client.db.objects.ServiceActivity;
import com.syronia.client.db.objects.Source;
import com.syronia.client.db.objects.Transmission;
import com.syronia.client.db.objects.TuningRims;
import com.syronia.client.db.objects.TuningTyres;
import com.syronia.client.db.objects.Tyres;
import com.syronia.client.db.objects.User;
import com.syronia.client.db.objects.Version;
import com.syronia.client.db.objects.VersionRim;
import com.syronia.client.db.objects.VersionTyre;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;

/**
 * Extends ORMLite's Android open helper, which supplies the connectionSource passed to onCreate
 * and onUpgrade and the getRuntimeExceptionDao factory the getters use.
 */
public class SyroniaDatabaseHelper extends OrmLiteSqliteOpenHelper {
	/**
	 * Name of the database file; changing it makes the app open a new, empty database under the
	 * new name.
	 */
	private static final String DATABASE_NAME = "syronia.db";
	/**
	 * Raising this value makes the next open of an existing older database run onUpgrade, which
	 * discards all stored rows.
	 */
	public static final int DATABASE_VERSION = 4;

	/**
	 * Each DAO field below stays null until its getter first runs and is set back to null by
	 * close; every read and write of these fields happens inside a synchronized method.
	 */
	private RuntimeExceptionDao<User, Integer> mUserRuntimeDao = null;
	private RuntimeExceptionDao<Car, Integer> mCarRuntimeDao = null;
	private RuntimeExceptionDao<Mileage, Integer> mMileageRuntimeDao = null;
	private RuntimeExceptionDao<Model, Integer> mModelRuntimeDao = null;
	private RuntimeExceptionDao<Version, Integer> mVersionRuntimeDao = null;
	private RuntimeExceptionDao<VersionRim, Integer> mVersionRimRuntimeDao = null;
	private RuntimeExceptionDao<VersionTyre, Integer> mVersionTyreRuntimeDao = null;
	private RuntimeExceptionDao<City, Integer> mCityRuntimeDao = null;
	private RuntimeExceptionDao<Engine, Integer> mEngineRuntimeDao = null;
	private RuntimeExceptionDao<Transmission, Integer> mTransmissionRuntimeDao = null;
	private RuntimeExceptionDao<Maintenance, Integer> mMaintenanceRuntimeDao = null;
	private RuntimeExceptionDao<Rims, Integer> mRimsRuntimeDao = null;
	private RuntimeExceptionDao<Tyres, Integer> mTyresRuntimeDao = null;
	private RuntimeExceptionDao<ServiceActivity, Integer> mServiceActivityRuntimeDao = null;
	private RuntimeExceptionDao<TuningRims, Integer> mTuningRimsRuntimeDao = null;
	private RuntimeExceptionDao<TuningTyres, Integer> mTuningTyresRuntimeDao = null;
	private RuntimeExceptionDao<Service, Integer> mServiceRuntimeDao = null;
	private RuntimeExceptionDao<Category, Integer> mCategoryRuntimeDao = null;
	private RuntimeExceptionDao<Item, Integer> mItemRuntimeDao = null;
	private RuntimeExceptionDao<Make, Integer> mMakeRuntimeDao = null;
	private RuntimeExceptionDao<Review, Integer> mReviewRuntimeDao = null;
	private RuntimeExceptionDao<Reviewer, Integer> mReviewerRuntimeDao = null;
	private RuntimeExceptionDao<Source, Integer> mSourceRuntimeDao = null;

	public SyroniaDatabaseHelper(Context context) {
		// The null cursor factory keeps SQLite's default cursors, and R.raw.ormlite_config is the
		// raw resource ORMLite reads its table configuration from.
		super(context, DATABASE_NAME, null, DATABASE_VERSION, R.raw.ormlite_config);
	}

	@Override
	public void onCreate(SQLiteDatabase db, ConnectionSource connectionSource) {
		try {
			Log.i(SyroniaDatabaseHelper.class.getName(), "onCreate");
			// Adding an entity means adding a createTable here, a dropTable in onUpgrade, a DAO
			// field, a getter and a reset in close, and raising DATABASE_VERSION so existing
			// installs rebuild their tables.
			TableUtils.createTable(connectionSource, City.class);
			TableUtils.createTable(connectionSource, User.class);
			TableUtils.createTable(connectionSource, Car.class);
			TableUtils.createTable(connectionSource, Mileage.class);
			TableUtils.createTable(connectionSource, Model.class);
			TableUtils.createTable(connectionSource, Version.class);
			TableUtils.createTable(connectionSource, VersionRim.class);
			TableUtils.createTable(connectionSource, VersionTyre.class);
			TableUtils.createTable(connectionSource, Maintenance.class);
			TableUtils.createTable(connectionSource, Rims.class);
			TableUtils.createTable(connectionSource, Tyres.class);
			TableUtils.createTable(connectionSource, ServiceActivity.class);
			TableUtils.createTable(connectionSource, Engine.class);
			TableUtils.createTable(connectionSource, Transmission.class);
			TableUtils.createTable(connectionSource, TuningRims.class);
			TableUtils.createTable(connectionSource, TuningTyres.class);
			TableUtils.createTable(connectionSource, Service.class);
			TableUtils.createTable(connectionSource, Category.class);
			TableUtils.createTable(connectionSource, Item.class);
			TableUtils.createTable(connectionSource, Make.class);
			TableUtils.createTable(connectionSource, Review.class);
			TableUtils.createTable(connectionSource, Reviewer.class);
			TableUtils.createTable(connectionSource, Source.class);
		} catch (SQLException e) {
			Log.e(SyroniaDatabaseHelper.class.getName(), "Can't create database", e);
			// The overridden signature cannot throw the checked SQLException, so it is logged and
			// rethrown unchecked, which stops the database from opening.
			throw new RuntimeException(e);
		}
	}

	// Upgrades drop every table and rebuild the schema; stored data is not migrated.
	@Override
	public void onUpgrade(SQLiteDatabase db, ConnectionSource connectionSource, int oldVersion, int newVersion) {
		try {
			Log.i(SyroniaDatabaseHelper.class.getName(), "onUpgrade");
			// The true flag makes dropTable ignore errors, so a table that does not exist in the
			// old schema does not stop the remaining drops.
			TableUtils.dropTable(connectionSource, User.class, true);
			TableUtils.dropTable(connectionSource, Car.class, true);
			TableUtils.dropTable(connectionSource, Mileage.class, true);
			TableUtils.dropTable(connectionSource, Model.class, true);
			TableUtils.dropTable(connectionSource, Version.class, true);
			TableUtils.dropTable(connectionSource, VersionRim.class, true);
			TableUtils.dropTable(connectionSource, VersionTyre.class, true);
			TableUtils.dropTable(connectionSource, City.class, true);
			TableUtils.dropTable(connectionSource, Maintenance.class, true);
			TableUtils.dropTable(connectionSource, Rims.class, true);
			TableUtils.dropTable(connectionSource, Tyres.class, true);
			TableUtils.dropTable(connectionSource, ServiceActivity.class, true);
			TableUtils.dropTable(connectionSource, Engine.class, true);
			TableUtils.dropTable(connectionSource, Transmission.class, true);
			TableUtils.dropTable(connectionSource, TuningRims.class, true);
			TableUtils.dropTable(connectionSource, TuningTyres.class, true);
			TableUtils.dropTable(connectionSource, Service.class, true);
			TableUtils.dropTable(connectionSource, Category.class, true);
			TableUtils.dropTable(connectionSource, Item.class, true);
			TableUtils.dropTable(connectionSource, Make.class, true);
			TableUtils.dropTable(connectionSource, Review.class, true);
			TableUtils.dropTable(connectionSource, Reviewer.class, true);
			TableUtils.dropTable(connectionSource, Source.class, true);
			// Recreates every table after the drops; a RuntimeException thrown by onCreate passes
			// straight through the catch below, which only handles SQLException from the drop
			// calls.
			onCreate(db, connectionSource);
		} catch (SQLException e) {
			Log.e(SyroniaDatabaseHelper.class.getName(), "Can't drop databases", e);
			// Same unchecked rethrow as in onCreate, so a failed drop also stops the database from
			// opening.
			throw new RuntimeException(e);
		}
	}

	/**
	 * Builds the User DAO on the first call and returns that same instance afterwards until close
	 * runs; synchronized so two threads calling at once cannot each create one.
	 * getRuntimeExceptionDao wraps ORMLite's DAO so its methods throw RuntimeException instead of
	 * the checked SQLException.
	 */
	public synchronized RuntimeExceptionDao<User, Integer> getRunTimeUserDao() {
		if (mUserRuntimeDao == null) {
			mUserRuntimeDao = getRuntimeExceptionDao(User.class);
		}
		return mUserRuntimeDao;
	}

	/**
	 * Same create-once pattern as the User getter, with its own field; every getter below follows
	 * it too.
	 */
	public synchronized RuntimeExceptionDao<Car, Integer> getRunTimeCarDao() {
		if (mCarRuntimeDao == null) {
			mCarRuntimeDao = getRuntimeExceptionDao(Car.class);
		}
		return mCarRuntimeDao;
	}

	public synchronized RuntimeExceptionDao<Mileage, Integer> getRunTimeMileageDao() {
		if (mMileageRuntimeDao == null) {
			mMileageRuntimeDao = getRuntimeExceptionDao(Mileage.class);
		}
		return mMileageRuntimeDao;
	}

	public synchronized RuntimeExceptionDao<Model, Integer> getRunTimeModelDao() {
		if (mModelRuntimeDao == null) {
			mModelRuntimeDao = getRuntimeExceptionDao(Model.class);
		}
		return mModelRuntimeDao;
	}

	public synchronized RuntimeExceptionDao<Version, Integer> getRunTimeVersionDao() {
		if (mVersionRuntimeDao == null) {
			mVersionRuntimeDao = getRuntimeExceptionDao(Version.class);
		}
		return mVersionRuntimeDao;
	}

	public synchronized RuntimeExceptionDao<VersionRim, Integer> getRunTimeVersionRimDao() {
		if (mVersionRimRuntimeDao == null) {
			mVersionRimRuntimeDao = getRuntimeExceptionDao(VersionRim.class);
		}
		return mVersionRimRuntimeDao;
	}

	public synchronized RuntimeExceptionDao<VersionTyre, Integer> getRunTimeVersionTyreDao() {
		if (mVersionTyreRuntimeDao == null) {
			mVersionTyreRuntimeDao = getRuntimeExceptionDao(VersionTyre.class);
		}
		return mVersionTyreRuntimeDao;
	}

	public synchronized RuntimeExceptionDao<City, Integer> getRunTimeCityDao() {
		if (mCityRuntimeDao == null) {
			mCityRuntimeDao = getRuntimeExceptionDao(City.class);
		}
		return mCityRuntimeDao;
	}

	public synchronized RuntimeExceptionDao<Maintenance, Integer> getRunTimeMaintenanceDao() {
		if (mMaintenanceRuntimeDao == null) {
			mMaintenanceRuntimeDao = getRuntimeExceptionDao(Maintenance.class);
		}
		return mMaintenanceRuntimeDao;
	}

	public synchronized RuntimeExceptionDao<Rims, Integer> getRunTimeRimsDao() {
		if (mRimsRuntimeDao == null) {
			mRimsRuntimeDao = getRuntimeExceptionDao(Rims.class);
		}
		return mRimsRuntimeDao;
	}

	public synchronized RuntimeExceptionDao<Tyres, Integer> getRunTimeTyresDao() {
		if (mTyresRuntimeDao == null) {
			mTyresRuntimeDao = getRuntimeExceptionDao(Tyres.class);
		}
		return mTyresRuntimeDao;
	}

	public synchronized RuntimeExceptionDao<ServiceActivity, Integer> getRunTimeServiceActivityDao() {
		if (mServiceActivityRuntimeDao == null) {
			mServiceActivityRuntimeDao = getRuntimeExceptionDao(ServiceActivity.class);
		}
		return mServiceActivityRuntimeDao;
	}

	public synchronized RuntimeExceptionDao<TuningRims, Integer> getRunTimeTuningRimsDao() {
		if (mTuningRimsRuntimeDao == null) {
			mTuningRimsRuntimeDao = getRuntimeExceptionDao(TuningRims.class);
		}
		return mTuningRimsRuntimeDao;
	}

	public synchronized RuntimeExceptionDao<TuningTyres, Integer> getRunTimeTuningTyresDao() {
		if (mTuningTyresRuntimeDao == null) {
			mTuningTyresRuntimeDao = getRuntimeExceptionDao(TuningTyres.class);
		}
		return mTuningTyresRuntimeDao;
	}
	
	/**
	 * The Engine and Transmission getters come after the tuning getters, but each still reads and
	 * writes only its own field, so their position in the class has no effect.
	 */
	public synchronized RuntimeExceptionDao<Engine, Integer> getRunTimeEngineDao() {
		if (mEngineRuntimeDao == null) {
			mEngineRuntimeDao = getRuntimeExceptionDao(Engine.class);
		}
		return mEngineRuntimeDao;
	}
	
	public synchronized RuntimeExceptionDao<Transmission, Integer> getRunTimeTransmissionDao() {
		if (mTransmissionRuntimeDao == null) {
			mTransmissionRuntimeDao = getRuntimeExceptionDao(Transmission.class);
		}
		return mTransmissionRuntimeDao;
	}
	
	public synchronized RuntimeExceptionDao<Service, Integer> getRunTimeServiceDao() {
		if (mServiceRuntimeDao == null) {
			mServiceRuntimeDao = getRuntimeExceptionDao(Service.class);
		}
		return mServiceRuntimeDao;
	}
	
	public synchronized RuntimeExceptionDao<Category, Integer> getRunTimeCategoryDao() {
		if (mCategoryRuntimeDao == null) {
			mCategoryRuntimeDao = getRuntimeExceptionDao(Category.class);
		}
		return mCategoryRuntimeDao;
	}
	
	public synchronized RuntimeExceptionDao<Item, Integer> getRunTimeItemDao() {
		if (mItemRuntimeDao == null) {
			mItemRuntimeDao = getRuntimeExceptionDao(Item.class);
		}
		return mItemRuntimeDao;
	}
	
	public synchronized RuntimeExceptionDao<Make, Integer> getRunTimeMakeDao() {
		if (mMakeRuntimeDao == null) {
			mMakeRuntimeDao = getRuntimeExceptionDao(Make.class);
		}
		return mMakeRuntimeDao;
	}
	
	public synchronized RuntimeExceptionDao<Review, Integer> getRunTimeReviewDao() {
		if (mReviewRuntimeDao == null) {
			mReviewRuntimeDao = getRuntimeExceptionDao(Review.class);
		}
		return mReviewRuntimeDao;
	}
	
	public synchronized RuntimeExceptionDao<Reviewer, Integer> getRunTimeReviewerDao() {
		if (mReviewerRuntimeDao == null) {
			mReviewerRuntimeDao = getRuntimeExceptionDao(Reviewer.class);
		}
		return mReviewerRuntimeDao;
	}
	
	/**
	 * Last of the getters; each new getter also needs a matching reset in close, or its DAO would
	 * survive a close and be returned afterwards.
	 */
	public synchronized RuntimeExceptionDao<Source, Integer> getRunTimeSourceDao() {
		if (mSourceRuntimeDao == null) {
			mSourceRuntimeDao = getRuntimeExceptionDao(Source.class);
		}
		return mSourceRuntimeDao;
	}

	@Override
	public synchronized void close() {
		super.close();
		// Clearing the fields makes the next getter call after close create a new DAO instead of
		// returning one built before the helper closed.
		mUserRuntimeDao = null;
		mCarRuntimeDao = null;
		mMileageRuntimeDao = null;
		mModelRuntimeDao = null;
		mVersionRuntimeDao = null;
		mVersionRimRuntimeDao = null;
		mVersionTyreRuntimeDao = null;
		mCityRuntimeDao = null;
		mMaintenanceRuntimeDao = null;
		mRimsRuntimeDao = null;
		mTyresRuntimeDao = null;
		mServiceActivityRuntimeDao = null;
		mEngineRuntimeDao = null;
		mTransmissionRuntimeDao = null;
		mTuningRimsRuntimeDao = null;
		mTuningTyresRuntimeDao = null;
		mServiceRuntimeDao = null;
		mCategoryRuntimeDao = null;
		mItemRuntimeDao = null;
		mMakeRuntimeDao = null;
		mReviewRuntimeDao = null;
		mReviewerRuntimeDao = null;
		mSourceRuntimeDao = null;
	}
}
