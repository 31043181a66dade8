/*
 * Drives the car profile screen shown by its IStateOwner. process builds a sliding page: the left
 * part is a menu of feature launchers, the user's cars, add-car and general options, and the right
 * part shows the selected car's mileage, maintenance, specs and upcoming service activities. The
 * selected car is chosen by the "Global" preferences key CAR_INDEX and becomes mCar during draw;
 * later refreshes, image callbacks and version or delete actions all work on mCar. Network
 * requests go through the owner's execute, and their results come back through handle, which asks
 * for authentication, shows an error toast or updates the views.
 */
package com.syronia.client.activities.state;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.syronia.client.SyroniaImageLoader;
import com.syronia.client.SyroniaImageLoader.ImageDownloadListener;
import com.syronia.client.SyroniaManager;
import com.syronia.client.ISyroniaInteractionResult;
import com.syronia.client.R;
import com.syronia.client.activities.About;
import com.syronia.client.activities.AccessoriesTypesActivity;
import com.syronia.client.activities.BookingsActivity;
import com.syronia.client.activities.CarInfoActivity;
import com.syronia.client.activities.CommonOptionsMenuBaseAcivity;
import com.syronia.client.activities.ExpensesStatisticsActivity;
import com.syronia.client.activities.InsuranceActivity;
import com.syronia.client.activities.RepairListActivity;
import com.syronia.client.activities.RepairMapActivity;
import com.syronia.client.activities.SelectionActivity;
import com.syronia.client.activities.SettingsActivity;
import com.syronia.client.activities.UpdateMilageActivity;
import com.syronia.client.activities.fragments.SyroniaAlertDialog;
import com.syronia.client.activities.fragments.SyroniaListDialogFragment;
import com.syronia.client.activities.fragments.SyroniaListDialogFragment.OnItemClickListener;
import com.syronia.client.activities.fragments.IAlertDialogListener;
import com.syronia.client.activities.state.MenuHorizontalScrollView.SizeCallback;
import com.syronia.client.db.SyroniaDatabaseHelper;
import com.syronia.client.db.objects.Car;
import com.syronia.client.db.objects.Maintenance;
import com.syronia.client.db.objects.Mileage;
import com.syronia.client.db.objects.ServiceActivity;
import com.syronia.client.interactions.db.ReadServiceDb;
import com.syronia.client.interactions.net.ChangeVersion;
import com.syronia.client.interactions.net.ChangeVersionResult;
import com.syronia.client.interactions.net.DeleteCar;
import com.syronia.client.interactions.net.DeleteCarResult;
import com.syronia.client.interactions.net.GetVersions;
import com.syronia.client.interactions.net.GetVersionsResult;
import com.syronia.client.utils.SyroniaUtils;
import com.j256.ormlite.stmt.QueryBuilder;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import kankan.wheel.widget.WheelView;
import kankan.wheel.widget.adapters.NumericWheelAdapter;

/**
 * Also serves as the image-download listener for car pictures and as the click listener of the
 * version-choice list dialog.
 */
public class CarInfoState extends State implements  ImageDownloadListener, OnItemClickListener {

	/**
	 * Represents callback to IStateOwner
	 */
	private static interface CallBack {
		/**
		 * Resolved only when an option is clicked, so getCar returns whatever mCar holds at that
		 * moment, not the car present when the row was built.
		 */
		IStateOwner getOwner();
		Car getCar();
	}
	
	/**
	 * Represents operation with car in selected car menu
	 */
	private static interface LaunchableWithCallBack {
        void launch(CallBack call);
    }
	
	/**
	 * Represents activity launcher 
	 */
	private static interface Launchable {
	    public void launch(Context context);
	}
	
	/**
	 * Represents click setter for views
	 */
	private static interface ClickSetter {
	    public void setClick(View v);
	}
	
	/**
	 * Represents on click listener with scrolling view
	 */
	private class ClickListenerForScrolling implements OnClickListener {
	    /**
	     * True while the menu is slid into view; it is toggled at the end of every click, so the
	     * first click opens the menu.
	     */
	    boolean menuOut = false;
	    HorizontalScrollView scrollView;
	    View menu;
	    ViewGroup main;

	    /**
	     * main is the profile content group whose views switch between closing the menu and being
	     * inert.
	     */
	    public ClickListenerForScrolling(HorizontalScrollView scrollView,
	            View menu, ViewGroup cp) {
	        this.scrollView = scrollView;
	        this.menu = menu;
	        main = cp;
	    }

	    @Override
	    public void onClick(View v) {
	        // The measured width is the scroll offset at which the menu is fully off screen, so it
	        // is only meaningful after layout has run.
	        int menuWidth = menu.getMeasuredWidth();

	        // Ensure menu is visible
	        menu.setVisibility(View.VISIBLE);
	        // menuList is created with visibility GONE in draw, so opening the menu has to make it
	        // visible before it can be seen.
	        menu.findViewById(R.id.menuList).setVisibility(View.VISIBLE);
	        
	        if (!menuOut) {
	            // Scroll to 0 to reveal menu
	            int left = 0;
	            scrollView.smoothScrollTo(left, 0);
	            // While the menu is out, every profile view is made clickable, so the listener
	            // that draw installed on them (this same object) fires and a tap anywhere on the
	            // profile closes the menu.
	            setClicks(main, new ClickSetter() {
                    
                    @Override
                    public void setClick(View v) {
                        v.setClickable(true);
                    }
                });
	        } else {
	            // Scroll to menuWidth so menu isn't on screen.
	            int left = menuWidth;
	            scrollView.smoothScrollTo(left, 0);
	            // With the menu hidden again, profile views go back to not clickable, except the
	            // find-and-book button, which gets its own listener from falseClickSetter.
	            setClicks(main, falseClickSetter);
	        }
	        menuOut = !menuOut;
	    }
	}
	
	/**
	 * Represents possible car menu options
	 *
	 */
	private static enum CarOptionsMenu {
	    /**
	     * Single entry; draw shows these entries only while the stored car count is below the
	     * user's maxCarNum.
	     */
	    add(R.drawable.add, R.string.add_car, new Launchable() {
                @Override
                public void launch(Context c) {
                    onAddCar(c);                    
                }
            });
	    public final int image, stringRes;
	    public final Launchable launcher;
	    
