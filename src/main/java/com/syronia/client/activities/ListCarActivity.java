/*
 * Shows the cars stored for the first runtime user, each with its name and image, through a
 * cursor-backed list. Depending on the GET_INDEX extra, a tap either returns the car's _id to the
 * caller or opens CarInfoActivity for it; with SELECT_ALL, a button returns -1 instead. Row images
 * come from a shared image loader, and this activity listens for finished downloads so it can
 * redraw the visible rows. The listener is removed in onPause and added again in onResume.
 */
package com.syronia.client.activities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.syronia.client.SyroniaImageLoader;
import com.syronia.client.ISyroniaManagerListener;
import com.syronia.client.R;
import com.syronia.client.activities.state.State;
import com.syronia.client.db.SyroniaDatabaseHelper;
import com.syronia.client.db.objects.Car;
import com.syronia.client.db.objects.User;
import com.j256.ormlite.android.AndroidCompiledStatement;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.StatementBuilder;

import java.sql.SQLException;
import java.util.List;

/**
 * Lists the cars of the first runtime user. It can also return a chosen car to the caller under
 * result code NEW_CAR_ID.
 */
public class ListCarActivity extends BaseActivity implements ISyroniaManagerListener,
		SyroniaImageLoader.ImageDownloadListener {

	/**
	 * SELECT_ALL swaps the add button for the select-all button; GET_INDEX makes a tap return the
	 * car instead of opening it.
	 */
	public static final String SELECT_ALL = "SELECT_ALL";
	public static final String GET_INDEX = "GET_INDEX";

	private User mUser;
	private SyroniaDatabaseHelper mDbHelper;
	private Cursor mCursor;
	private ListView mListView;
	private SyroniaImageLoader mImageLoader;

	@Override
	public void onCreate(Bundle in) {
		super.onCreate(in);
		setContentView(R.layout.listcar);
		// Cancel is the default result, so leaving through back reports a cancel to the caller.
		setResult(RESULT_CANCELED);

		if (getIntent().getBooleanExtra(SELECT_ALL, false)) {
			findViewById(R.id.addCarButton).setVisibility(View.GONE);
			findViewById(R.id.selectAllButton).setVisibility(View.VISIBLE);
		}
		((TextView) findViewById(R.id.title)).setText(R.string.carlist);

		mDbHelper = getHelper();

		List<User> ul = mDbHelper.getRunTimeUserDao().queryForAll();
		if (ul == null || ul.size() < 1) {
			Toast.makeText(this, R.string.internal_error, Toast.LENGTH_SHORT)
					.show();
			finish();
			return;
		} else {
			mUser = ul.get(0);
		}

		// The add button hides only when the car count equals the limit exactly.
		int carLimit = mUser.maxCarNum();
		if (mDbHelper.getRunTimeCarDao().countOf() == carLimit)
			findViewById(R.id.addCarButton).setVisibility(View.GONE);
		initList(0);
	}

	/**
	 * position is the list position to select after the adapter is set.
	 */
	private void initList(int position) {
		mListView = (ListView) findViewById(R.id.cars_list);

		QueryBuilder<Car, Integer> qb = mDbHelper.getRunTimeCarDao()
				.queryBuilder();
		// The ORMLite query for this user's cars is compiled into an Android cursor so the adapter
		// can read the raw columns "_id", "name" and "image". On SQLException the trace is printed
		// and the adapter receives whatever mCursor already held, which is null on the first call.
		try {
			qb.where().eq("user", mUser);
			PreparedQuery<Car> query = qb.prepare();
			AndroidCompiledStatement compiledStatement = (AndroidCompiledStatement) query
					.compile(mDbHelper.getConnectionSource()
							.getReadOnlyConnection(),
							StatementBuilder.StatementType.SELECT);
			mCursor = compiledStatement.getCursor();
			// startManagingCursor hands the cursor's deactivate and requery steps to the activity
			// lifecycle.
			startManagingCursor(mCursor);
		} catch (SQLException e) {
			e.printStackTrace();
		}

		mListView.setAdapter(new CarListCursorAdapter(
				getApplicationContext(), mCursor, false));
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				if (getIntent().getBooleanExtra(GET_INDEX, false)) {
					// The _id column of the selected row is returned as CAR_INDEX.
					mCursor.moveToPosition(position);
					setResult(NEW_CAR_ID, new Intent().putExtra("CAR_INDEX", mCursor
							.getInt(mCursor.getColumnIndex("_id"))));
					finish();
				} else {
					// Opening a car first wipes the FILTER_PREFS preferences.
					SharedPreferences.Editor e = getSharedPreferences(
							"FILTER_PREFS", Context.MODE_PRIVATE).edit();
					e.clear();
					e.commit();

					mCursor.moveToPosition(position);
					startCarInfoActivity(mCursor.getInt(mCursor.getColumnIndex("_id")));
				}
			}
		});

		mListView.setSelection(position);
	}

	public void addCar(View v) {
		startActivityForResult(new Intent(this, SelectionActivity.class),
				0);
	}

	public void selectAll(View v) {
		// CAR_INDEX -1 is returned in place of a single car's _id.
		setResult(NEW_CAR_ID, new Intent().putExtra("CAR_INDEX", -1));
		finish();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request AUTHORIZATION, result -2 or cancel leave this list open. A NEW_CAR_ID result is
		// passed up only when it carries CAR_INDEX; Integer.MIN_VALUE marks a missing extra.
		if (requestCode == AUTHORIZATION
				|| resultCode == -2 || resultCode == RESULT_CANCELED) {
		} else if (resultCode == NEW_CAR_ID
				&& data != null
				&& data.getIntExtra("CAR_INDEX", Integer.MIN_VALUE) != Integer.MIN_VALUE) {
			setResult(resultCode, data);
			finish();
		}
	}

	private void startCarInfoActivity(int index) {
		Intent intent = new Intent(getApplicationContext(),
				CarInfoActivity.class);
		intent.putExtra("STATE", State.States.CAR_INFO.name());
		intent.putExtra("CAR_INDEX", index);
		// CLEAR_TOP brings an existing CarInfoActivity in the task to the front and closes the
		// activities above it.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (mCursor != null) {
			// Closes the cursor opened by the query in initList.
			mCursor.close();
		}
	}

	private void getImage(ImageView image, String source) {
		String path = SyroniaImageLoader.getPath(source);
		// A path of "no-image.png" or the text "null" shows the placeholder with no download; any
		// other source goes through the loader, which is created on first need and shows the
		// placeholder until the bitmap arrives.
		if (path.equals("no-image.png") || path.equals("null")) {
			image.setImageResource(R.drawable.no_image);
		} else {
			if (mImageLoader == null) {
				mImageLoader = SyroniaImageLoader.getLoader(true);
			}
			mImageLoader.registerListener(this);
			mImageLoader.download(source, image, R.drawable.no_image);
		}
	}

	@Override
	public void onImageDownloadIsFinished(String urlString, Bitmap b) {
		if (mListView != null) {
			mListView.invalidateViews();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Downloads that finish while paused are not reported; onResume registers again and forces
		// one redraw to show them.
		if (mImageLoader != null) {
			mImageLoader.unregisterListener(this);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (mImageLoader != null) {
			mImageLoader.registerListener(this);
			onImageDownloadIsFinished(null, null);
		}
	}

	private class CarListCursorAdapter extends CursorAdapter {

		public CarListCursorAdapter(Context context, Cursor c,
				boolean autoRequery) {
			super(context, c, autoRequery);
		}

		@Override
		public void bindView(View convertView, Context context, Cursor cursor) {
			((TextView) convertView.findViewById(R.id.text)).setText(cursor
					.getString(cursor.getColumnIndex("name")));

			String source = cursor.getString(cursor.getColumnIndex("image"));
			getImage(((ImageView) convertView.findViewById(R.id.image)), source);
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup viewGroup) {
			View v = LayoutInflater.from(context).inflate(R.layout.carrow,
					viewGroup, false);

			((TextView) v.findViewById(R.id.text)).setText(cursor
					.getString(cursor.getColumnIndex("name")));

			String source = cursor.getString(cursor.getColumnIndex("image"));
			getImage(((ImageView) v.findViewById(R.id.image)), source);
			return v;
		}

	}

}
