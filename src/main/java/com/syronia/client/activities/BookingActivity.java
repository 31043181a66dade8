/*
 * Builds a booking form for one service loaded from the local database by the ID extra, fills the
 * name and phone from the first stored user, and limits the start and end time spinners to the
 * service's hours, cut from the time resource list. The time slices, service-type options, phone,
 * verification code and dialog text go into the saved-instance bundle, so a recreated screen
 * restores them instead of recomputing them. Each edit, selection or accepted date calls
 * checkSubmitEnabled, which gates the submit button. onSubmit turns the selections into time-list
 * indices and an option id and sends a Book request, and its BookingResult either opens the
 * booking view or shows an error dialog. Phone verification runs through PhoneVerifyDialogFragment
 * callbacks and PhoneVerify requests.
 */
package com.syronia.client.activities;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.syronia.client.R;
import com.syronia.client.activities.fragments.SyroniaDialogFragment;
import com.syronia.client.activities.fragments.DateDialogFragment;
import com.syronia.client.activities.fragments.IAlertDialogListener;
import com.syronia.client.activities.fragments.PhoneVerifyDialogFragment;
import com.syronia.client.db.SyroniaDatabaseHelper;
import com.syronia.client.db.objects.Service;
import com.syronia.client.db.objects.User;
import com.syronia.client.interactions.net.Book;
import com.syronia.client.interactions.net.BookingResult;
import com.syronia.client.interactions.net.PhoneVerify;
import com.syronia.client.interactions.net.PhoneVerifyResult;
import com.syronia.client.utils.SyroniaUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Book the service
 *
 */

