/*
 * Shows the user's time bookings as a list. On a fresh start it fetches them with a GetBookings
 * interaction. After recreation it restores them from the saved Bundle. Tapping a row opens
 * ViewBookingActivity for result with that booking and its position; the booking that comes back
 * replaces the entry at the same position and the list is rebuilt. Each row shows the service
 * centre name, a localised date and time text, and a coloured status label.
 */
package com.syronia.client.activities;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.syronia.client.R;
import com.syronia.client.db.objects.TimeBooking;
import com.syronia.client.interactions.net.GetBookings;
import com.syronia.client.interactions.net.GetBookingsResult;
import com.syronia.client.utils.SyroniaUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class BookingsActivity extends BaseActivity {

	/**
	 * Key for a row position, used both in the saved state and in the extras exchanged with
	 * ViewBookingActivity.
	 */
	static final String INDEX = "INDEX";

	/**
	 * Key for the whole booking list in the saved state, and for a single booking in intent
	 * extras.
	 */
	public static final String TIMEBOOKINGS = "TIMEBOOKINGS";
	private ArrayList<TimeBooking> mTimeBookings;
	private ListView mBookingsView;

	public void onCreate(Bundle savedState) {
		super.onCreate(savedState);
		setContentView(R.layout.bookings);

		// Fetches only when there is no list yet, no interaction is running and nothing was saved;
		// a recreated activity gets its data from the Bundle instead.
		if (mBookingsView == null && !isInteractionInProcess()
				&& savedState == null)
			getBookings();

		if (savedState != null) {
			mTimeBookings = savedState
					.getParcelableArrayList(TIMEBOOKINGS);
			// If the bookings had not arrived before the state was saved, the list is null and no
			// rows are built.
			if (mTimeBookings != null)
				init(savedState.getInt(INDEX, 0));
		}
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 1 && resultCode == RESULT_OK && data != null) {
			// The INDEX extra is the position the click listener in init sent out, so the returned
			// booking replaces the same entry; it defaults to 0.
			mTimeBookings.set(data.getIntExtra(INDEX, 0), (TimeBooking) data.getParcelableExtra(TIMEBOOKINGS));
			init(data.getIntExtra(INDEX, 0));
			return;
		}
	}
	
	private void init(int row) {
		mBookingsView = (ListView) findViewById(R.id.bookings_list);
		ArrayList<String> titles = new ArrayList<String>();
		// The titles only give the adapter its row count; getView reads mTimeBookings by position,
		// so the two lists must keep the same order and size.
		for (TimeBooking tb : mTimeBookings)
			titles.add(tb.serviceCenterName);
		mBookingsView.setAdapter(new StringAdapter(titles));
		mBookingsView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Intent intent = new Intent(getApplicationContext(),
						ViewBookingActivity.class);
				intent.putExtra(TIMEBOOKINGS, mTimeBookings.get(position));
				intent.putExtra(INDEX, position);
				// Request code 1 is the one onActivityResult checks for before it takes the
				// returned booking.
				startActivityForResult(intent, 1);
			}
		});
		mBookingsView.setSelection(row);
	}

	public class StringAdapter extends ArrayAdapter<String> {
		public StringAdapter(ArrayList<String> titles) {
			super(BookingsActivity.this, R.layout.booking_row, titles);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A recycled row is reused as it is, so every field set below must be set again for
			// each position.
			View container = convertView;
			if (container == null) {
				LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				container = inflater.inflate(R.layout.booking_row, parent,
						false);
			}

			TextView title = (TextView) container.findViewById(R.id.title);
			title.setText(mTimeBookings.get(position).serviceCenterName);
			TextView status = (TextView) container.findViewById(R.id.status);
			String st = null;
			
			String dateString;
			try
			{
				// The "HH:mm" start and end times are reformatted in the device's time format. For
				// example, "14:30" becomes "2:30 PM" under a 12-hour setting, giving "date 2:30 PM
				// ~ 3:00 PM".
				dateString = SyroniaUtils.getInstance().getUserDateString(mTimeBookings.get(position).date);
				SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
				dateString += ' ' + DateFormat.getTimeFormat(BookingsActivity.this).format(sdf.parse(mTimeBookings.get(position).startTime));
				dateString += " ~ " + DateFormat.getTimeFormat(BookingsActivity.this).format(sdf.parse(mTimeBookings.get(position).endTime));
			}
			catch (ParseException e)
			{
				// If either time fails to parse, the raw strings are joined as "date start ~ end".
				dateString = mTimeBookings.get(position).date + ' ' + mTimeBookings.get(position).startTime + " ~ " + mTimeBookings.get(position).endTime;
			}
			
			Resources r = getResources();
			// A recycled row may carry the background of an updated booking.
			status.setBackgroundResource(0);

			// A status matching none of these branches leaves st null, so the label shows no text.
			if (mTimeBookings.get(position).status.equals("new")) {
				status.setTextColor(r.getColor(R.color.syronia_blue));
				st = r.getString(R.string.status_new);
			} else if (mTimeBookings.get(position).status.equals("confirmed")) {
				status.setTextColor(r.getColor(R.color.syronia_green));
				st = r.getString(R.string.confirmed);
				// Confirmed bookings show the confirmed date and time instead of the requested
				// range, reformatted in the device's date and time formats.
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
				try
				{
					Date d = sdf.parse(mTimeBookings.get(position).confirmedDateTime);
					dateString = DateFormat.getDateFormat(BookingsActivity.this).format(d);
					dateString += ' ' + DateFormat.getTimeFormat(BookingsActivity.this).format(d);
					
				}
				catch (ParseException e)
				{
					// On a parse failure the raw confirmedDateTime string is shown unchanged.
					dateString = mTimeBookings.get(position).confirmedDateTime;
				}
			} else if (mTimeBookings.get(position).status.equals("rejected")) {
				status.setTextColor(r.getColor(R.color.syronia_red));
				st = r.getString(R.string.rejected);
			} else if (mTimeBookings.get(position).status.equals("updated")) {
				status.setTextColor(r.getColor(R.color.syronia_white));
				// This is the only status that sets a background, which is why the background is
				// cleared for every row above.
				status.setBackgroundResource(R.drawable.red_bg);
				st = r.getString(R.string.updated);
			} else if (mTimeBookings.get(position).status.equals("done")) {
				status.setTextColor(r.getColor(R.color.syronia_black));
				st = r.getString(R.string.status_done);
			} else if (mTimeBookings.get(position).status.equals("cancelled")) {
				status.setTextColor(r.getColor(R.color.syronia_black));
				st = r.getString(R.string.cancelled);
			}
			
			

			status.setText(st);

			TextView dateTime = (TextView) container
					.findViewById(R.id.date_time);
			dateTime.setText(dateString);
			return container;
		}

	}

	@Override
	public void handle(GetBookingsResult result) {
		// When authorization is required, authentication starts and the current list is left as it
		// is.
		if (result.isAuthorizationRequired)
			authenticate();
		else {
			mTimeBookings = result.timeBookings;
			// A null list means the request failed, so its error is shown and the screen closes;
			// an empty list also closes the screen, with a message saying there are no bookings.
			if (mTimeBookings == null) {
				Toast.makeText(this, result.error, Toast.LENGTH_SHORT).show();
				finish();
			} else if (mTimeBookings.size() == 0){
				Toast.makeText(this, getResources().getString(R.string.no_timebookings), Toast.LENGTH_SHORT).show();
				finish();
			}
			else 
				init(0);
		}
	}

	private void getBookings() {
		// Skips the request while another interaction is still running.
		if (!isInteractionInProcess())
			execute(new GetBookings());
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putParcelableArrayList(TIMEBOOKINGS,
				mTimeBookings);
		// INDEX is written only once the list view exists; otherwise onCreate restores with row 0.
		if (mBookingsView != null)
			outState.putInt(INDEX, mBookingsView.getSelectedItemPosition());
	}
}
