/*
 * Shows one booking passed in by the starting intent and lets the user act on it: cancel it, or
 * pick one of the server's proposed dates and send the choice as a ModifyBooking request. A
 * successful reply replaces the booking, redraws the screen and returns the new booking and its
 * list index to the caller as the activity result. For a confirmed booking the user can add a
 * Google Calendar event. That flow gets an account and token through AccountManager, keeps them in
 * activity-private preferences, then runs GetCalendars, shows a list dialog of calendars and sends
 * InsertCalendarEvent. Network results come back through the handle overloads, and every Google
 * request reads the current token through one shared request initializer.
 */
package com.syronia.client.activities;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.syronia.client.SyroniaImageLoader;
import com.syronia.client.R;
import com.syronia.client.activities.fragments.SyroniaAlertDialog;
import com.syronia.client.activities.fragments.SyroniaListDialogFragment;
import com.syronia.client.activities.fragments.IAlertDialogListener;
import com.syronia.client.db.SyroniaDatabaseHelper;
import com.syronia.client.db.objects.Car;
import com.syronia.client.db.objects.Item;
import com.syronia.client.db.objects.Service;
import com.syronia.client.db.objects.TimeBooking;
import com.syronia.client.interactions.net.ModifyBooking;
import com.syronia.client.interactions.net.ModifyBookingResult;
import com.syronia.client.interactions.net.calendar.GetCalendars;
import com.syronia.client.interactions.net.calendar.GetCalendarsResult;
import com.syronia.client.interactions.net.calendar.InsertCalendarEvent;
import com.syronia.client.interactions.net.calendar.InsertCalendarEventResult;
import com.syronia.client.utils.SyroniaUtils;
import com.google.api.client.googleapis.GoogleHeaders;
import com.google.api.client.googleapis.extensions.android.accounts.GoogleAccountManager;
import com.google.api.client.googleapis.json.GoogleJsonResponseException;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpRequestInitializer;
import com.google.api.client.util.DateTime;
import com.google.api.services.calendar.model.Event;
import com.google.api.services.calendar.model.EventDateTime;
import com.google.api.services.calendar.model.EventReminder;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Acts as listener for the cancel confirmation dialog, for the calendar choice list dialog and for
 * the service center logo download.
 */