	    private CarOptionsMenu(int image, int stringRes, Launchable launcher) {
	        this.image = image;
	        this.stringRes = stringRes;
	        this.launcher = launcher;
	    }
	}
	
	/**
	 * Represents launch icons. Used in car info menu
	 *
	 */
	private static enum LauncherMenu {
        /**
         * The order of the constants is the order of the rows in the menu; expenses uses its own
         * row layout, while the others share launcher_item.
         */
        expenses(R.drawable.expences_normal, R.string.expences, new Launchable() {
            @Override
            public void launch(Context c) {
                onExpenses(c);
            }
        }, R.layout.exp_launcher_item), 
        repair(R.drawable.repair_normal, R.string.repair, new Launchable() {
            @Override
            public void launch(Context c) {
                onRepair(c);
            }
        }, R.layout.launcher_item), 
        bookings(R.drawable.bookings_normal, R.string.bookingsMenu, new Launchable() {
            @Override
            public void launch(Context c) {
                onBookings(c);
            }
        }, R.layout.launcher_item), 
        insurance(R.drawable.insurance_normal, R.string.insurance, new Launchable() {
            @Override
            public void launch(Context c) {
                onInsurance(c);
            }
        }, R.layout.launcher_item), 
        accessories(R.drawable.accessories_normal, R.string.accessories, new Launchable() {
            @Override
            public void launch(Context c) {
                onAccessories(c);
            }
        }, R.layout.launcher_item);
        
        /**
         * image and stringRes are drawable and string resources; viewRes is the layout inflated
         * for the row.
         */
        public final int image, stringRes, viewRes;
        public final Launchable launcher;
        
        private LauncherMenu(int image, int stringRes, Launchable launcher, int viewRes) {
            this.image = image;
            this.stringRes = stringRes;
            this.launcher = launcher;
            this.viewRes = viewRes;
        }
	}
	
	/**
	 * Represents general options menu items
	 *
	 */
	private static enum OptionsMenu {
        /**
         * draw skips login for signed-in users and exit for anonymous users, so only one of the
         * two is ever shown.
         */
        login(R.drawable.login, R.string.log_in, new Launchable() {
            @Override
            public void launch(Context c) {
                onLogin(c);
            }
        }), 
        exit(R.drawable.logout, R.string.logout, new Launchable() {
            @Override
            public void launch(Context c) {
                onLogout(c);
            }
        }), 
        refresh(R.drawable.refresh, R.string.refresh, new Launchable() {
            @Override
            public void launch(Context c) {
                onRefresh(c);
            }
        }), 
        settings(R.drawable.options_menu_normal, R.string.settings, new Launchable() {
            @Override
            public void launch(Context c) {
                onSettings(c);
            }
        }), 
        about(R.drawable.about, R.string.about, new Launchable() {
            @Override
            public void launch(Context c) {
                onInfo(c);
            }
        });
        public final int image, stringRes;
        public final Launchable launcher;
        
        private OptionsMenu(int image, int stringRes, Launchable launcher) {
            this.image = image;
            this.stringRes = stringRes;
            this.launcher = launcher;
        }
    }
	
	/**
	 * Represents possible menu options when car is selected
	 *
	 */
	private static enum SelectedCarMenu {
        /**
         * viewId names the option view inside the car_row_selected layout that receives this
         * entry's icon, label and click handler.
         */
        change(R.drawable.change, R.string.change_version, new LaunchableWithCallBack() {
            @Override
            public void launch(CallBack call) {
                onChangeModification(call.getOwner(), call.getCar());
            }
        }, R.id.opt_0), 
        delete(R.drawable.minus, R.string.delete_car, new LaunchableWithCallBack() {
            @Override
            public void launch(CallBack call) {
                onDeleteCar(call.getOwner(), call.getCar());
            }
        }, R.id.opt_1);
        public final int image, stringRes, viewId;
        public final LaunchableWithCallBack launcher;
        
        private SelectedCarMenu(int image, int stringRes, LaunchableWithCallBack launcher, int viewId) {
            this.image = image;
            this.stringRes = stringRes;
            this.launcher = launcher;
            this.viewId = viewId;
        }
    }
	
