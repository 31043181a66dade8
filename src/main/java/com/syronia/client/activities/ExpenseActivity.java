/*
 * Shows the user's expenses in a list that a DataManager fills by running GetExpenses requests,
 * with this activity as the manager's UI listener for the list view, progress bar, new data and
 * errors. The three sort buttons and the filter screen each build a sorting or filtering
 * interaction and restart loading through renewList, and results from the add/edit screen reload
 * the current interaction. The manager is kept across configuration changes in the
 * non-configuration map under DataManager.TAG, while the list, sort direction, checked button and
 * activity result go into the saved Bundle. onResume registers the manager, or creates it when
 * none was kept, and onPause unregisters it.
 */
package com.syronia.client.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.syronia.client.DataManager;
import com.syronia.client.ISyroniaInteraction;
import com.syronia.client.R;
import com.syronia.client.db.objects.Accessory;
import com.syronia.client.db.objects.Expense;
import com.syronia.client.interactions.net.GetExpenses;
import com.syronia.client.interactions.net.GetExpensesResult;
import com.syronia.client.interactions.net.SessionHasExpiredResult;
import com.syronia.client.utils.SyroniaUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ExpenseActivity extends BaseActivity implements DataManager.DataLoadingUiListener<Expense> {

  /**
   * Bundle keys for the state written in onSaveInstanceState and read back in onCreate.
   */
  private static final String EXPENCES = "EXPENCES";
  private static final String IS_ASCENDING = "IS_ASCENDING";
  private static final String CHECKED_ID = "CHECKED_ID";
  private static final String RESULT = "RESULT";

  private ArrayList<Expense> mExpences;
  private ListView mExpenceView;
  private RadioGroup mSortRg;
  private ExpensesAdapter mAdapter;
  /**
   * One direction flag shared by all three sort buttons, so switching from date to type sorting
   * carries on from the current direction instead of starting over.
   */
  private boolean isAscending = true;
  private DataManager<Expense> mDataManager;
  /**
   * Last result code from the add/edit screen; it is restored from the Bundle and passed to
   * setResult at the start of onCreate so the caller still gets it after the activity is
   * recreated.
   */
  private int mActivityResult = RESULT_CANCELED;

  /** {@inheritDoc} */
  public void onCreate(Bundle savedState) {

    super.onCreate(savedState);

    if (null != savedState) {
      mActivityResult = savedState.getInt(RESULT, RESULT_CANCELED);
    }
    setResult(mActivityResult);

    // A manager kept from before a configuration change is reused here, so loading is not
    // restarted; when there is none, onResume creates one.
    Object nonConfInst = getLastCustomNonConfigurationInstance();

    if (null != nonConfInst) {
      Object got = ((Map<?, ?>) nonConfInst).get(DataManager.TAG);
      // The instanceof test only checks the raw type, because generic arguments are erased at
      // runtime, hence the unchecked cast below.
      if (got instanceof DataManager<?>) {
        @SuppressWarnings("unchecked")
        final DataManager<Expense> converted = (DataManager<Expense>) got;
        mDataManager = converted;
      }
    }

    setContentView(R.layout.expences);

    mExpenceView = ((ListView) findViewById(R.id.expenceList));
    mExpenceView.setEmptyView(getLayoutInflater().inflate(R.layout.exp_empty_view, null));

    mSortRg = (RadioGroup) findViewById(R.id.sortRadioGroup);
    final RadioButton typeRb = (RadioButton) findViewById(R.id.typeSort);
    final RadioButton dateRb = (RadioButton) findViewById(R.id.dateSort);
    final RadioButton sumRb = (RadioButton) findViewById(R.id.sumSort);

    // Whichever button becomes checked, the other two lose their arrow, so only the active sort
    // shows a direction.
    mSortRg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

      public void onCheckedChanged(RadioGroup group, int checkedId) {
        switch (checkedId) {
        case R.id.dateSort:
          ((RadioButton) findViewById(R.id.typeSort)).setButtonDrawable(R.drawable.empty);
          ((RadioButton) findViewById(R.id.sumSort)).setButtonDrawable(R.drawable.empty);

          break;
        case R.id.typeSort:
          ((RadioButton) findViewById(R.id.dateSort)).setButtonDrawable(R.drawable.empty);
          ((RadioButton) findViewById(R.id.sumSort)).setButtonDrawable(R.drawable.empty);

          break;
        case R.id.sumSort:
          ((RadioButton) findViewById(R.id.typeSort)).setButtonDrawable(R.drawable.empty);
          ((RadioButton) findViewById(R.id.dateSort)).setButtonDrawable(R.drawable.empty);
          break;
        }

      }
    });

    // The arrow is chosen from the direction before it flips: when isAscending is true the button
    // shows the up arrow, the flag becomes false, and reverseType is requested.
    typeRb.setOnClickListener(new View.OnClickListener() {

      public void onClick(View v) {
        ((RadioButton) v).setButtonDrawable(isAscending ? R.drawable.img_arrow_up
            : R.drawable.img_arrow_down);
        isAscending = !isAscending;
        renewList(mDataManager.getInteraction().setSorting(
            isAscending ? GetExpenses.Sorting.type.ordinal()
                : GetExpenses.Sorting.reverseType.ordinal()));
      }
    });

    // Same toggle as the type button, choosing between date and reverseDate.
    dateRb.setOnClickListener(new View.OnClickListener() {

      public void onClick(View v) {
        ((RadioButton) v).setButtonDrawable(isAscending ? R.drawable.img_arrow_up
            : R.drawable.img_arrow_down);
        isAscending = !isAscending;
        renewList(mDataManager.getInteraction().setSorting(
            isAscending ? GetExpenses.Sorting.date.ordinal()
                : GetExpenses.Sorting.reverseDate.ordinal()));
      }
    });

    // Same toggle as the type button, choosing between price and reversePrice.
    sumRb.setOnClickListener(new View.OnClickListener() {

      public void onClick(View v) {
        ((RadioButton) v).setButtonDrawable(isAscending ? R.drawable.img_arrow_up
            : R.drawable.img_arrow_down);
        isAscending = !isAscending;
        renewList(mDataManager.getInteraction().setSorting(
            isAscending ? GetExpenses.Sorting.price.ordinal()
                : GetExpenses.Sorting.reversePrice.ordinal()));
      }
    });

    // When no manager was kept, onResume's initExpenses later swaps this restored list for a new
    // empty one.
    if (null != savedState) {
      mExpences = savedState.getParcelableArrayList(EXPENCES);
      isAscending = savedState.getBoolean(IS_ASCENDING);
      // check() fires the checked-change listener above, which clears the arrows of the other
      // buttons; a saved id of -1 clears the selection and no case below matches.
      mSortRg.check(savedState.getInt(CHECKED_ID));

      switch (mSortRg.getCheckedRadioButtonId()) {
      case R.id.dateSort:
        // The mapping is the reverse of the click handlers': a false isAscending means the last
        // click showed the up arrow, so the up arrow is shown again.
        dateRb.setButtonDrawable(isAscending ? R.drawable.img_arrow_down : R.drawable.img_arrow_up);
        break;
      case R.id.typeSort:
        typeRb.setButtonDrawable(isAscending ? R.drawable.img_arrow_down : R.drawable.img_arrow_up);
        break;
      case R.id.sumSort:
        sumRb.setButtonDrawable(isAscending ? R.drawable.img_arrow_down : R.drawable.img_arrow_up);
        break;
      }
    }
  }

  /**
   * Turns the checked button and direction into a GetExpenses.Sorting ordinal; with no button
   * checked it falls back to date order, ascending or reverse.
   */
  private int getSorting() {
    switch (mSortRg.getCheckedRadioButtonId()) {
    case R.id.dateSort: {
      return (isAscending ? GetExpenses.Sorting.date : GetExpenses.Sorting.reverseDate).ordinal();
    }
    case R.id.typeSort: {
      return (isAscending ? GetExpenses.Sorting.type : GetExpenses.Sorting.reverseType).ordinal();
    }
    case R.id.sumSort: {
      return (isAscending ? GetExpenses.Sorting.price : GetExpenses.Sorting.reversePrice).ordinal();
    }
    }
    return (isAscending ? GetExpenses.Sorting.date : GetExpenses.Sorting.reverseDate).ordinal();
  }

  private void init() {
    mAdapter = new ExpensesAdapter();
  }

  /**
   * The new list is created before the manager because the manager takes this list reference in
   * its constructor.
   */
  private void initExpenses() {
    mExpences = new ArrayList<Expense>();
    initDataManger();
  }

  /** {@inheritDoc} */
  public void handle(GetExpensesResult result) {
    // A result that needs authorization goes to authentication, a null list counts as a failure,
    // and only a result with a list reaches newResult.
    if (result.isAuthorizationRequired) {
      authenticate();
    } else if (result.expences == null) {
      // The isBottom flag from the result is passed on so the manager can tell which end of the
      // list failed to load.
      mDataManager.onLoadingError(result.isBottom, result.error);
      Toast.makeText(this, result.error, Toast.LENGTH_SHORT).show();
    } else {

      mDataManager.newResult(result);
    }
  }

  /** {@inheritDoc} */
  protected void onSaveInstanceState(Bundle out) {
    super.onSaveInstanceState(out);

    out.putParcelableArrayList(EXPENCES, mExpences);
    out.putBoolean(IS_ASCENDING, isAscending);
    out.putInt(CHECKED_ID, mSortRg.getCheckedRadioButtonId());
    out.putInt(RESULT, mActivityResult);
  }

  public void onAddExpence(View v) {
    // Request code 2 is shared with the row click in ExpensesAdapter, and onActivityResult handles
    // both the same way.
    startActivityForResult(new Intent(getApplicationContext(), AddExpenseActivity.class), 2);
  }

  public void onFilterExpences(View v) {
    startActivityForResult(new Intent(getApplicationContext(), ExpensesFilterActivity.class),
        ExpensesFilterActivity.FILTER);
  }

  /**
   * This activity is passed as the UI listener, together with the shared list and the message for
   * an empty list.
   */
  private void initDataManger() {
    mDataManager = new DataManager<Expense>(30, 120, new GetExpenses(), this, mExpences,
        getString(R.string.no_expences));
  }

  /**
   * The running task is stopped before the new interaction is installed on the manager.
   */
  private void renewList(DataManager.DataInteraction interaction) {
    stopCurrentTask();
    mDataManager.setDataInteraction(interaction);
  }

  @Override
  public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {

    // After the process was killed a result arrives before onResume, which makes the manager.
    if (null == mDataManager) {
      initExpenses();
    }
    if (requestCode == ExpensesFilterActivity.FILTER) {
      // Filtering
      if (resultCode == RESULT_OK) {
        // The filter screen returns types and a date range as string extras; the new request keeps
        // the current sort order through getSorting.
        renewList(new GetExpenses(data.getStringExtra("TYPES"), data.getStringExtra("START_DATE"),
            data.getStringExtra("END_DATE")).setSorting(getSorting()));
      }
    } else if (requestCode == 2) {
      // Expense add/edit
      if (resultCode == AddExpenseActivity.DELETED
          || resultCode == ExpensesStatisticsActivity.ADD_EXPENCE
          || resultCode == AddExpenseActivity.MODIFIED) {
        // Deletion, addition and modification reload the list with the current interaction; any
        // other code only passes through to the caller.
        renewList(mDataManager.getInteraction());
      }
      // The code is kept as well as set, so onSaveInstanceState can save it and a recreated
      // activity can set it again.
      mActivityResult = resultCode;
      setResult(resultCode);
    }
  }

  /** {@inheritDoc} */
  public void onNewData(List<Expense> expences) {
    // The list is copied, so later changes to the manager's list do not change mExpences.
    mExpences = new ArrayList<Expense>(expences);
  }

  /** {@inheritDoc} */
  public DataManager.DataListView getListView() {

    // The adapter is created on first request, since the manager may ask for the list view before
    // anything else has needed the adapter.
    if (null == mAdapter) {
      init();
    }
    return new DataManager.DataListView(mExpenceView, mAdapter);
  }

  /** {@inheritDoc} */
  @Override
  public void onInteractionStarted(ISyroniaInteraction interaction) {
    // GetExpenses is not passed to the base handler
    if (!(interaction instanceof GetExpenses)) {
      super.onInteractionStarted(interaction);
    }
  }

  /** {@inheritDoc} */
  @Override
  public void onInteractionCancelled(ISyroniaInteraction interaction) {
    // GetExpenses is not passed to the base handler
    if (!(interaction instanceof GetExpenses)) {
      super.onInteractionCancelled(interaction);
    }
  }

  @Override
  public void onResume() {
    super.onResume();

    // A kept manager only needs to be registered again; otherwise a new one is created with an
    // empty list.
    if (null != mDataManager) {
      mDataManager.register(this);
    } else {
      initExpenses();
    }
  }

  @Override
  public void onPause() {
    super.onPause();

    if (null != mDataManager) {
      mDataManager.unregister();
    }
  }

  @Override
  protected void onSaveNonConfigData(Map<String, Object> data) {
    // Read back in onCreate through getLastCustomNonConfigurationInstance.
    data.put(DataManager.TAG, mDataManager);
  }

  /** {@inheritDoc} */
  public void setAdapter(ListAdapter adapter) {
    mExpenceView.setAdapter(adapter);
  }

  /** {@inheritDoc} */
  public boolean isDataInteractionInProcess() {
    // An interaction counts as running whenever the base activity still holds one.
    return null != getInteraction();
  }

  /**
   * Top and bottom loading share one progress bar, so turning either one off hides it even if the
   * other is still loading.
   */
  public void onRequestingTop(boolean on) {
    findViewById(R.id.progressBarExpenses).setVisibility(on ? View.VISIBLE : View.GONE);
  }

  /** {@inheritDoc} */
  public void onRequestingBottom(boolean on) {
    findViewById(R.id.progressBarExpenses).setVisibility(on ? View.VISIBLE : View.GONE);
  }

  /** {@inheritDoc} */
  public void handle(SessionHasExpiredResult result) {
    // The user is sent to authentication and this screen closes.
    authenticate(true);
    finish();
  }

  /**
   * Used to show expences in list.
   * 
   */
  public class ExpensesAdapter extends BaseAdapter implements DataManager.NewDataListener {

    /** {@inheritDoc} */
    public boolean isEnabled(int position) {
      // Rows are disabled for ListView item clicks; instead each row gets its own click listener
      // in getView.
      return false;
    }

    /** {@inheritDoc} */
    public int getCount() {
      return mExpences.size();
    }

    /** {@inheritDoc} */
    public Object getItem(int position) {
      return mExpences.get(position);
    }

    /** {@inheritDoc} */
    public long getItemId(int position) {
      // The row id comes from Expense.hashCode, so equal expenses give the same id.
      return mExpences.get(position).hashCode();
    }

    /** {@inheritDoc} */
    public View getView(final int position, View convertView, ViewGroup parent) {
      if (null == convertView) {
        LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        convertView = vi.inflate(R.layout.expence_row, parent, false);
      }
      // The listener is set again on every bind because convertView may be a recycled row whose
      // old listener points at a different position.
      convertView.setOnClickListener(new View.OnClickListener() {
        public void onClick(View v) {
          startActivityForResult(new Intent(ExpenseActivity.this, AddExpenseActivity.class)
              .putExtra("EXPENSE", mExpences.get(position)), 2);
        }
      });

      ((TextView) convertView.findViewById(R.id.title)).setText(mExpences.get(position).title);

      String dateString = SyroniaUtils.getInstance()
          .getUserDateString(mExpences.get(position).date);
      ((TextView) convertView.findViewById(R.id.date)).setText(dateString);

      // The mileage text is added in front of the note in reverse order. Example: note "oil",
      // mileage 1200 and a km string of "km" give ", oil", then "km, oil", then " km, oil", then
      // "1200 km, oil"; with an empty note the result is "1200 km".
      StringBuilder comment = new StringBuilder(mExpences.get(position).note);
      if (mExpences.get(position).mileage != 0) {
        if (!comment.toString().equals("")) {
          comment.insert(0, ", ");
        }
        comment.insert(0, getString(R.string.km)).insert(0, ' ')
            .insert(0, mExpences.get(position).mileage);
      }
      ((TextView) convertView.findViewById(R.id.comment)).setText(comment.toString());

      ((TextView) convertView.findViewById(R.id.sum)).setText(Accessory
          .floatToString2(mExpences.get(position).value));

      ImageView icon = (ImageView) convertView.findViewById(R.id.typeImage);

      TextView measure = (TextView) convertView.findViewById(R.id.litersMeasure);
      TextView liters = (TextView) convertView.findViewById(R.id.litersValue);
      // Both views are hidden first because a recycled row may still show liters from an earlier
      // fuelling row.
      measure.setVisibility(View.GONE);
      liters.setVisibility(View.GONE);

      // Liters are shown only for fuelling expenses with a nonzero amount.
      if (mExpences.get(position).type == Expense.Types.fuelling
          && mExpences.get(position).liters != 0) {

        liters.setText(Accessory.floatToString2(mExpences.get(position).liters));

        liters.setVisibility(View.VISIBLE);
        measure.setVisibility(View.VISIBLE);
      }

      icon.setImageDrawable(getResources().getDrawable(mExpences.get(position).type.drawRes));
      return convertView;
    }

    /** {@inheritDoc} */
    public void onNewData() {
      // Called by the manager when new data arrives, so the list is redrawn from mExpences.
      notifyDataSetChanged();
    }
  }
}