public class ViewBookingActivity extends BaseActivity implements IAlertDialogListener,
        SyroniaListDialogFragment.OnItemClickListener, SyroniaImageLoader.ImageDownloadListener {

    /**
     * Id given to the extra "cancel" radio button in the updated state; onSendPressed maps it to
     * the action "cancel" and any other checked id to its decimal string.
     */
    private static final int CANCEL = 0xFFFFFF;
    /**
     * Keys in the activity-private preferences, read in onCreate and written by setAccountName and
     * setAuthToken, so a chosen account and token survive restarts.
     */
    static final String PREF_ACCOUNT_NAME = "accountName";
    static final String PREF_AUTH_TOKEN = "authToken";

    private static final String CALENDARS = "CALENDARS";
    private static final String AUTH_TOKEN_TYPE = "cl";
    /**
     * Request code for the consent screen that AccountManager may ask for; onActivityResult uses
     * it to retry or to choose an account again.
     */
    public static final int REQUEST_AUTHENTICATE = 0;
    private static final String RESULT = "RESULT";
    private static final String LOG_TAG = "managing calendar";

    /**
     * Booking on screen; replaced by the server's copy after a successful modification.
     */
    private TimeBooking mTimeBooking;
    /**
     * Position of this booking in the caller's list, echoed back in every result intent.
     */
    private int mIndex;

    /**
     * Kept in the saved state so a recreated activity still reports RESULT_OK after an earlier
     * successful change.
     */
    private int mResult = Activity.RESULT_CANCELED;
    private RadioGroup mRadioGroup;
    private Service mServiceCenter;
    /**
     * Calendar ids in the same order as the summaries shown in the list dialog, so a clicked
     * position maps straight to an id.
     */
    private String[] mCalendarIds;
    private SyroniaImageLoader mImageLoader;

    private SharedPreferences mSettings;
    private String mAccountName;
    private String mAuthToken;
    private GoogleAccountManager mAccountManager;
    /**
     * Reads mAuthToken each time a request is initialized, not when the initializer is built, so a
     * token set or cleared later is used by the next request.
     */
    private HttpRequestInitializer mRequestInitializer;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.booked_view);

        // First launch takes the booking from the intent; after recreation the saved copy is used,
        // which may already be the server's updated booking.
        if (savedInstanceState == null) {
            Intent startIntent = getIntent();
            mTimeBooking = startIntent.getParcelableExtra("TIMEBOOKINGS");
        } else {
            mTimeBooking = savedInstanceState.getParcelable("TIMEBOOKINGS");
            mResult = savedInstanceState.getInt(RESULT);
            mCalendarIds = savedInstanceState.getStringArray(CALENDARS);
        }

        // The index always comes from the intent, since it never changes.
        mIndex = getIntent().getIntExtra("INDEX", 0);
        Intent data = new Intent();
        data.putExtra("INDEX", mIndex);
        data.putExtra("TIMEBOOKINGS", mTimeBooking);
        // The result is set at once so that pressing back still returns the booking and index; it
        // stays RESULT_CANCELED until a modification succeeds.
        setResult(mResult, data);

        mSettings = getPreferences(Context.MODE_PRIVATE);
        mAccountName = mSettings.getString(PREF_ACCOUNT_NAME, null);
        mAuthToken = mSettings.getString(PREF_AUTH_TOKEN, null);
        mAccountManager = new GoogleAccountManager(getApplicationContext());
        mRequestInitializer = new HttpRequestInitializer() {

            @Override
            public void initialize(HttpRequest request) throws IOException {
                request.getHeaders().setAuthorization(GoogleHeaders.getGoogleLoginValue(mAuthToken));
            }
        };

        init();
    }

    /**
     * Fills every view from mTimeBooking. It runs again after a successful modification, so the
     * reminder view is hidden first and only the confirmed branch shows it again.
     */
    private void init() {
        TextView serviceName = (TextView) findViewById(R.id.service_name);
        serviceName.setText(mTimeBooking.serviceCenterName);
        TextView bookingStatus = (TextView) findViewById(R.id.status_value);
        View cancel = findViewById(R.id.cancel);
        TextView carText = (TextView) findViewById(R.id.car_value);
        TextView dateValue = (TextView) findViewById(R.id.date_value);
        TextView timeValue = (TextView) findViewById(R.id.time_value);
        View updated = findViewById(R.id.updated);
        View reminder = findViewById(R.id.addReminder);
        reminder.setVisibility(View.GONE);

        // The whole extra-info row is hidden when the booking has no extra text.
        if (mTimeBooking.extraInfo == null) {
            RelativeLayout extra = (RelativeLayout) findViewById(R.id.extra);
            extra.setVisibility(View.GONE);
        } else {
            TextView extra = (TextView) findViewById(R.id.extra_value);
            extra.setText(mTimeBooking.extraInfo);
        }

        SyroniaDatabaseHelper dbHelper = getHelper();
        mServiceCenter = null;
        // Service center details come from the local database only when the guide is loaded.
        // Phones are joined with newlines and no trailing one, e.g. ["111","222"] gives
        // "111\n222".
        if (isGuideLoaded()) {
            mServiceCenter = dbHelper.getRunTimeServiceDao().queryForId(mTimeBooking.serviceCenterId);
            if (mServiceCenter != null) {
                TextView phonesList = (TextView) findViewById(R.id.phones_list);
                checkServiceCenterImage();
                StringBuilder phonesSb = new StringBuilder();
                int i = 0;
                for (String phone : mServiceCenter.phones) {
                    phonesSb.append(phone);
                    i += 1;
                    if (i != mServiceCenter.phones.length) {
                        phonesSb.append('\n');
                    }
                }
                phonesList.setText(phonesSb.toString());
            }
        }

        TextView types = (TextView) findViewById(R.id.service_types_value);
        StringBuilder typeSb = new StringBuilder();
        int i = 0;

        // Service types are shown only when the guide is loaded and the item table is not empty.
        // The first element of each services entry is an item id; ids with no stored item are
        // skipped, and a newline goes before every title after the first.
        if (isGuideLoaded() && dbHelper.getRunTimeItemDao().countOf() != 0) {
            RelativeLayout type = (RelativeLayout) findViewById(R.id.types);
            type.setVisibility(View.VISIBLE);

            for (int[] serviceAction : mTimeBooking.services) {
                Item item = dbHelper.getRunTimeItemDao().queryForId(serviceAction[0]);
                if (item != null) {
                    if (i != 0) {
                        typeSb.append('\n');
                    }
                    typeSb.append(item.title);
                    i += 1;
                }
            }
            types.setText(typeSb.toString());
        }

        TextView carHeader = (TextView) findViewById(R.id.car);
        // The car row and its header are hidden when the car index has no stored car.
        Car car = dbHelper.getRunTimeCarDao().queryForId(mTimeBooking.carIndex);

        if (car != null) {
            carText.setText(car.getName());
            carHeader.setText(getString(R.string.car) + ":");
        } else {
            carText.setVisibility(View.GONE);
            carHeader.setVisibility(View.GONE);
        }

        String status = null;
        Date date = null;
        String dateString = SyroniaUtils.getInstance().getUserDateString(mTimeBooking.date);
        String timeString = null;
        SimpleDateFormat sdf;
        // Start and end are parsed as "HH:mm" and reformatted in the user's time format, e.g.
        // "09:30" and "10:00" become "9:30 AM ~ 10:00 AM" in a 12-hour locale. If either parse
        // fails, the raw strings are joined instead.
        try {
            sdf = new SimpleDateFormat("HH:mm");

            date = sdf.parse(mTimeBooking.startTime);
            timeString = DateFormat.getTimeFormat(this).format(date);

            date = sdf.parse(mTimeBooking.endTime);
            timeString = timeString + " ~ " + DateFormat.getTimeFormat(this).format(date);
        } catch (ParseException e) {
            timeString = mTimeBooking.startTime + " ~ " + mTimeBooking.endTime;
        }

        // Each known status picks its label and which action views are visible; any other status
        // leaves the label text null.
        if (mTimeBooking.status.equals("new")) {
            cancel.setVisibility(View.VISIBLE);
            status = getString(R.string.status_new);
        } else if (mTimeBooking.status.equals("confirmed")) {
            reminder.setVisibility(View.VISIBLE);
            updated.setVisibility(View.GONE);
            cancel.setVisibility(View.VISIBLE);
            status = getString(R.string.confirmed);
            // A confirmed booking shows its confirmed "yyyy-MM-dd HH:mm" moment instead of the
            // requested date and times. If that fails to parse, the raw string goes into the date
            // field and both time views are hidden.
            sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
            try {
                date = sdf.parse(mTimeBooking.confirmedDateTime);
                dateString = DateFormat.getDateFormat(this).format(date);
                timeString = DateFormat.getTimeFormat(this).format(date);
            } catch (ParseException e) {
                dateString = mTimeBooking.confirmedDateTime;
                timeString = null;
                timeValue.setVisibility(View.GONE);
                TextView time = (TextView) findViewById(R.id.time);
                time.setVisibility(View.GONE);
            }
        } else if (mTimeBooking.status.equals("rejected")) {
            status = getString(R.string.rejected);
            cancel.setVisibility(View.GONE);
        } else if (mTimeBooking.status.equals("updated")) {
            updated.setVisibility(View.VISIBLE);
            mRadioGroup = (RadioGroup) findViewById(R.id.radioGroup);
            // proposedDates, proposedTimes and proposedIds are read as parallel arrays by the same
            // index. Each button's id is the proposal id, which onSendPressed later sends as the
            // action. A proposal that fails to parse is shown as its raw date and time.
            if (mTimeBooking.proposedDates != null) {
                sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
                i = 0;
                for (String proposedDate : mTimeBooking.proposedDates) {
                    String radioString = null;
                    try {
                        date = sdf.parse(proposedDate + ' ' + mTimeBooking.proposedTimes[i]);
                        radioString = DateFormat.getDateFormat(this).format(date);
                        radioString += ' ' + DateFormat.getTimeFormat(this).format(date);
                    } catch (ParseException e) {
                        radioString = proposedDate + ' ' + mTimeBooking.proposedTimes[i];
                    }

                    RadioButton rb = new RadioButton(this);
                    rb.setText(radioString);
                    rb.setTextColor(Color.BLACK);
                    rb.setId(mTimeBooking.proposedIds[i]);
                    mRadioGroup.addView(rb);
                    i++;
                }
                // Added after all proposals, so the cancel choice is always last in the group.
                RadioButton rb = new RadioButton(this);
                rb.setText(getString(R.string.cancel_booking));
                rb.setTextColor(Color.BLACK);
                rb.setId(CANCEL);
                mRadioGroup.addView(rb);

                // The send button is only enabled once some choice is checked, so onSendPressed
                // normally sees a real id.
                mRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

                    @Override
                    public void onCheckedChanged(RadioGroup group, int checkedId) {
                        ((TextView) findViewById(R.id.send)).setEnabled(true);
                    }
                });
            }

            status = getString(R.string.updated_single_string);
        } else if (mTimeBooking.status.equals("done")) {
            status = getString(R.string.status_done);
            cancel.setVisibility(View.GONE);
            updated.setVisibility(View.GONE);
        } else if (mTimeBooking.status.equals("cancelled")) {
            status = getString(R.string.cancelled);
            cancel.setVisibility(View.GONE);
            updated.setVisibility(View.GONE);
        }
        bookingStatus.setText(status);
        dateValue.setText(dateString);
        timeValue.setText(timeString);
    }

    /**
     * The logo is fetched only when the url is present and is not the literal text "null".
     */
    private void checkServiceCenterImage() {
        if (mServiceCenter != null && mServiceCenter.logoUrl != null && !mServiceCenter.logoUrl.equals("null")) {

            ImageView imageView = (ImageView) findViewById(R.id.service_image);
            getImage(imageView, mServiceCenter.logoUrl, R.drawable.maintenance_normal);
        }
    }

    /**
     * Asks for confirmation; a yes reaches performPositive, which sends the cancellation.
     */
    public void onCancelPressed(View view) {
        SyroniaAlertDialog.showDialog(this, getString(R.string.yes), getString(R.string.no), getString(R.string.cancel_booking) + '?');
    }

    /**
     * Only acts in the updated state, where mRadioGroup was set by init. For example, a checked
     * proposal id of 42 sends the action "42", and the CANCEL button sends "cancel".
     */
    public void onSendPressed(View view) {
        String action = null;
        if (mRadioGroup != null) {
            int checkedId = mRadioGroup.getCheckedRadioButtonId();
            action = (checkedId == CANCEL) ? "cancel" : Integer.toString(checkedId);
            execute(new ModifyBooking(mTimeBooking.id, action));
        }
    }

    @Override
    public void handle(ModifyBookingResult result) {

        if (result.isAuthorizationRequired) {
            authenticate();
        } else {
            if (result.timeBooking != null) {
                Toast.makeText(this, getString(R.string.done), Toast.LENGTH_SHORT).show();
                mTimeBooking = result.timeBooking;
                Intent data = new Intent();
                data.putExtra("INDEX", mIndex);
                data.putExtra("TIMEBOOKINGS", result.timeBooking);
                setResult(Activity.RESULT_OK, data);
                mResult = Activity.RESULT_OK;
                init();
                if (result.timeBooking.status.equals("confirmed")) {
                    onRemindPressed(null);
                }
            } else if (result.error != null) {
                Toast.makeText(this, result.error, Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(this, getString(R.string.internal_error), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Saves the booking, result code and calendar ids so onCreate can restore them after
     * recreation.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("TIMEBOOKINGS", mTimeBooking);
        outState.putInt(RESULT, mResult);
        outState.putStringArray(CALENDARS, mCalendarIds);
    }

    /**
     * Registers this activity for the download callback; onPause removes it again.
     */
    private void getImage(ImageView image, String source, int thumbnail) {
        mImageLoader = SyroniaImageLoader.getLoader(true);
        mImageLoader.registerListener(this);
        mImageLoader.download(source, image, thumbnail);
    }

    @Override
    public void performNegative(Bundle arguments) {
        dismissDialog("ALERT_DIALOG");
    }

    /**
     * The confirmed cancel dialog sends ModifyBooking with a null action, unlike the "cancel"
     * string used by the radio path.
     */
    @Override
    public void performPositive(Bundle arguments) {
        execute(new ModifyBooking(mTimeBooking.id, null));
    }

    /**
     * A failed lookup goes to handleGoogleException. Otherwise the ids are stored in list order
     * before the summaries are shown, so onListDialogClick can index them.
     */
    @Override
    public void handle(GetCalendarsResult result) {
        if (result.exception != null) {
            handleGoogleException(result.exception);
        } else {
            if (result.calendarIds != null) {
                mCalendarIds = new String[result.calendarIds.size()];
                mCalendarIds = result.calendarIds.toArray(mCalendarIds);
                SyroniaListDialogFragment.showDialog(this, getString(R.string.selectCalendar), result.calendarSummaries);
            } else {
                Toast.makeText(this, "You have no caledars", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Shows done on success, the server's error when one is given, and a network error otherwise.
     */
    @Override
    public void handle(InsertCalendarEventResult result) {
        if (result.success) {
            Toast.makeText(this, R.string.done, Toast.LENGTH_SHORT).show();
        } else if (result.error != null) {
            Toast.makeText(this, result.error, Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(this, R.string.network_error, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * setListener sends the answer to CalendarListener rather than to this activity's
     * performPositive, which would send a ModifyBooking.
     */
    public void onRemindPressed(View view) {
        SyroniaAlertDialog dialog = SyroniaAlertDialog.showDialog(this, getString(R.string.yes), getString(R.string.no),
                getString(R.string.addToGoogleCalendar));
        dialog.setListener(new CalendarListener());
    }

    /**
     * Handles the calendar question: yes starts the account and token flow, no does nothing.
     */
    public class CalendarListener implements IAlertDialogListener {

        @Override
        public void performNegative(Bundle arguments) {

        }

        @Override
        public void performPositive(Bundle arguments) {
            gotAccount();
        }
    }

    /**
     * The chosen position indexes mCalendarIds. The car text is taken from the view on screen. A
     * confirmed time that cannot be parsed shows an error dialog instead of sending the event.
     */
    @Override
    public void onListDialogClick(int item) {
        try {
            insertEvent(mCalendarIds[item], mTimeBooking, ((TextView) findViewById(R.id.car_value)).getText().toString(), mServiceCenter);
        } catch (ParseException e) {
            new AlertDialog.Builder(this).setTitle(R.string.error).setMessage(R.string.internal_error).setNeutralButton("OK", null).create()
                    .show();
        }
    }

    /**
     * Builds a zero-length event at the confirmed moment, read in the device's default time zone.
     * The summary is "title: center car. ", e.g. title T, center C and car X give "T: C X. ". The
     * event has a fixed color id and, when the center is known, a location. Default reminders are
     * replaced by two 60-minute reminders, one by email and one popup.
     */
    private static Event newEvent(TimeBooking booking, String title, String carPresentation, Service service) throws ParseException {
        Event event = new Event();
        StringBuilder sb = new StringBuilder();
        sb.append(title).append(": ").append(booking.serviceCenterName).append(" ");
        sb.append(carPresentation).append(". ");
        event.setSummary(sb.toString());
        event.setDescription(booking.extraInfo);

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        Date date = sdf.parse(booking.confirmedDateTime);
        DateTime startDateTime = new DateTime(date, Calendar.getInstance().getTimeZone());
        event.setStart(new EventDateTime().setDateTime(startDateTime));
        event.setEnd(new EventDateTime().setDateTime(startDateTime));

        event.setColorId("9");
        if (service != null) {
            // Location is the street address, then the phones each followed by a space, e.g.
            // address A with phones p1 and p2 gives "A, p1 p2 . ".
            StringBuilder locationSb = new StringBuilder(service.streetAddress);
            if (service.phones != null) {
                locationSb.append(", ");
                for (String phone : service.phones) {
                    locationSb.append(phone).append(' ');
                }
                locationSb.append(". ");
            }
            event.setLocation(locationSb.toString());
        }
        Event.Reminders reminders = new Event.Reminders();
        List<EventReminder> overrides = new ArrayList<EventReminder>();
        overrides.add(new EventReminder().setMinutes(60).setMethod("email"));
        overrides.add(new EventReminder().setMinutes(60).setMethod("popup"));
        reminders.setUseDefault(false);
        event.setReminders(reminders.setOverrides(overrides));
        return event;

    }

    /**
     * With no stored or known account, the user is asked to choose one. A cached token goes
     * straight to GetCalendars. Otherwise AccountManager is asked for a token; it returns either
     * the token or an intent for user consent. Failures are logged, and all except a user cancel
     * are shown in a dialog.
     */
    private void gotAccount() {
        Account account = mAccountManager.getAccountByName(mAccountName);
        if (account == null) {
            chooseAccount();
        } else {
            if (mAuthToken != null) {
                onAuthToken();
                return;
            }
            mAccountManager.getAccountManager().getAuthToken(account, AUTH_TOKEN_TYPE, true, new AccountManagerCallback<Bundle>() {
                @Override
                public void run(AccountManagerFuture<Bundle> future) {
                    try {
                        Bundle bundle = future.getResult();
                        if (bundle.containsKey(AccountManager.KEY_INTENT)) {
                            Intent intent = bundle.getParcelable(AccountManager.KEY_INTENT);
                            // FLAG_ACTIVITY_NEW_TASK is cleared because Android returns a
                            // cancelled result at once to startActivityForResult for an activity
                            // started in a new task.
                            intent.setFlags(intent.getFlags() & ~Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivityForResult(intent, REQUEST_AUTHENTICATE);
                        } else if (bundle.containsKey(AccountManager.KEY_AUTHTOKEN)) {
                            setAuthToken(bundle.getString(AccountManager.KEY_AUTHTOKEN));
                            onAuthToken();
                        }
                    } catch (Exception e) {
                        Log.e(LOG_TAG, e.getMessage(), e);
                        if (!(e instanceof OperationCanceledException)) {
                            new AlertDialog.Builder(ViewBookingActivity.this).setTitle(R.string.error).setMessage(e.getMessage()).setNeutralButton("OK", null).create().show();
                        }
                    }
                }
            }, null);
        }
    }

    /**
     * Passing the activity lets the system prompt the user to pick a "com.google" account and
     * grant access. The result holds both the account name and the token, and both are stored
     * before calendars are fetched.
     */
    private void chooseAccount() {
        mAccountManager.getAccountManager().getAuthTokenByFeatures("com.google", AUTH_TOKEN_TYPE, null, this, null, null,
                new AccountManagerCallback<Bundle>() {

            @Override
            public void run(AccountManagerFuture<Bundle> future) {
                Bundle bundle;
                try {
                    bundle = future.getResult();
                    setAccountName(bundle.getString(AccountManager.KEY_ACCOUNT_NAME));
                    setAuthToken(bundle.getString(AccountManager.KEY_AUTHTOKEN));
                    onAuthToken();
                } catch (OperationCanceledException e) {
                    // user canceled
                } catch (AuthenticatorException e) {
                    Log.e(LOG_TAG, e.getMessage(), e);
                    new AlertDialog.Builder(ViewBookingActivity.this).setTitle(R.string.error).setMessage(e.getMessage()).setNeutralButton("OK", null).create().show();
                } catch (IOException e) {
                    Log.e(LOG_TAG, e.getMessage(), e);
                    new AlertDialog.Builder(ViewBookingActivity.this).setTitle(R.string.error).setMessage(e.getMessage()).setNeutralButton("OK", null).create().show();
                }
            }
        }, null);
    }

    /**
     * commit writes the preference synchronously before the field is updated.
     */
    void setAccountName(String accountName) {
        SharedPreferences.Editor editor = mSettings.edit();
        editor.putString(PREF_ACCOUNT_NAME, accountName);
        editor.commit();
        mAccountName = accountName;
    }

    void setAuthToken(String authToken) {
        SharedPreferences.Editor editor = mSettings.edit();
        editor.putString(PREF_AUTH_TOKEN, authToken);
        editor.commit();
        mAuthToken = authToken;
    }

    /**
     * Must run after mAuthToken is set, because the initializer adds that token to the request.
     */
    void onAuthToken() {
        execute(new GetCalendars(mRequestInitializer));
    }

    /**
     * After the consent screen, success retries gotAccount so it can now get a token, and any
     * other result asks for an account again.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_AUTHENTICATE:
                if (resultCode == RESULT_OK) {
                    gotAccount();
                } else {
                    chooseAccount();
                }
                break;
        }
    }

    /**
     * On a 401 the token is invalidated in AccountManager, dropped from memory and preferences,
     * and gotAccount starts fetching a new one. The error is logged and shown for every exception,
     * including the 401 case.
     */
    private void handleGoogleException(IOException e) {
        if (e instanceof GoogleJsonResponseException) {
            GoogleJsonResponseException exception = (GoogleJsonResponseException) e;
            if (exception.getStatusCode() == 401) {
                mAccountManager.invalidateAuthToken(mAuthToken);
                mAuthToken = null;
                SharedPreferences.Editor editor = mSettings.edit();
                editor.remove(PREF_AUTH_TOKEN);
                editor.commit();
                gotAccount();
            }
        }
        Log.e(LOG_TAG, e.getMessage(), e);
        new AlertDialog.Builder(this).setTitle(R.string.error).setMessage(e.getMessage()).setNeutralButton("OK", null).create().show();
    }

    /**
     * The event title is the localized booking string, and the request uses the shared initializer
     * for its token.
     */
    private void insertEvent(String calendarId, TimeBooking booking, String carPresentation, Service service) throws ParseException {
        execute(new InsertCalendarEvent(mRequestInitializer, newEvent(booking, getString(R.string.booking), carPresentation, service), calendarId));
    }

    /**
     * Ignores downloads whose url is not the current logo url.
     */
    @Override
    public void onImageDownloadIsFinished(String url, Bitmap bitmap) {
        if (url.equals(mServiceCenter.logoUrl)) {
            ImageView imageView = (ImageView) findViewById(R.id.service_image);
            imageView.setImageBitmap(bitmap);
        }
    }

    /**
     * Stops download callbacks while paused; onResume registers again through
     * checkServiceCenterImage.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (mImageLoader != null) {
            mImageLoader.unregisterListener(this);
        }
    }

    /**
     * Asks for the logo again on every resume, which also registers this activity with the loader
     * again.
     */
    @Override
    protected void onResume() {
        super.onResume();
        checkServiceCenterImage();
    }

}