	/**
	 * Positions in the children array given to MenuHorizontalScrollView.initViews: the menu page
	 * is first, the profile second. Passing PROFILE_INDEX opens the screen on the profile, and
	 * SizeCallbackForMenu compares against MENU_INDEX to narrow the menu.
	 */
	public static final int PROFILE_INDEX = 1;
	public static final int MENU_INDEX = 0;
	/**
	 * Preferences key under "Global" holding the time in milliseconds when the anonymous-user
	 * warning was last shown.
	 */
	private static final String WARNING_DATE = "WARNING_DATE";
	/**
	 * Fourteen days in milliseconds: 14 × 24 × 60 × 60 × 1000 = 1,209,600,000.
	 */
	private static final long TWO_WEEKS = 1209600000L;
    /**
     * Six digit wheels, leftmost first. updateMainView fills them from the last index with the
     * lowest digit, so this array order fixes the digit order on screen.
     */
    private static final int[] sMileageWheelsViews = new int[]{
		R.id.mi_2, R.id.mi_3, R.id.mi_4,
		R.id.mi_5, R.id.mi_6, R.id.mi_7
	};
    /**
     * Maintenance counterpart of the mileage wheels, with the same length and order, filled the
     * same way from maintenance.getMileageValue.
     */
    private static final int[] sMaintenanceWheelsViews = new int[]{
		R.id.ma_2, R.id.ma_3, R.id.ma_4,
		R.id.ma_5, R.id.ma_6, R.id.ma_7
	};
	/**
	 * The inflated car_profile view, kept so onResume and a successful version change can refill
	 * it without rebuilding the page.
	 */
	private View mCarProfileView;
	/**
	 * Version names sorted for the list dialog; a dialog position indexes directly into this list.
	 */
	private ArrayList<String> mVersionsList;
	/**
	 * Highest recorded mileage of mCar, set by updateMainView.
	 */
	private int mCurrentMileage;
	/**
	 * Toggle listener created in draw and installed on the menu button and on profile views, so
	 * one object tracks the menu state for all of them.
	 */
	private View.OnClickListener mListener;
    /**
     * Selected car, found in draw by matching CAR_INDEX and replaced by a fresh query after a
     * version change.
     */
    private Car mCar;
    /**
     * Maps version name to version id string, as received in GetVersionsResult minus the car's
     * current version.
     */
    private Map<String, String> mVersionsMap;
    /**
     * Loader from the most recent getImage call, kept so onPause can unregister this state.
     */
    private SyroniaImageLoader mImageLoader;
    /**
     * Applied whenever the menu is closed. The find-and-book button gets a listener that starts
     * the repair search, and every other view it reaches is made not clickable, so taps on the
     * profile do nothing while the menu is hidden.
     */
    private ClickSetter falseClickSetter = new ClickSetter() {
        @Override
        public void setClick(View v) {
            if (v.getId()==R.id.fnbbutton) {
                v.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                       CarInfoState.onFindAndBook(getOwner().getContext());
                    }
                });
            } else {
                v.setClickable(false);
            }
        }
    };
	
    /**
     * 
     * Constructor
     * @param owner
     */
	public CarInfoState(IStateOwner owner) {
        super(owner);
    }

    @Override
    public String getTag() {
        // Identifies this state by the name of the CAR_INFO constant.
        return States.CAR_INFO.name();
    }
	
	@Override
    public void process() {
		// The car-info view has to be made visible before draw, because draw looks up carProfile
		// under the owner and hands getCarInfoView to the scroll view.
		setCarInfoUi();
        draw();
        //For anonymous users the warning is shown again once two weeks
        //have passed since it was last shown
        if (SyroniaManager.getInstance().isAnonymous()) {
            SharedPreferences prefs = getOwner().getSharedPreferences("Global", Context.MODE_PRIVATE);
            // 0 is the default when no time has been stored yet, which forces the first warning.
            long warningDate = prefs.getLong(WARNING_DATE, 0);
            if (warningDate == 0 || twoWeeksHasPassedSinceWarning(warningDate)) {
                anonymousWarning();
            }
        }
	}
    
    /**
     * The comparison is strict, so exactly fourteen days after the last warning does not yet count
     * as passed.
     */
    private boolean twoWeeksHasPassedSinceWarning(long warningDate) {
        long currentTime = Calendar.getInstance().getTimeInMillis();
        return (currentTime - warningDate) > TWO_WEEKS;
    }

    /**
     * Shows a yes/no dialog; only the positive answer leads to signUp.
     */
    protected void anonymousWarning() {
        final IStateOwner owner = getOwner();
        SyroniaAlertDialog.showDialog((FragmentActivity)owner.getContext(), owner.getContext().getString(R.string.yes), owner.getContext().getString(R.string.no), owner.getContext().getString(R.string.anonimousWarning), owner.getContext().getString(R.string.warning))
        .setListener(new IAlertDialogListener() {
            
            @Override
            public void performPositive(Bundle bundle) {
                signUp();
                
            }
            
            @Override
            public void performNegative(Bundle bundle) {
                //Nothing should happen
            }
        });
        // The time is stored as soon as the dialog is shown, whatever the user answers, so
        // declining also postpones the next warning by two weeks.
        SharedPreferences prefs = owner.getSharedPreferences("Global", Context.MODE_PRIVATE);
        prefs.edit().putLong(WARNING_DATE, Calendar.getInstance().getTimeInMillis()).commit();
        
    }
        
    /**
     * Picks the toast text: null gives the internal-error string, "Object not found" is replaced
     * by the network-error string, and any other message is shown as it is.
     */
    private void displayError(String er) {
        String s;
        if (er!=null) {
            if (er.equals("Object not found")) {
                s = getOwner().getContext().getString(R.string.network_error);
            } else {
                s = er;
            }            
            Toast.makeText(getOwner().getContext(), s, Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(getOwner().getContext(), getOwner().getContext().getString(R.string.internal_error), Toast.LENGTH_SHORT).show();
        }
    }
    
    /**
     * Displays result of connection with server
     */
	@Override
	public void handle(ISyroniaInteractionResult interactionResult) {
		// Each result type is tested with its own if. For every type, an authorization-required
		// result only asks the owner to authenticate and shows nothing else.
		if (interactionResult instanceof ChangeVersionResult) {
			ChangeVersionResult result = (ChangeVersionResult) interactionResult;
			if (result.isAuthorizationRequired) {
				getOwner().authenticate();
			} else {
				// On success the car is re-read from the runtime car DAO by CAR_INDEX (default 1),
				// so the profile, the selected menu row and both images show the reloaded car.
				if (result.success) {
                    Toast.makeText(getOwner().getContext(), R.string.done, Toast.LENGTH_SHORT).show();
                    SharedPreferences p = getOwner().getSharedPreferences("Global", Context.MODE_PRIVATE);
                    int index = p.getInt("CAR_INDEX", 1);
                    mCar = SyroniaManager.getInstance().getHelper().getRunTimeCarDao().queryForId(index);
                    updateMainView(mCarProfileView);
                    // draw tagged the selected car row "name", which is how that row is found here
                    // among the menu children.
                    View carView = getOwner().findViewById(R.id.menuList).findViewWithTag("name");
                    ((TextView)carView.findViewById(R.id.text)).setText(mCar.getName());
                    getImage((ImageView)carView.findViewById(R.id.image), mCar.getImageUrl(), R.drawable.img_profile_small);
                    getImage((ImageView)getOwner().findViewById(R.id.car_image), mCar.getImageUrl(), R.drawable.no_image);
				} else if (result.message != null) {
					// A server message takes precedence over the error field when both are set.
					displayError(result.message);
				} else {
					displayError(result.error);
				}
			}
		}
		if (interactionResult instanceof GetVersionsResult) {
			GetVersionsResult result = (GetVersionsResult) interactionResult;
			if (result.isAuthorizationRequired()) {
				getOwner().authenticate();
			} else {
				// A missing map counts as an error even without a message; displayError then falls
				// back to the internal-error text.
				if (result.getErrorMessage() != null || result.getMap() == null) {
					displayError(result.getErrorMessage());
				} else {
                    mVersionsMap = result.getMap();
					// With one entry or none, no other version can be offered, so a toast replaces
					// the dialog.
					if (mVersionsMap.size() <= 1) {
						Toast.makeText(getOwner().getContext(),
								getString(R.string.no_other_version_available),
								Toast.LENGTH_SHORT).show();
					} else {
					    // Removing the entry whose value equals the car's current version id keeps
					    // the current version out of the choices.
					    mVersionsMap.remove(getKeyByValue(mVersionsMap, Integer.toString(mCar.getVersion()
	                            .getId())));
					    mVersionsList = new ArrayList<String>(mVersionsMap.keySet());
					    // The sorted names define the dialog order, and onListDialogClick maps a
					    // clicked position back through this same list.
					    Collections.sort(mVersionsList);
					    SyroniaListDialogFragment.showDialog((FragmentActivity)getOwner().getContext(), getString(R.string.choose_modification), mVersionsList).setOnItemClickListener(this);
					}
				}
			}
		}
		if (interactionResult instanceof DeleteCarResult) {
			DeleteCarResult result = (DeleteCarResult) interactionResult;
			if (result.isAuthorizationRequired) {
				getOwner().authenticate();
			} else {
				// A delete error is shown in a long toast exactly as received. On success the
				// activity refresh rebuilds the screen.
				if (result.error != null) {
					Toast.makeText(getOwner().getContext(), result.error,
							Toast.LENGTH_LONG).show();
				} else {
					((CarInfoActivity) getOwner()).refresh(false);
				}
			}
		}
	}
    
	/**
	 * Shorthand for resolving a string resource through the owner's context.
	 */
	private String getString(int id) {
		return getOwner().getContext().getString(id);
	}
	
	
	/**
	 * Adds the two car actions by title only; onOptionsItemSelected recognises them by comparing
	 * titles with the same strings.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		menu.add(R.string.change_version);
		menu.add(R.string.delete_car);
		return true;
	}

	/**
	 * Returns false for any other title so the caller can handle it.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean isCatched = true;
		if (item.getTitle().equals(getString(R.string.delete_car))) {
			onDeleteCar(getOwner(), mCar);
		} else if (item.getTitle().equals(getString(R.string.change_version))) {
			onChangeModification(getOwner(), mCar);
		} else {
			isCatched = false;
		}
		return isCatched;
	}

	/**
	 * Sets up one display-only wheel for a digit character '0' to '9'. For example, '7' is parsed
	 * to 7 and selects item 7 of the 0–9 adapter; two items stay visible, in white 12-size text.
	 */
	private void initWheel(int id, char digit, View v) {
		WheelView wheel = getWheel(id, v);
		// Disabled so the user cannot spin it; the wheels only show stored values.
		wheel.setEnabled(false);
		NumericWheelAdapter numericWheelAdapter = new NumericWheelAdapter(
				getOwner().getContext(), 0, 9);
		numericWheelAdapter.setTextSize(12);
		numericWheelAdapter.setTextColor(Color.WHITE);
		wheel.setDrawingCacheEnabled(false);
		wheel.setViewAdapter(numericWheelAdapter);
		int i = Integer.parseInt("" + digit);
		wheel.setCurrentItem(i);
		wheel.setVisibleItems(2);
	}

	private WheelView getWheel(int id, View v) {
		return (WheelView) v.findViewById(id);
	}
    
	/**
	 * Builds the whole sliding page. The menu list is filled in a fixed order: launcher rows, a
	 * bold heading, one row per car, the add-car rows when the limit allows, then the options
	 * heading and option rows, each row followed by a divider. mCar is assigned in the car loop
	 * and is used by updateMainView at the end.
	 */
	private void draw() {
        LayoutInflater li = LayoutInflater.from(getOwner().getContext());
		View menu = li.inflate(R.layout.main_menu_page, null);
		View d;
		View v;
		ViewGroup lv = (ViewGroup) menu.findViewById(R.id.menuList);

        TextView tv;
        
        for (LauncherMenu lm : LauncherMenu.values()) {
            d = li.inflate(R.layout.main_divider, null);
            v = li.inflate(lm.viewRes, null);
            ((ImageView) v.findViewById(R.id.launcherImage)).setImageResource(lm.image);
            ((TextView) v.findViewById(R.id.menuItemName)).setText(lm.stringRes);
            v.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    lm.launcher.launch(getOwner().getContext());
                }
            });
            lv.addView(v);
            lv.addView(d);
        }
        
        // The list starts hidden; ClickListenerForScrolling makes it visible when the menu is
        // opened.
        lv.setVisibility(View.GONE);
        
		SyroniaDatabaseHelper dbHelper = SyroniaManager.getInstance().getHelper();
		List<Car> lc = dbHelper.getRunTimeCarDao().queryForAll();
		// Heading above the car rows; no text is set here, so it shows whatever the layout holds.
		lv.addView(li.inflate(R.layout.bold_text_view, null));
		
		final SharedPreferences p = getOwner().getSharedPreferences("Global",
				Context.MODE_PRIVATE);
		// Falls back to car id 1 when no index has been saved.
		int index = p.getInt("CAR_INDEX", 1);
        for (final Car c : lc) {
            d = li.inflate(R.layout.px_1_divider, null);
            // The matching car becomes mCar and uses the selected row layout, tagged "name" so
            // handle can find it again.
            if (c.getId() == index) {
                mCar = c;
                v = li.inflate(R.layout.car_row_selected, null);
                v.setTag("name");
            } else {
                v = li.inflate(R.layout.car_row_small, null);
            }
            ((TextView) v.findViewById(R.id.text)).setText(c.getName());
            getImage((ImageView)v.findViewById(R.id.image), c.getImageUrl(), R.drawable.img_profile_small);
            // Only the other cars react to taps. A tap clears the filter preferences, passes the
            // car's id to saveIndexToSharedPrefs and switches the owner to a brand-new
            // CarInfoState.
            if (c.getId() != index) {
                v.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        getOwner().getSharedPreferences("FILTER_PREFS",
                                Context.MODE_PRIVATE).edit().clear().commit();
                        saveIndexToSharedPrefs(c.getId());
                        getOwner().changeState(new CarInfoState(getOwner()));
                    }
                });
            }
            if (c.getId() == index) {
                SelectedCarMenu[] carMenu = SelectedCarMenu.values();
                for (final SelectedCarMenu scm : carMenu) {
                    View option = v.findViewById(scm.viewId);
                    ((ImageView)option.findViewById(R.id.launcherImage)).setImageResource(scm.image);
                    ((TextView)option.findViewById(R.id.menuItemName)).setText(scm.stringRes);
                    option.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // A fresh callback is built on each click, and its getCar reads mCar
                            // at call time.
                            scm.launcher.launch(new CallBack() {
                                
                                @Override
                                public IStateOwner getOwner() {
                                   return CarInfoState.this.getOwner(); 
                                }
                                
                                @Override
                                public Car getCar() {
                                    return mCar;
                                }
                            });
                        }
                    });
                }
            }
            lv.addView(v);
            lv.addView(d);
        }
        // The car limit comes from the first row of the runtime user DAO. The add-car entries
        // appear only while the stored car count is below it; for example, a limit of 3 with 3
        // cars hides them.
        int carLimit = dbHelper.getRunTimeUserDao().queryForAll().get(0).maxCarNum();
        if (dbHelper.getRunTimeCarDao().countOf()<carLimit) {
        for (final CarOptionsMenu cm : CarOptionsMenu.values()) {
            d = li.inflate(R.layout.main_divider, null);
            v = li.inflate(R.layout.options_item, null);
            ((ImageView) v.findViewById(R.id.launcherImage)).setImageResource(cm.image);
            ((TextView) v.findViewById(R.id.menuItemName)).setText(cm.stringRes);
            v.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    cm.launcher.launch(getOwner().getContext());
                }
            });
            lv.addView(v);
            lv.addView(d);
        }
        }
        tv = (TextView) li.inflate(R.layout.bold_text_view, null);
		tv.setText(R.string.optionsMenu);
		lv.addView(tv);
		for (final OptionsMenu om : OptionsMenu.values()) {
		    // Login is offered only to anonymous users and logout only to signed-in ones.
		    if ((om==OptionsMenu.login && !SyroniaManager.getInstance().isAnonymous()) || 
		        (om==OptionsMenu.exit && SyroniaManager.getInstance().isAnonymous())) {
		        continue;
            }
		    d = li.inflate(R.layout.main_divider, null);
            v = li.inflate(R.layout.options_item, null);
            ((ImageView)v.findViewById(R.id.launcherImage)).setImageResource(om.image);
            ((TextView)v.findViewById(R.id.menuItemName)).setText(om.stringRes);
            v.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    om.launcher.launch(getOwner().getContext());
                }
            });
            lv.addView(v);
            lv.addView(d);
        }
		
		// The profile is inflated here and filled by updateMainView before being handed to the
		// scroll view.
		mCarProfileView = li.inflate(R.layout.car_profile, null);
        updateMainView(mCarProfileView);        
		MenuHorizontalScrollView h = (MenuHorizontalScrollView) getOwner().findViewById(
                R.id.carProfile);
		View[] children = new View[] { menu, mCarProfileView };
		final View button = mCarProfileView.findViewById(R.id.menu);
		final ViewGroup cp = (ViewGroup) mCarProfileView.findViewById(R.id.carProf);
		// The menu page comes first and the profile second, and the screen opens on the profile.
		// The size callback gets the menu button and twice the left padding of the profile
		// container, so the opened menu leaves that much of the profile visible.
		h.initViews(children, PROFILE_INDEX, new SizeCallbackForMenu(button,
                cp.getPaddingLeft() * 2), getCarInfoView());
		mListener = new ClickListenerForScrolling(h, menu, cp);
		// The change-mileage control always opens UpdateMilageActivity; setClicks skips leaf views
		// with this id, so the menu toggling does not replace this listener.
		cp.findViewById(R.id.changeMileage).setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                getOwner().startNewActivity(new Intent(getOwner().getContext(), UpdateMilageActivity.class));
                
            }
        });
		button.setOnClickListener(mListener);
		// Two passes build the closed-menu state. First, every profile view except the
		// find-and-book button gets the toggle listener. Then falseClickSetter marks them not
		// clickable, since setting a listener makes a view clickable. ClickListenerForScrolling
		// later flips clickability as the menu moves.
		setClicks(cp, new ClickSetter() {

            @Override
            public void setClick(View v) {
                if (v.getId()!=R.id.fnbbutton) {
                    v.setOnClickListener(mListener);
                }
            }
        });
        setClicks(cp, falseClickSetter);
    }
    
    /**
     * Applies cs to vg and then to each descendant, depth first. A direct child with id
     * changeMileage or menu is not passed to cs in the loop, but if it is a ViewGroup the
     * recursive call still applies cs to it and its children. A ViewGroup child that is not
     * skipped receives cs twice: once in the loop and once on entering the recursion.
     */
    private static void setClicks(ViewGroup vg, ClickSetter cs) {
        cs.setClick(vg);
        View g;
        for(int i=0, count=vg.getChildCount(); i<count; i++) {
            g = vg.getChildAt(i);
            int id = g.getId();
            if (id!=R.id.changeMileage && id!=R.id.menu) {
                cs.setClick(g);
            }
            if (g instanceof ViewGroup) {
                setClicks((ViewGroup)g, cs);
            }
        }
    }

    /**
     * Calls deactivateLogin, hides the loading view and shows the car-info view.
     */
    private void setCarInfoUi() {
		deactivateLogin();
		getLoadingView().setVisibility(View.GONE);
		getCarInfoView().setVisibility(View.VISIBLE);
	}

	/**
	 * Refills the profile from the database whenever the owner resumes.
	 */
	@Override
	public void onResume() {
		updateMainView(mCarProfileView);
	}

	/**
	 * Fills v for mCar: mileage wheels and date, maintenance date and wheels, name and image,
	 * registration, details, engine, transmission and the upcoming service activities grouped by
	 * mileage interval. Both SQL exception kinds are caught and logged, leaving the related
	 * section in its empty state.
	 */
	private void updateMainView(View v) {
		SyroniaDatabaseHelper dbHelper =  SyroniaManager.getInstance().getHelper();
		List<Mileage> m = null;
		try {
			m = dbHelper.getRunTimeMileageDao().queryBuilder().where()
					.eq("car", mCar).query();
		} catch (android.database.SQLException e) {
			e.printStackTrace();
		} catch (java.sql.SQLException e) {
            e.printStackTrace();
        }
		// With no mileage rows, or a failed query, all six wheels show 0 and the date text is left
		// as it was.
		if (m == null || m.isEmpty()) {
			// initializing with blank state (no data)
			for (int i = 0; i < sMileageWheelsViews.length; i++) {
				initWheel(sMileageWheelsViews[i], '0', v);
			}
		} else {
			// top tracks the index of the largest mileage (the first one when tied) so its date
			// can be shown. values is then sorted only to take the largest value, which equals
			// values[top].
			int[] values = new int[m.size()];
			int top = 0;
			for (int idx = 0; idx < values.length; idx++) {
				values[idx] = m.get(idx).getMileage();
				if (values[idx] > values[top])
					top = idx;
			}
			Arrays.sort(values);
			mCurrentMileage = values[values.length - 1];
			((TextView) v.findViewById(R.id.mileageDate)).setText(SyroniaUtils.getInstance().getUserDateString(m
					.get(top).getDate()));
			String s = Integer.toString(mCurrentMileage);
			// Digits are copied from the right. For 12345 the last wheel gets '5' (j=1) and the
			// second wheel gets '1' (j=5); the first wheel reads charAt(-1), whose exception is
			// caught to show '0', giving 012345. A longer number shows only its lowest six digits.
			for (int idx = sMileageWheelsViews.length - 1, j = 1; idx >= 0; idx--, j++) {
				try {
				    char c = s.charAt(s.length()-j);
				    initWheel(sMileageWheelsViews[idx], c, v);
                } catch (IndexOutOfBoundsException e) {
                    initWheel(sMileageWheelsViews[idx], '0', v);
                }
			}
		}
		// The maintenance date is set whether or not any service activities exist.
		Maintenance maintenance = mCar.getMaintenance();
		((TextView)v.findViewById(R.id.maintenanceDate)).setText(SyroniaUtils.getInstance().getUserDateString(maintenance.getDate()));
		// Starts as an empty list, so any failing query leaves the maintenance block hidden.
		List<ServiceActivity> serviceActivities = new ArrayList<ServiceActivity>();
		try {
            QueryBuilder<ServiceActivity, Integer> qb = dbHelper.getRunTimeServiceActivityDao().queryBuilder();
            qb.orderBy("MILEAGE", true);
            serviceActivities = new ArrayList<ServiceActivity>(qb.where().eq("maintenance", maintenance).query());
        } catch (android.database.SQLException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.toString();
        }
		if (serviceActivities.isEmpty()) {
		    v.findViewById(R.id.maintenanceLayout).setVisibility(View.GONE);
		} else {
		    v.findViewById(R.id.maintenanceLayout).setVisibility(View.VISIBLE);
		    // Same right-to-left digit fill as the mileage wheels, over the six maintenance
		    // wheels, using the maintenance mileage value.
		    for (int idx = sMileageWheelsViews.length - 1, j = 1; idx >= 0; idx--, j++) {
	            String s = Integer.toString(maintenance.getMileageValue());
	            try {
	                char c = s.charAt(s.length()-j);
	                initWheel(sMaintenanceWheelsViews[idx], c, v);
	            } catch (IndexOutOfBoundsException e) {
	                initWheel(sMaintenanceWheelsViews[idx], '0', v);
	            }
	            
	        }             
		}
		
		
        TextView versionTv = (TextView) v.findViewById(R.id.carName);
        versionTv.setText(mCar.getName());
        ImageView carImage = (ImageView) v.findViewById(R.id.car_image);
        // The stub is set before the download request, so a bitmap from an earlier car is not left
        // showing; for "no-image" paths getImage leaves the stub in place.
        carImage.setImageResource(R.drawable.no_image);
        getImage(carImage, mCar.getImageUrl(), R.drawable.no_image);
		TextView regNumber = (TextView) v.findViewById(R.id.registration_number);
		TextView regNumberValue = (TextView) v
				.findViewById(R.id.registration_number_value);
        TextView productionDate = (TextView) v.findViewById(R.id.production_date_value);
        // Any unit other than "mi" keeps the layout's default unit text.
        if (mCar.getMileageUnit().equals("mi")) {
        	TextView mileageUnit = (TextView) v.findViewById(R.id.mileage_unit);
        	mileageUnit.setText(getOwner().getContext().getString(R.string.mi));
        }
        // Only the production year is shown, formatted with Locale.US.
        SimpleDateFormat sdt = new SimpleDateFormat("yyyy", Locale.US);
        productionDate.setText(sdt.format(mCar.getProductionDate()));
		String reg = mCar.getRegistrationNumber();
		int visibility;
		// An empty registration number hides both the label and its value.
		if (reg.equals("")) {
			visibility = View.GONE;
		} else {
			visibility = View.VISIBLE;
		}
		regNumber.setVisibility(visibility);
		regNumberValue.setVisibility(visibility);
		if (visibility == View.VISIBLE) {
			regNumberValue.setText(reg);
		}
		// The same hide-when-null-or-empty rule covers the body details, the engine description
		// and the transmission description.
		String description = mCar.getDetails();
		if (description != null && !description.equals("")) {
			visibility = View.VISIBLE;
		} else {
			visibility = View.GONE;
		}
		v.findViewById(R.id.body_info).setVisibility(visibility);
		if (visibility == View.VISIBLE) {
			((TextView) v.findViewById(R.id.body_value)).setText(description);
		}
		description = mCar.getVersion().getEngine().getDescription();
		if (description != null && !description.equals("")) {
			visibility = View.VISIBLE;
		} else {
			visibility = View.GONE;
		}
		v.findViewById(R.id.engine_description).setVisibility(visibility);
		if (visibility == View.VISIBLE) {
			((TextView) v.findViewById(R.id.engine_value))
					.setText(description);
		}
		description = mCar.getVersion().getTransmission().getDescription();
		if (description != null && !description.equals("")) {
			visibility = View.VISIBLE;
		} else {
			visibility = View.GONE;
		}
		v.findViewById(R.id.transmission_description).setVisibility(visibility);
		if (visibility == View.VISIBLE) {
        	TextView transmission = ((TextView) v.findViewById(R.id.transmission_value));
			transmission.setText(description);
		}
        // A second query with the same ordering. A null result, an empty list or a failure hides
        // both the upcoming list and the find-and-book button.
        ArrayList<ServiceActivity> mServiceActivities = null;
        try {
            QueryBuilder<ServiceActivity, Integer> qb = dbHelper.getRunTimeServiceActivityDao().queryBuilder();
            qb.orderBy("MILEAGE", true);
            mServiceActivities = new ArrayList<ServiceActivity>(qb.where().eq("maintenance", maintenance).query());
        } catch (android.database.SQLException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (mServiceActivities==null || mServiceActivities.isEmpty()) {
        	v.findViewById(R.id.upcoming).setVisibility(View.GONE);
        	v.findViewById(R.id.fnbbutton).setVisibility(View.GONE);
        } else {
        	v.findViewById(R.id.upcoming).setVisibility(View.VISIBLE);
        	v.findViewById(R.id.fnbbutton).setVisibility(View.VISIBLE);
        	if (mCar.getMileageUnit().equals("mi")) {
	        	TextView mileageUnit = (TextView) v.findViewById(R.id.maint_mileage_unit);
	        	mileageUnit.setText(getOwner().getContext().getString(R.string.mi));
	        }
	        // Activities come sorted by mileage ascending, and a header "every N km/mi [or P
	        // months]" is added whenever an activity's mileage differs from the previous one. For
	        // mileages 10000, 10000, 20000 this gives a 10000 header with two rows, then a 20000
	        // header with one row. Since previousMileage starts at 0, an activity with mileage 0
	        // gets no header, and the months part is left out when the period is 0.
	        int previousMileage = 0;
	        LayoutInflater l = LayoutInflater.from(getOwner().getContext());
	        ViewGroup container = (ViewGroup) v.findViewById(R.id.activities_list);
	        // Cleared first because the same view is refilled on resume and after a version
	        // change.
	        container.removeAllViews();
	        for (ServiceActivity sa: mServiceActivities) {
	            int mileage = sa.getMileage();
	            if (previousMileage!=mileage) {
	                StringBuilder sb = new StringBuilder(getString(R.string.every));
	                sb.append(" ").append(sa.getMileage()).append(" ").append(getString(mCar.getMileageUnit().equals("mi") ? R.string.mi : R.string.km));
	                if (sa.getPeriod()!=0) {
	                    sb.append(" ").append(getString(R.string.or)).append(" ").append(sa.getPeriod()).append(" ").append(getString(R.string.months));
	                }
                    String period = sb.toString();
                    TextView p = (TextView) l.inflate(R.layout.sa_period, null);
                    p.setText(period);
                    container.addView(p);
	            }
                View rowView = l.inflate(R.layout.service_activity_item, null);
                ((TextView) rowView.findViewById(R.id.title)).setText(sa.getTitle());
                container.addView(rowView);
                previousMileage = mileage;
            }
        }
    }
	
	/**
	 * Paths containing "no-image" are skipped, so the view keeps whatever it shows. Otherwise the
	 * view is tagged with the path so onImageDownloadIsFinished can find it, and this state is
	 * registered with the loader before the download starts.
	 */
	private void getImage(ImageView carImage, String path, int stub) {
	    if (!path.contains("no-image")) {
	        carImage.setTag(path);
	        mImageLoader = SyroniaImageLoader.getLoader(true);
	        mImageLoader.registerListener(this);
	        mImageLoader.download(path, carImage, stub);
	    }
	}
	
	@Override
	public void onPause() {
	    // Null when no image was ever requested.
	    if (mImageLoader!=null) {
	        mImageLoader.unregisterListener(this);
	    }
	}

    /**
     * Called by the loader for each finished download. The profile image is set only when the URL
     * is mCar's; every ImageView in the menu list tagged with that URL, for any car row, also gets
     * the bitmap.
     */
    @Override
    public void onImageDownloadIsFinished(String urlString, Bitmap bitmap) {
        if (mCar!=null && urlString.equals(mCar.getImageUrl())) {
            ((ImageView)getOwner().findViewById(R.id.car_image)).setImageBitmap(bitmap);
        }
        ViewGroup vg = (ViewGroup) getOwner()
                .findViewById(R.id.menuList);
        View child, iv;
        int count = vg.getChildCount();
        for (int i=0; i<count; i++) {
            child = vg.getChildAt(i);
            iv = child.findViewWithTag(urlString);
            if (iv instanceof ImageView) {
                ((ImageView)iv).setImageBitmap(bitmap);
            }
        }
    }
    
	/**
	 * Asks the server for the versions of the car's model in its production year; the answer
	 * arrives in handle as a GetVersionsResult.
	 */
	private static void onChangeModification(final IStateOwner owner, final Car car) {
		SimpleDateFormat sdt = new SimpleDateFormat("yyyy", Locale.US);
		owner.execute(new GetVersions(Integer.toString(car.getVersion()
				.getModelId()), sdt.format(car.getProductionDate())));
	}
	
	/**
	 * Sends the delete request only after the user confirms; its result arrives in handle as a
	 * DeleteCarResult.
	 */
	private static void onDeleteCar(final IStateOwner owner, final Car car) {
		SyroniaAlertDialog.showDialog((FragmentActivity)owner.getContext(),
				owner.getContext().getString(R.string.yes),
				owner.getContext().getString(R.string.no),
				owner.getContext().getString(R.string.delete_car) + '?').setListener(
				new IAlertDialogListener() {

					@Override
					public void performPositive(Bundle bundle) {
						owner.execute(new DeleteCar(car.getId()));
					}

					@Override
					public void performNegative(Bundle bundle) {
						//Nothing should happen
					}
				});
	}

    /**
     * position comes from the dialog built from mVersionsList. The name at that position is looked
     * up in mVersionsMap to get the version id, which is sent together with the car id.
     */
    @Override
    public void onListDialogClick(int position) {
        getOwner().execute(
                new ChangeVersion(mVersionsMap.get(getVersionName(position)), mCar
                        .getId()));
    }
    
    /**
     * Linear search returning the first key whose value equals value. It returns null when nothing
     * matches or the search throws; a null value throws on equals and is caught here.
     */
    private static String getKeyByValue(Map<String, String> map, String value) {
        try {
            Set<Entry<String, String>> set = map.entrySet();
            Iterator<Entry<String, String>> iterator = set.iterator();
            Entry<String, String> entry;
            while (iterator.hasNext()) {
                entry = iterator.next();
                if (value.equals(entry.getValue())) {
                    return entry.getKey();
                }
            }
        } catch (Exception e) {
           e.printStackTrace();
        }
        return null;
    }
    
    private String getVersionName(int position) {
        return mVersionsList.get(position);
    }
	
	/**
	 * Before opening the repair search, the selected filter items are set to the text "null".
	 * START_WITH_MAP (default true) picks the map screen over the list screen.
	 */
	private static void onRepair(Context c) {
		SharedPreferences sp = c.getSharedPreferences("FILTER_PREFS",
				Context.MODE_PRIVATE);
		Editor e = sp.edit();
		e.putString("CHECKED_ITEMS", "null");
		e.commit();
		Intent intent;
		if (sp.getBoolean("START_WITH_MAP", true)) {
			 intent = new Intent(c, RepairMapActivity.class);
		} else {
			 intent = new Intent(c, RepairListActivity.class);
		}
		sendIntent(c, intent);
	}

    private static void onAccessories(Context c) {
		Intent intent = new Intent(c,AccessoriesTypesActivity.class);
		sendIntent(c, intent);
	}
	
	private static void onSettings(Context c) {
		sendIntent(c, new Intent(c, SettingsActivity.class));
	}

	private static void onBookings(Context c) {
		Intent intent = new Intent(c, BookingsActivity.class);
		sendIntent(c, intent);
	}

	private static void onInsurance(Context c) {
		sendIntent(c, new Intent(c, InsuranceActivity.class));
	}

	private static void onExpenses(Context c) {
		sendIntent(c, new Intent(c, ExpensesStatisticsActivity.class));
	}

	/**
	 * Every launcher starts its activity through the given context.
	 */
	private static void sendIntent(Context c, Intent intent) {
		c.startActivity(intent);
	}

	private static void onInfo(Context c) {
		sendIntent(c, new Intent(c, About.class));
	}

	/**
	 * On confirmation all "Global" preferences are cleared, which drops CAR_INDEX and WARNING_DATE
	 * too; then the activity refreshes. The context is cast to FragmentActivity and
	 * CarInfoActivity.
	 */
	private static void onLogout(final Context c) {
		SyroniaAlertDialog.showDialog((FragmentActivity)c,
		            c.getString(R.string.yes),
		            c.getString(R.string.no),
		            c.getString(R.string.leaveAccount))
				.setListener(new IAlertDialogListener() {

					@Override
					public void performPositive(Bundle bundle) {
						c.getSharedPreferences("Global", Context.MODE_PRIVATE)
								.edit().clear().commit();
						((CarInfoActivity) c).refresh(false);
					}

					@Override
					public void performNegative(Bundle bundle) {
						//Nothing should happen
						
					}
				});
	}

	/**
	 * Same CarInfoActivity cast as onLogout, so it works only from that activity.
	 */
	private static void onRefresh(Context c) {
		((CarInfoActivity) c).refresh(false);
	}

	private static void onLogin(Context c) {
		((CarInfoActivity) c).authenticate();
	}

	/**
	 * Opens the repair search preset to the ReadServiceDb.MOTtest items. START_WITH_MAP is read
	 * before the filter preferences are cleared, since clearing removes it. Afterwards the
	 * preferences hold only CHECKED_ITEMS, in the array's Arrays.toString form.
	 */
	private static void onFindAndBook(Context c) {
		SharedPreferences sp = c.getSharedPreferences("FILTER_PREFS",
				Context.MODE_PRIVATE);
		boolean startRepair = sp.getBoolean("START_WITH_MAP", true);
		Intent intent;
		if (startRepair) {
			intent = new Intent(c, RepairMapActivity.class);
		} else {
			intent = new Intent(c, RepairListActivity.class);
		}
		sp.edit().clear()
				.putString("CHECKED_ITEMS", Arrays.toString(ReadServiceDb.MOTtest)).commit();
		sendIntent(c, intent);
	}
	
	/**
	 * Uses request code 0; onActivityResult ignores the request code and reacts only to the result
	 * code.
	 */
	private static void onAddCar(final Context c) {
	    ((Activity)c).startActivityForResult(new Intent(c, SelectionActivity.class), 0);
	}
	
	/**
	 * Only NEW_CAR_ID passes the returned intent to newCarIsAdded; any other result, including
	 * cancel, is ignored.
	 */
	@Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // NEW_CAR_ID: result code reported when a car has been added
        if (resultCode==CommonOptionsMenuBaseAcivity.NEW_CAR_ID) {
            newCarIsAdded(intent);
        }
    }
	
    /**
     * Represents special callback to set the size of the sliding drawer.
     * Helps to get the width of the button on global layout and to set it to
     * the scrolling view
     *
     */
    static class SizeCallbackForMenu implements SizeCallback {
        /**
         * Stays 0 until onGlobalLayout runs, so sizes requested before that give the menu the full
         * width.
         */
        int btnWidth;
        View btnSlide;
        int padding;
        
        public SizeCallbackForMenu(View btnSlide, int padding) {
            this.btnSlide = btnSlide;
            this.padding = padding;
        }

        /**
         * Button width plus the padding given to the constructor; for example, a 60 px button and
         * 10 px left padding (passed as 20) give 80.
         */
        @Override
        public void onGlobalLayout() {
            btnWidth = btnSlide.getMeasuredWidth() + padding;
        }

        /**
         * Fills dims with the width and height for child idx; only the menu child is narrowed by
         * btnWidth. For example, w=480 and btnWidth 80 give a 400 px menu, leaving 80 px of the
         * profile visible while the menu is open.
         */
        @Override
        public void getViewSize(int idx, int w, int h, int[] dims) {
            dims[0] = w;
            dims[1] = h;
            final int menuIdx = MENU_INDEX;
            if (idx == menuIdx) {
                dims[0] = w - btnWidth;
            }
        }
    }
}
