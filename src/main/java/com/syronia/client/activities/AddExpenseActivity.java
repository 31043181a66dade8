/*
 * Collects an expense (type, sum, fuel volume, date, optional mileage and note) and sends it to
 * the server as a new expense, or edits or deletes the Expense passed in under EXPENSE. onCreate
 * builds the form and seeds the mileage wheels from the saved state, the edited expense or the
 * car's highest stored mileage. The submit and edit buttons run checkInput before executing a
 * network request, and delete first asks for confirmation. Each request's answer arrives in the
 * matching handle overload, which sets the activity result and finishes on success. Date and wheel
 * digits survive recreation through onSaveInstanceState.
 */
package com.syronia.client.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.SQLException;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.animation.AnticipateOvershootInterpolator;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.syronia.client.R;
import com.syronia.client.activities.fragments.SyroniaAlertDialog;
import com.syronia.client.activities.fragments.DateDialogFragment;
import com.syronia.client.activities.fragments.IAlertDialogListener;
import com.syronia.client.db.SyroniaDatabaseHelper;
import com.syronia.client.db.objects.Accessory;
import com.syronia.client.db.objects.Car;
import com.syronia.client.db.objects.Expense;
import com.syronia.client.db.objects.Expense.Types;
import com.syronia.client.db.objects.Mileage;
import com.syronia.client.interactions.net.DeleteExpense;
import com.syronia.client.interactions.net.DeleteExpenseResult;
import com.syronia.client.interactions.net.PostExpense;
import com.syronia.client.interactions.net.PostExpenseResult;
import com.syronia.client.interactions.net.PostModifyExpense;
import com.syronia.client.interactions.net.PostModifyExpenseResult;
import com.syronia.client.utils.SyroniaUtils;

import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import kankan.wheel.widget.WheelView;
import kankan.wheel.widget.adapters.NumericWheelAdapter;

/**
 * Screen for adding an expense or, when an Expense parcelable arrives under EXPENSE, editing or
 * deleting that expense. Results: RESULT_CANCELED by default, ExpensesStatisticsActivity.ADD_EXPENCE
 * after an add, MODIFIED with the server's expense after an edit, DELETED after a delete.
 */
public class AddExpenseActivity extends BaseActivity implements IAlertDialogListener {

    /**
     * Result codes returned to the caller; EXPENSE is the extra key both for the incoming expense
     * and for the modified one sent back.
     */
    static final int DELETED=4;
    static final int MODIFIED=3;
    static final String EXPENSE = "EXPENSE";
    
	/**
	 * Bundle keys under which onSaveInstanceState stores the date text and the six-digit mileage
	 * string.
	 */
	private static final String DATE = "DATE";
	private static final String MILEAGE = "MILEAGE";
	/**
	 * Wheel ids ordered most significant digit first; initMileageWheels and getMileage both depend
	 * on this order.
	 */
	private static final int[] sWheelsViews = {R.id.w_2,R.id.w_3,R.id.w_4,R.id.w_5,R.id.w_6,R.id.w_7};

	/**
	 * Read from the "Global" preferences (default 1); sent with every request and used to look up
	 * stored mileage.
	 */
	private int mCarId;
	private boolean isAddingMaintenace;
	private Button mDate;
	private RadioGroup mTypeGroup;
	private EditText mVolumeEditor;
	private EditText mSumEditor;
	/**
	 * Null when adding; non-null switches the screen into edit/delete mode.
	 */
	private Expense mExpense;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Leaving without a successful request therefore reports RESULT_CANCELED.
		setResult(Activity.RESULT_CANCELED);
		setContentView(R.layout.add_expence);

		Parcelable p = getIntent().getParcelableExtra(EXPENSE);
		// instanceof also rejects a missing extra, since null is never an instance, so mExpense
		// stays null in add mode.
		if (p instanceof Expense) {
		    mExpense = (Expense) p;
		}
		
		mVolumeEditor = (EditText) findViewById(R.id.volumeValue);

		mDate = (Button) findViewById(R.id.date_value);
		mSumEditor = (EditText) findViewById(R.id.sumValue);
		mSumEditor.addTextChangedListener(new TextChangeWatcher());
		mTypeGroup = (RadioGroup) findViewById(R.id.sortRadioGroup);