public class BookingActivity extends BaseActivity implements IAlertDialogListener,
    PhoneVerifyDialogFragment.PhoneVerifyListener {

  public static final String ADDRESS = "ADDRESS";
  /**
   * Intent extra holding the service id that onCreate looks up in the database.
   */
  public static final String ID = "ID";

  /**
   * Keys for the saved-instance bundle, written in onSaveInstanceState and read back in onCreate.
   */
  private static final String DIALOG_TEXT = "SUCCESS";
  private static final String START_ITEMS = "START_ITEMS";
  private static final String END_ITEMS = "END_ITEMS";
  private static final String PHONE = "PHONE";
  private static final String VERI_CODE = "VERI_CODE";
  private static final String NAME = "NAME";
  private static final String WORK = "WORK";
  private static final String DATE = "DATE";
  private static final String OPTIONS = "OPTIONS";
  private static final String DB_PHONE = "DB_PHONE";

  private TextView mPhoneTv;
  private Button mSubmitButton;
  private EditText mNameEditor;
  private Spinner mServicesSpinner;
  private EditText mWorkEditor;
  private Spinner mStart;
  private Spinner mEnd;
  private Button mDate;
  /**
   * Slices of mTimeList shown by the start and end spinners; positions in these slices are mapped
   * back to mTimeList indices before use.
   */
  private ArrayList<String> mStartTimeList;
  private ArrayList<String> mEndTimeList;
  private ArrayList<String> mTimeList;
  private ArrayList<String> mServiceOptionsSpinnerList;
  /**
   * Closing time of the service, or null when the service has no fixed hours; the start listener
   * uses it to cap the end options.
   */
  private String mEndTime;
  private String mDialogText;
  private Service mService;
  /**
   * Verification code from the phone dialog; onSubmit sends it only when the phone differs from
   * mUserDbPhone, the number stored for the user.
   */
  private String mCode;
  private String mUserDbPhone;

  /**
   * Attached to the name and work fields so every keystroke re-evaluates whether submit is
   * allowed.
   */
  private class TextChangeWatcher implements TextWatcher {

    @Override
    public void afterTextChanged(Editable arg0) {
    }

    @Override
    public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
      checkSubmitEnabled();
    }
  }

  @Override
  public void onCreate(Bundle savedState) {
    super.onCreate(savedState);

    setContentView(R.layout.booking);

    // The caller is expected to pass the id of a stored service, because its fields are read just
    // below.
    int serviceId = getIntent().getExtras().getInt(
        ID);
    SyroniaDatabaseHelper dbHelper = getHelper();
    this.mService = dbHelper.getRunTimeServiceDao().queryForId(serviceId);

    TextView serviceTime = (TextView) findViewById(R.id.hours_value);
    this.mPhoneTv = (TextView) findViewById(R.id.phoneValue);
    this.mNameEditor = (EditText) findViewById(R.id.user_name_value);
    this.mWorkEditor = (EditText) findViewById(R.id.work_value);
    this.mServicesSpinner = (Spinner) findViewById(R.id.service_types);
    this.mStart = (Spinner) findViewById(R.id.user_start_time);
    this.mEnd = (Spinner) findViewById(R.id.user_end_time);
    this.mDate = (Button) findViewById(R.id.date_value);
    this.mSubmitButton = (Button) findViewById(R.id.buttonSubmit);

    // Full ordered list of time labels; every start and end time sent to the server is an index
    // into this list.
    mTimeList = new ArrayList<String>(Arrays.asList(getResources().getStringArray(R.array.time)));
    TextView title = (TextView) findViewById(R.id.title);
    title.setText(mService.name);
    TextView address = (TextView) findViewById(R.id.address_value);
    address.setText(mService.streetAddress);

    String startTimeText = mService.strStartTime;
    // The text "null" marks a service without fixed hours; then the hours row is hidden and
    // mEndTime stays null.
    if (!startTimeText.equals("null")) {

      mEndTime = mService.strEndTime;
      serviceTime.setText(startTimeText + " - " + mEndTime);
    } else {
      serviceTime.setVisibility(View.GONE);
      TextView hoursLabel = (TextView) findViewById(R.id.hours);
      hoursLabel.setVisibility(View.GONE);
    }

    int serviceSelection = 0;
    // Restore path: the spinners get their saved slices and positions back rather than being
    // rebuilt from the service hours.
    if (savedState != null) {

      serviceSelection = savedState.getInt("SERVICES");
      this.mPhoneTv.setText(savedState.getString(PHONE));
      this.mNameEditor.setText(savedState.getString(NAME));
      this.mWorkEditor.setText(savedState.getString(WORK));
      this.mDate.setText(savedState.getString(DATE));
      this.mDialogText = savedState.getString(DIALOG_TEXT);
      this.mStartTimeList = savedState.getStringArrayList(START_ITEMS);
      this.mEndTimeList = savedState.getStringArrayList(END_ITEMS);
      mStart.setAdapter(new ArrayAdapter<String>(this, R.layout.car_item, mStartTimeList));
      mEnd.setAdapter(new ArrayAdapter<String>(this, R.layout.car_item, mEndTimeList));
      mStart.setSelection(savedState.getInt("START_TIME"));
      mEnd.setSelection(savedState.getInt("END_TIME"));
      mServiceOptionsSpinnerList = savedState.getStringArrayList(OPTIONS);
      // After a restore, the end cap comes from the last saved end option, so later start changes
      // cannot offer later end times.
      mEndTime = mEndTimeList.get(mEndTimeList.size() - 1);
      mUserDbPhone = savedState.getString(DB_PHONE);
      mCode = savedState.getString(VERI_CODE);
    } else {
      String phoneNumber;
      User user;
      // A new form needs a stored user; with none the screen shows an error and returns before any
      // spinner or listener is set up.
      List<User> users = getHelper().getRunTimeUserDao().queryForAll();
      if (users == null || users.size() < 1) {
        Toast.makeText(this, R.string.internal_error, Toast.LENGTH_SHORT).show();
        finish();
        return;
      }
      user = users.get(0);
      phoneNumber = user.phone();
      mNameEditor.setText(user.showingName());
      // The text "None" means no stored phone, so the phone field keeps its layout text and
      // mUserDbPhone stays null.
      if (!phoneNumber.equals("None")) {
        mPhoneTv.setText(phoneNumber);
        mUserDbPhone = phoneNumber;
      }

      if (!startTimeText.equals("null")) {

        // The start time rounds up to a slot and the end time rounds down, so the chosen range
        // stays inside the service hours.
        int startIndex = getStartTimeIndex(mTimeList, startTimeText);
        int endIndex = getEndTimeIndex(mTimeList, mEndTime);

        // subList excludes its upper bound: for a list 08:00, 08:30, 09:00, 09:30 with hours
        // 08:00-09:30, startIndex 0 and endIndex 3 give end options 08:30-09:30 and start options
        // 08:00-09:00.
        mEndTimeList = new ArrayList<String>(mTimeList.subList(startIndex + 1, endIndex + 1));
        mStartTimeList = new ArrayList<String>(mTimeList.subList(startIndex, endIndex));

      } else {

        // Without hours, every slot but "23:30" may start a booking, and end options run from the
        // second start option to the end of the list.
        mStartTimeList = new ArrayList<String>(Arrays.asList(getResources().getStringArray(R.array.time)));
        mStartTimeList.remove("23:30");
        mEndTimeList = new ArrayList<String>(mTimeList.subList(mTimeList.indexOf(mStartTimeList.get(1)), mTimeList.size()));
      }
      mStart.setAdapter(new ArrayAdapter<String>(this, R.layout.car_item, mStartTimeList));
      mEnd.setAdapter(new ArrayAdapter<String>(this, R.layout.car_item, mEndTimeList));
    }

    // Null on a fresh start; the "not selected" placeholder is put in front only when there is a
    // real choice between several types.
    if (mServiceOptionsSpinnerList == null) {
      mServiceOptionsSpinnerList = new ArrayList<String>(Arrays.asList(mService.availableServiceTypeNames));
      if (mServiceOptionsSpinnerList.size() > 1)
        mServiceOptionsSpinnerList.add(0, getString(R.string.not_selected));
    }
    if (mServiceOptionsSpinnerList.size() == 1)
      mServicesSpinner.setEnabled(false);
    ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.car_item, mServiceOptionsSpinnerList);
    mServicesSpinner.setAdapter(adapter);
    // Position 0 is already the spinner default, so only a nonzero restored position is applied.
    if (serviceSelection != 0)
      mServicesSpinner.setSelection(serviceSelection);

    this.mServicesSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

      @Override
      public void onItemSelected(AdapterView<?> arg0, View view, int position, long arg3) {

        // The first real choice removes the placeholder; every item moves up by one, so the
        // selection moves back one: picking position 2 in [placeholder, A, B] leaves [A, B] with
        // position 1, B.
        if (!mServiceOptionsSpinnerList.get(position).equals(getString(R.string.not_selected))) {
          if (mServiceOptionsSpinnerList.contains(getString(R.string.not_selected))) {
            mServiceOptionsSpinnerList.remove(0);
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(BookingActivity.this, R.layout.car_item, mServiceOptionsSpinnerList);
            mServicesSpinner.setAdapter(adapter);
            mServicesSpinner.setSelection(position - 1);
          }
        }
        checkSubmitEnabled();
      }

      @Override
      public void onNothingSelected(AdapterView<?> arg0) {
      }

    });

    TextChangeWatcher tcw = new TextChangeWatcher();

    // Evaluated once before the listeners are attached, so the button starts in the right state.
    this.checkSubmitEnabled();

    this.mNameEditor.addTextChangedListener(tcw);

    this.mWorkEditor.addTextChangedListener(tcw);

    mStart.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

      @Override
      public void onItemSelected(AdapterView<?> parent, View view, int item, long arg3) {

        // Picking a start rebuilds the end options to begin one slot after it and stop at the
        // service close, or at the list end when there are no hours.
        int startTime = mTimeList.indexOf(mStartTimeList.get(item));
        String end = mEndTimeList.get(mEnd.getSelectedItemPosition());
        int endTime = mTimeList.indexOf(end);
        int firstEndTimeElement = mTimeList.indexOf(mStartTimeList.get(item)) + 1;
        int lastEndTimeElement = 48; //size of time array
        if (mEndTime != null) //if mEndTime is defined
          lastEndTimeElement = getEndTimeIndex(mTimeList, mEndTime) + 1;
        mEndTimeList = new ArrayList<String>(mTimeList.subList(firstEndTimeElement, lastEndTimeElement));
        mEnd.setAdapter(new ArrayAdapter<String>(BookingActivity.this, R.layout.car_item, mEndTimeList));
        // The previous end choice is kept only if it is still later than the new start; otherwise
        // the new adapter shows its first item.
        if (startTime < endTime)
          mEnd.setSelection(mEndTimeList.indexOf(end));

      }

      @Override
      public void onNothingSelected(AdapterView<?> arg0) {
      }

    });
  }

  /**
   * Finds t in the list, or else the first entry at or after it, comparing as HH:mm; an unparsable
   * value gives index 0. Example: 08:15 in 08:00, 08:30 rounds up to the index of 08:30.
   */
  private static int getStartTimeIndex(ArrayList<String> l, String t) {
    int startIndex = l.indexOf(t);
    if (startIndex == -1) {
      SimpleDateFormat sdf = new SimpleDateFormat("HH:mm", Locale.US);
      Date d;
      try {
        d = sdf.parse(t);
        for (String s : l) {
          Date start = sdf.parse(s);
          if (d.compareTo(start) <= 0) {
            startIndex = l.indexOf(s);
            break;
          }
        }
      } catch (ParseException e) {
        startIndex = 0;
      }
    }
    return startIndex;
  }

  /**
   * Finds et in the list, or else scans from the end for the last entry at or before it; an
   * unparsable value gives the last index. Example: 17:45 in 17:30, 18:00 rounds down to the index
   * of 17:30.
   */
  private static int getEndTimeIndex(ArrayList<String> l, String et) {
    int endIndex = l.indexOf(et);
    if (endIndex == -1) {
      SimpleDateFormat sdf = new SimpleDateFormat("HH:mm", Locale.US);
      Date d;
      try {
        d = sdf.parse(et);
        for (int i = l.size() - 1; i >= 0; i--) {
          String s = l.get(i);
          Date end = sdf.parse(s);
          if (d.compareTo(end) >= 0) {
            endIndex = i;
            break;
          }
        }
      } catch (ParseException e) {
        endIndex = l.size() - 1;
      }
    }
    return endIndex;
  }

  @Override
  public void onStart() {
    super.onStart();
    // Runs each time the screen starts, including after a restore, and moves the end spinner to
    // the latest end option.
    mEnd.setSelection(this.mEndTimeList.size() - 1);

  }

  @Override
  protected void onSaveInstanceState(Bundle out) {
    super.onSaveInstanceState(out);

    out.putString(PHONE, this.mPhoneTv.getText().toString());
    out.putString(NAME, this.mNameEditor.getText().toString());
    out.putString(DATE, this.mDate.getText().toString());
    out.putString(WORK, this.mWorkEditor.getText().toString());
    // Positions use literal keys that onCreate reads with the same literals.
    out.putInt("START_TIME", this.mStart.getSelectedItemPosition());
    out.putInt("END_TIME", this.mEnd.getSelectedItemPosition());
    out.putInt("SERVICES", this.mServicesSpinner.getSelectedItemPosition());
    out.putStringArrayList(START_ITEMS, mStartTimeList);
    out.putStringArrayList(END_ITEMS, mEndTimeList);
    out.putStringArrayList(OPTIONS, mServiceOptionsSpinnerList);
    out.putString(DIALOG_TEXT, mDialogText);
    out.putString(DB_PHONE, mUserDbPhone);
    out.putString(VERI_CODE, mCode);
  }

  private void checkSubmitEnabled() {

    // Submit is enabled only when a real service type is chosen, the work and name fields are
    // non-empty, the phone text has no asterisk and the date button no longer shows the
    // select-date prompt.
    if (this.mServiceOptionsSpinnerList.get(this.mServicesSpinner.getSelectedItemPosition()).equals(getString(R.string.not_selected))
        || (this.mWorkEditor.getText().toString().equals(""))
        || (this.mNameEditor.getText().toString().equals(""))
        || (this.mPhoneTv.getText().toString().contains("*"))
        || this.mDate.getText().toString().equals(getString(R.string.select_date))) {
      this.mSubmitButton.setEnabled(false);
    } else {
      this.mSubmitButton.setEnabled(true);
    }
  }

  public void onSubmit(View v) {
    // Position of the chosen name in availableServiceTypeNames, used to pick the matching entry in
    // the parallel availableServiceIds array.
    int index = 0;
    for (String s : mService.availableServiceTypeNames) {
      if (s.equals(this.mServicesSpinner.getSelectedItem().toString()))
        break;
      index++;
    }
    int optionId = mService.availableServiceIds[index];
    String stringDate = SyroniaUtils.getInstance().getSyroniaDateString(this.mDate.getText().toString());
    // Spinner positions are turned into mTimeList indices, which is the form the request carries.
    int startTime = mTimeList.indexOf(mStartTimeList.get(this.mStart.getSelectedItemPosition()));
    int endTime = mTimeList.indexOf(mEndTimeList.get(this.mEnd.getSelectedItemPosition()));
    String code = mCode;
    // The stored phone needs no code; only a changed number is sent with its verification code.
    if (this.mPhoneTv.getText().toString().equals(mUserDbPhone))
      code = "";
    // The car index comes from shared preferences, with 1 when none is stored.
    execute(new Book(startTime, endTime, stringDate, this.mNameEditor.getText().toString(),
        this.mPhoneTv.getText().toString(), code, optionId, this.mWorkEditor.getText().toString(), this.mService.id,
        getSharedPreferences("Global", MODE_PRIVATE).getInt("CAR_INDEX", 1)));

  }

  public void onDate(View v) {
    DateDialogFragment.showDialog(this);
  }

  @Override
  public void handle(PhoneVerifyResult result) {
    // Checked in order: authentication, general error, accepted code, code sent, then verifyError,
    // where the text "null" means no message and an empty message means a wrong code.
    if (result.isAuthenticationRequired)
      authenticate();
    else if (result.error != null) {
      Toast.makeText(this, result.error, Toast.LENGTH_SHORT).show();
    } else if (result.isCodeCorrect) {
      Toast.makeText(this, getString(R.string.verified), Toast.LENGTH_SHORT).show();
    } else if (result.isCodeSent) {
      if (!result.verifyError.equals("null")) {
        Toast.makeText(this, result.verifyError, Toast.LENGTH_SHORT).show();
      } else {
        Toast.makeText(this, R.string.codeIsSent, Toast.LENGTH_SHORT).show();
      }
    } else if (!result.verifyError.equals("null")) {
      if (result.verifyError.equals(""))
        Toast.makeText(this, getString(R.string.incorrect_code), Toast.LENGTH_SHORT).show();
      else
        Toast.makeText(this, result.verifyError, Toast.LENGTH_SHORT).show();
    } else {
      Toast.makeText(this, getString(R.string.internal_error), Toast.LENGTH_SHORT).show();
    }
  }

  @Override
  public void handle(BookingResult result) {
    // Cleared first so only this result's error is shown and saved with the instance state.
    this.mDialogText = null;

    if (result.isAuthenticationRequired)
      authenticate();
    else if (result.error != null)
      this.mDialogText = result.error;
    else if (!result.success) {
      // Builds one line per field with errors, numbered only when several fields fail. Example:
      // errors for date and client_name give "1. <date label>: msg" and "2. <name label>: msg".
      // Unknown keys get no label, and "__all__" also gets no colon.
      int i = 1;
      StringBuilder sb = new StringBuilder();
      Set<String> keys = result.errors.keySet();
      for (String key : keys) {
        if (keys.size() > 1) {
          sb.append(i++).append(". ");
        }
        if (key.equals("start_time"))
          sb.append(getString(R.string.start_time));
        if (key.equals("end_time"))
          sb.append(getString(R.string.end_time));
        if (key.equals("services"))
          sb.append(getString(R.string.service_type));
        if (key.equals("client_phone_number"))
          sb.append(getString(R.string.phone_number));
        if (key.equals("client_name"))
          sb.append(getString(R.string.user_name));
        if (key.equals("date"))
          sb.append(getString(R.string.date));
        if (key.equals("extra_info"))
          sb.append(getString(R.string.work));
        if (!key.equals("__all__"))
          sb.append(": ");
        List<String> errs = result.errors.get(key);
        for (String error : errs) {
          sb.append(error);
          // A field with several messages gets "; " after each of them, the last one included.
          if (errs.size() > 1)
            sb.append("; ");
        }
        sb.append("\n");
      }
      this.mDialogText = sb.toString();
    } else {
      Toast.makeText(this.getApplicationContext(), R.string.booking_success, Toast.LENGTH_LONG).show();
      // Without a returned booking the toast is all that happens and the form stays open.
      if (result.timeBooking != null) {
        Intent intent = new Intent(this.getApplicationContext(), ViewBookingActivity.class);
        intent.putExtra("TIMEBOOKINGS", result.timeBooking);
        startActivity(intent);
        finish();
      }
    }
    if (mDialogText != null) {
      String title = this.getString(R.string.error);
      SyroniaDialogFragment.showDialog(mDialogText, title, this);
    }
  }

  @Override
  public void performNegative(Bundle args) {
  }

  @Override
  public void performPositive(Bundle args) {

    // Month is passed straight to Calendar.set, so it is zero-based.
    int year = args.getInt("YEAR");
    int month = args.getInt("MONTH");
    int day = args.getInt("DAY");

    Date d = new Date();
    Calendar c = new GregorianCalendar();
    // The calendar keeps the current time of day, so picking today gives a moment that is not
    // after the later-taken today and is rejected; only future days pass.
    c.set(year, month, day);
    d.setTime(c.getTimeInMillis());
    Date today = Calendar.getInstance().getTime();
    if (d.after(today)) {
      mDate.setText(SyroniaUtils.getInstance().getUserDateString(d));
      checkSubmitEnabled();
    } else {
      Toast.makeText(this.getApplicationContext(), R.string.enter_correct_date, Toast.LENGTH_SHORT).show();
      // Resets to the prompt text that checkSubmitEnabled treats as no date.
      mDate.setText(R.string.select_date);
    }
  }

  public void onPhoneClicked(View v) {
    // Passes the current phone text and code so the dialog can prefill them.
    PhoneVerifyDialogFragment.showDialog(this, mPhoneTv.getText().toString(), mCode);

  }

  @Override
  public void getCode(String phoneNumber) {
    // Requests a code with no code value; the reply arrives in handle(PhoneVerifyResult).
    execute(new PhoneVerify(phoneNumber, null));
  }

  @Override
  public void verify(String phoneNumber, String code) {
    // Makes no request; it only stores the number and code that onSubmit will send with the
    // booking.
    this.mPhoneTv.setText(phoneNumber);
    this.mCode = code;
    checkSubmitEnabled();
  }

}