		// The boolean extra is keyed by the enum constant's name, "maintenance".
		isAddingMaintenace = getIntent().getBooleanExtra(Types.maintenance.name(), false);
		// In maintenance mode the type radio group is hidden and gets no listener, so the volume
		// field stays hidden; its maintenance button is checked, so the expense is sent as one.
		if(isAddingMaintenace) {
			findViewById(R.id.realTypeLayout).setVisibility(View.GONE);
			mTypeGroup.check(R.id.repair);
			((TextView) findViewById(R.id.title)).setText(R.string.addMaintenance);
			setVolumeVisibility(View.GONE);
			findViewById(R.id.worksLayout).setVisibility(View.VISIBLE);
			((TextView) findViewById(R.id.works)).append("*");
		} else {
			mTypeGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

				final TextView typeText = (TextView) findViewById(R.id.typeValue);

				@Override
				public void onCheckedChanged(RadioGroup group, int checkedId) {
					// Volume is hidden for every type and shown again only for fuelling.
					setVolumeVisibility(View.GONE);
					switch(checkedId) {
					case R.id.fuelling:
						typeText.setText(Types.fuelling.stringRes);
						setVolumeVisibility(View.VISIBLE);
						break;
					case R.id.repair:
						typeText.setText(Types.maintenance.stringRes);
						break;
					case R.id.wash:
						typeText.setText(Types.wash.stringRes);
						break;
					case R.id.tyres:
						typeText.setText(Types.tyres.stringRes);
						break;
					case R.id.parking:
						typeText.setText(Types.parking.stringRes);
						break;
					case R.id.others:
						typeText.setText(Types.other.stringRes);
						break;
					}
				}
			});
		}
		SharedPreferences global = getSharedPreferences("Global", Context.MODE_PRIVATE);
		mCarId = global.getInt("CAR_INDEX", 1);

		final CheckBox mileageBox = (CheckBox) findViewById(R.id.considerCheck);
		mileageBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				setWheelsEnabled(isChecked);
			}
		});
		final CheckBox noteBox = (CheckBox) findViewById(R.id.addNote);
		noteBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				enableNote(isChecked);
			}
		});
		int mileage = 0;		
		if(mExpense != null) {
		    ((TextView) findViewById(R.id.title)).setText(R.string.editExpense);
		    findViewById(R.id.buttonSubmit).setVisibility(View.GONE);
		    findViewById(R.id.editLayout).setVisibility(View.VISIBLE);

		    // Each preset fills a field only while it is still empty or still shows the
		    // placeholder, so text already present is not overwritten.
		    if(mExpense.type == Types.fuelling && mVolumeEditor.getText().toString().equals("")) {
		        mVolumeEditor.setText(Accessory.floatToString2(mExpense.liters));
		    }
		    if(mSumEditor.getText().toString().equals("")) {
		        mSumEditor.setText(Accessory.floatToString2(mExpense.value));
		    }
		    if(mDate.getText().toString().equals(getString(R.string.select_date))) {
		        mDate.setText(SyroniaUtils.getInstance().getUserDateString(mExpense.date));
		    }
		    // Mileage is computed only on first creation; after recreation the wheels come from
		    // the MILEAGE bundle entry instead.
		    if(savedInstanceState == null) {
		        // A stored mileage of 0 counts as no mileage: the box stays unchecked and the
		        // wheels start at the car's highest recorded value.
		        if (mExpense.mileage != 0) {
		            mileageBox.setChecked(true);
		            mileage = mExpense.mileage;
		        } else {
		            mileage = getMileageFromDb();
		        }
		    }
		    // The literal string "null" is treated like an empty note.
		    if (mExpense.note != null && !mExpense.note.equals("") && !mExpense.note.equals("null")) {
                EditText note = (EditText) findViewById(R.id.noteEditor);
		        if(note.getText().toString().equals("")) {
		            noteBox.setChecked(true);
		            note.setText(mExpense.note);
		        }
		    }
		    if(savedInstanceState == null) {
		        // Starts at fuelling and lets the matching type override it, so an unmatched type
		        // shows as fuelling.
		        int checkedId = R.id.fuelling;
		        if(mExpense.type == Types.maintenance) {
		            checkedId = R.id.repair;
		        }
		        if(mExpense.type == Types.wash) {
                    checkedId = R.id.wash;
		        }
		        if(mExpense.type == Types.tyres) {
                    checkedId = R.id.tyres;
		        }
		        if(mExpense.type == Types.parking) {
                    checkedId = R.id.parking;
                }
		        if(mExpense.type == Types.other) {
                    checkedId = R.id.others;
                }
		        mTypeGroup.check(checkedId);
		    }
		    findViewById(R.id.buttonDelete).setOnClickListener(new View.OnClickListener() {
                
                @Override
                public void onClick(View v) {
                    // Only the positive answer sends DeleteExpense; its answer arrives in
                    // handle(DeleteExpenseResult).
                    SyroniaAlertDialog.showDialog(AddExpenseActivity.this, getString(R.string.yes), getString(R.string.no), new StringBuilder(getString(R.string.delete)).append('?').toString()).setListener(new IAlertDialogListener() {
                        
                        @Override
                        public void performPositive(Bundle bundle) {
                            execute(new DeleteExpense(mExpense.id));
                        }
                        
                        @Override
                        public void performNegative(Bundle bundle) {
                        }
                    });
                }
            });
		    findViewById(R.id.buttonEdit).setOnClickListener(new View.OnClickListener() {
                
                @Override
                public void onClick(View v) {
                    // Converts the user-formatted date on the button into the server's date
                    // format.
                    String date = SyroniaUtils.getInstance().getSyroniaDateString(mDate.getText().toString());
                    String[] s = new String[3];
                    if(checkInput(s)) {
                        // s holds type, sum and liters in that order, as filled by checkInput.
                        execute(new PostModifyExpense(mCarId, s[0], date, s[1], s[2], getMileage(false), getNote(), mExpense.id));
                    }
                }
            });
		} else {
		    findViewById(R.id.buttonSubmit).setVisibility(View.VISIBLE);
            findViewById(R.id.editLayout).setVisibility(View.GONE);
		    if(savedInstanceState == null) {
		        mileage = getMileageFromDb();
		    }
		    if(mDate.getText().toString().equals(getString(R.string.select_date))) {
		        mDate.setText(SyroniaUtils.getInstance().getUserDateString(Calendar.getInstance().getTime()));
		    }
		}

		if(savedInstanceState == null) {
		    initMileageWheels(mileage);
		} else {
		    initMileageWheels(savedInstanceState.getString(MILEAGE));
		    mDate.setText(savedInstanceState.getString(DATE));
		}
		// The checkbox listeners fire only on changes, so the current states are applied
		// explicitly after setup and restoration.
		setWheelsEnabled(mileageBox.isChecked());
		enableNote(noteBox.isChecked());
		checkSubmitEnabled();
	}

	private void enableNote(boolean enable) {
		findViewById(R.id.noteLayout).setVisibility(enable ? View.VISIBLE : View.GONE);
	}

	/**
	 * Returns the largest mileage stored for the current car, or 0 when there are none or the
	 * query throws; for example rows 14800, 15310 and 15200 sort to end with 15310.
	 */
	private int getMileageFromDb() {
		SyroniaDatabaseHelper h = getHelper();
		Car c = h.getRunTimeCarDao().queryForId(mCarId);
		List<Mileage> m = null;
		try {
			// Both SQLException types are caught; m then stays null and the method returns 0.
			m = h.getRunTimeMileageDao().queryBuilder().where().eq("car", c).query();			
		} catch (SQLException e) {
			e.printStackTrace();
		}
		catch (java.sql.SQLException e) {
			e.printStackTrace();
		}
		if((m != null) && (!m.isEmpty())) {
			int values[] = new int[m.size()];
			for(int i = 0; i < values.length;i++)
				values[i] = m.get(i).getMileage();
			Arrays.sort(values);
			return values[values.length -1];
		}
		return 0;
	}

	private void initMileageWheels(int mileage) {
	    initMileageWheels(Integer.toString(mileage));
	}

	// Fills the wheels from the last digit backwards, padding missing leading digits with '0'.
	private void initMileageWheels(String s) {
		// Walks wheels right to left while weight counts digits from the string's end; "15300"
		// fills w_7..w_3 with 0,0,3,5,1 and pads w_2 with '0', giving 015300. Longer strings keep
		// only their last six digits.
		for(int i = sWheelsViews.length - 1, weight = 1; i >= 0; i--, weight++) {
		    char c;
		    try {
		        // A negative index throws StringIndexOutOfBoundsException, a subclass of the
		        // caught exception, which supplies the padding zero.
		        c = s.charAt(s.length() - weight);
		    } catch (IndexOutOfBoundsException e) {
                c = '0';
            }

			initWheel(sWheelsViews[i], c);
		}
	}

	private void setWheelsEnabled(boolean enabled) {
		findViewById(R.id.mileage_unit).setVisibility(enabled ? View.VISIBLE : View.GONE);
		for(int wid : sWheelsViews) {
			findViewById(wid).setVisibility(enabled ? View.VISIBLE : View.GONE);
		}
	}

	private class TextChangeWatcher implements TextWatcher {

		@Override
		public void afterTextChanged(Editable s) {
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			checkSubmitEnabled();
		}		
	}

	/**
	 * Both buttons are updated although only one is visible in each mode; a sum of "" or "."
	 * disables them.
	 */
	private void checkSubmitEnabled() {
		((Button) findViewById(R.id.buttonSubmit)).setEnabled(!mSumEditor.getText().toString().equals("") && !mSumEditor.getText().toString().equals("."));
		((Button) findViewById(R.id.buttonEdit)).setEnabled(!mSumEditor.getText().toString().equals("") && !mSumEditor.getText().toString().equals("."));

	}

	public void onDate(View view) {
		DateDialogFragment.showDialog(this);
	}

	private void setVolumeVisibility(int visibility) {
		((TextView) findViewById(R.id.volume)).setVisibility(visibility);
		((RelativeLayout) findViewById(R.id.volumeEditor)).setVisibility(visibility);
	}

	/**
	 * Sums below 1, such as 0.5, are refused with a toast before any other validation.
	 */
	public void onSubmit(View view) {
		String date = SyroniaUtils.getInstance().getSyroniaDateString(mDate.getText().toString());
		if(Float.parseFloat(mSumEditor.getText().toString()) < 1) {
			Toast.makeText(this, R.string.valueIsMoreThanOne, Toast.LENGTH_SHORT).show();
		}
		else {
			String[] s = new String[3];
			if (checkInput(s))
				execute(new PostExpense(mCarId, s[0], date, s[1], s[2] , getMileage(false), getNote()));
		}
	}

	/**
	 * Fills s with type, sum and liters even when it returns false. Returns true when the sum has
	 * at most two decimals and, for fuelling only, the volume also has at most two decimals and is
	 * at most 1000.
	 */
	private boolean checkInput(String[] s) {
		String value = mSumEditor.getText().toString();
		String liters = mVolumeEditor.getText().toString();
		String type = getType();
		s[0] = type;
		s[1] = value;
		s[2] = liters;
		
		boolean result = false;
		
		if (!checkFloatSymbols(value)) {
		    Toast.makeText(this, R.string.sumValueDecimal, Toast.LENGTH_LONG).show();
		} else if(type.equals(Types.fuelling.name())) {
		    if (!checkFloatSymbols(liters)) {
		        Toast.makeText(this, R.string.volumeValueDecimal, Toast.LENGTH_LONG).show();
		    } else {
		        if (!checkVolumeSize(liters)) {
		            Toast.makeText(this, R.string.volumeValue, Toast.LENGTH_SHORT).show();
		        } else {
		            result = true;
		        }
		    }
		} else {
		    result = true;
		}
		
		return result;
	}
	
	/**
	 * Returns "" when the note box is unchecked, whatever the editor holds.
	 */
	private String getNote() {
		String note = "";
		if(((CheckBox) findViewById(R.id.addNote)).isChecked())
			note = ((EditText) findViewById(R.id.noteEditor)).getText().toString();
		return note;
	}

	private String getType() {
		// Fuelling is also the result when no radio button is checked.
		String type = Types.fuelling.name();
		switch(mTypeGroup.getCheckedRadioButtonId()) {
		case R.id.fuelling:
			type = Types.fuelling.name();
			break;
		case R.id.repair:
			type = Types.maintenance.name();
			break;
		case R.id.wash:
			type = Types.wash.name();
			break;
        case R.id.tyres:
            type = Types.tyres.name();
            break;
        case R.id.others:
            type = Types.other.name();
            break;
        case R.id.parking:
            type = Types.parking.name();
            break;
		}
		return type;
	}

	public void onSelectMaintenanceTypes(View view) {
	}

	@Override
	public void handle(PostExpenseResult result) {
		if(result.isAuthorizationRequired)
			authenticate();
		else {
			if(result.success) {
				Toast.makeText(AddExpenseActivity.this, R.string.done, Toast.LENGTH_SHORT).show();				
				if(result.statisticsError != null)
					Toast.makeText(AddExpenseActivity.this, result.statisticsError, Toast.LENGTH_LONG).show();				
				setResult(ExpensesStatisticsActivity.ADD_EXPENCE);
				AddExpenseActivity.this.finish();
			} else{
				if(result.error != null)
					Toast.makeText(this, result.error, Toast.LENGTH_SHORT).show();				
			}
		}
	}
	
	/**
	 * Each wheel shows digits 0 to 9 cyclically; c must be a digit character for parseInt to
	 * succeed.
	 */
	private void initWheel(int id, char c) {
		WheelView wheel = getWheel(id);
		wheel.setViewAdapter(new NumericWheelAdapter(this, 0, 9));
        int currentItem = Integer.parseInt("" + c);
        wheel.setCurrentItem(currentItem);
		wheel.setVisibleItems(3);
		wheel.setCyclic(true);
		wheel.setInterpolator(new AnticipateOvershootInterpolator());
	}

	private WheelView getWheel(int id) {
		return (WheelView) findViewById(id);
	}

	/**
	 * Concatenates the six wheel digits, most significant first, e.g. "015300". Returns "" when
	 * the box is unchecked, unless ignoreCheckBox is set.
	 */
	private String getMileage(boolean ignoreCheckBox) {
		// With the box checked, wheels reading 0,1,5,3,0,0 give "015300".
		StringBuilder s = new StringBuilder("");
		if(ignoreCheckBox || ((CheckBox) findViewById(R.id.considerCheck)).isChecked()) {
			for(int i = 0; i < sWheelsViews.length; i++) {
				s.append(getWheel(sWheelsViews[i]).getCurrentItem());
			}
		}
		return s.toString();
	}

	@Override
	public void performNegative(Bundle bundle) 
	{
	}

	@Override
	public void performPositive(Bundle bundle)
	{
	    // Receives the chosen date under DATE_STRING and shows it in the user's date format.
	    mDate.setText(SyroniaUtils.getInstance().getUserDateString(bundle.getString("DATE_STRING")));
        checkSubmitEnabled();
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
	    super.onSaveInstanceState(outState);
	    // ignoreCheckBox keeps the digits across recreation even while the mileage box is unchecked.
	    outState.putString(MILEAGE, getMileage(true));
	    outState.putString(DATE, mDate.getText().toString());
	}

    @Override
    public void handle(DeleteExpenseResult result) {
        // Same flow as the add handler, but success reports DELETED.
        if(result.isAuthorizationRequired)
            authenticate();
        else {
            if(result.success) {
                setResult(DELETED);
                Toast.makeText(AddExpenseActivity.this, R.string.done, Toast.LENGTH_SHORT).show();               
                if(result.statisticsError != null)
                    Toast.makeText(AddExpenseActivity.this, result.statisticsError, Toast.LENGTH_LONG).show();                
                AddExpenseActivity.this.finish();
            } else{
                Toast.makeText(this, result.error, Toast.LENGTH_SHORT).show();              
            }
        }
    }

    @Override
    public void handle(PostModifyExpenseResult result) {
        if(result.isAuthorizationRequired)
            authenticate();
        else {
            if(result.success) {
                // The server's copy of the expense goes back to the caller under EXPENSE.
                setResult(MODIFIED, new Intent().putExtra(EXPENSE, result.expense));
                Toast.makeText(AddExpenseActivity.this, R.string.done, Toast.LENGTH_SHORT).show();               
                if(result.statisticsError != null)
                    Toast.makeText(AddExpenseActivity.this, result.statisticsError, Toast.LENGTH_LONG).show();                
                AddExpenseActivity.this.finish();
            } else{
                Toast.makeText(this, result.error, Toast.LENGTH_SHORT).show();              
            }
        }
    }

    /**
     * Accepts a value with no fractional part or at most two fractional digits: "12", "12.5" and
     * "12.50" pass, "12.345" fails. An empty string splits to one element and passes.
     */
    private boolean checkFloatSymbols(String value) {
        boolean result = false;
        String[] split = value.split("\\.");
        if (split != null && (split.length < 2 || split[1].length()<=2)) {
            result = true;
        }
        return result;
    }
    
    /**
     * Unparseable input keeps 1001 and fails, an empty string counts as 0 and passes, and the 1000
     * limit is inclusive, so "1000" passes and "1000.5" fails.
     */
    private boolean checkVolumeSize(String liters) {
            float volume = 1001;
            try {
                volume = Float.parseFloat(liters);
            } catch (NumberFormatException e) {
            }
            if (liters.equals("")) {
                volume = 0;
            }
            return volume <= 1000;
    }
}
