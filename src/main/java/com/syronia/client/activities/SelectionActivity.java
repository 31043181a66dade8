/*
 * Walks the user through choosing a make, then a model, a year and a version, with every step
 * shown by a fresh instance of this same activity. Each list arrives as a Map<String, String>
 * intent extra keyed by a Listing name, and onCreate shows the deepest one it finds. Tapping a row
 * runs that Listing's Executable, which sends the next network request. The matching handle method
 * then starts the next screen with the chosen value, its display name and the earlier extras. The
 * make list and its logo URLs come from GetMakes and are cached in the "Global" preferences as
 * strings. The last step opens PostCarActivity, and a NEW_CAR_ID result closes every selection
 * screen in turn.
 */
package com.syronia.client.activities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.syronia.client.SyroniaImageLoader;
import com.syronia.client.R;
import com.syronia.client.activities.fragments.SyroniaAlertDialog;
import com.syronia.client.activities.fragments.SyroniaListDialogFragment;
import com.syronia.client.activities.fragments.IAlertDialogListener;
import com.syronia.client.interactions.net.GetMakes;
import com.syronia.client.interactions.net.GetMakesResult;
import com.syronia.client.interactions.net.GetModels;
import com.syronia.client.interactions.net.GetModelsResult;
import com.syronia.client.interactions.net.GetVersions;
import com.syronia.client.interactions.net.GetVersionsResult;
import com.syronia.client.interactions.net.GetYearList;
import com.syronia.client.interactions.net.GetYearResult;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Besides the list screens it implements the image-download callback, used to refresh logos, and
 * the alert dialog callbacks, used to retry or give up after GetMakes fails.
 */
public class SelectionActivity extends BaseActivity implements
		SyroniaImageLoader.ImageDownloadListener, IAlertDialogListener {
	/**
	 * Value of the row last tapped, which is the map value for its key; set as a side effect of
	 * ContextProvider.getSelected and read by the handle methods when they build the next screen's
	 * intent.
	 */
	private String mSelected;
	/**
	 * Display text (the sorted map key) of the row last tapped; forwarded under the Selected name
	 * plus NAME, e.g. "MAKENAME".
	 */
	private String mName;
	/**
	 * Bundle key for mSelected; mName is saved under NAME, so a recreated activity can still
	 * forward both when a reply arrives.
	 */
	private static final String SELECTED = "SELECTED";
	/**
	 * Key to lookup a map of make's logo in preferences
	 */
	static final String LOGO = "LOGO";
	/**
	 * Key (and key suffix) for the name of a selection
	 */
	static final String NAME = "NAME";
	/**
	 * Only set for the make list, the one adapter that shows logos; onImageDownloadIsFinished
	 * refreshes it as logos load.
	 */
	private SyroniaListDialogFragment.ImageAdapter mAdapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.selection_list);

		if (savedInstanceState != null) {
			mSelected = savedInstanceState.getString(SELECTED);
			mName = savedInstanceState.getString(NAME);
		}

		// While isInteractionInProcess() is true, no list is built and no second GetMakes is sent;
		// a handle method such as handle(GetMakesResult) fills the list later.
		if (isInteractionInProcess()) {
			return;
		}

		ListView lv = (ListView) findViewById(R.id.selectionList);

		// An adapter means the list is already built; running fillListView again would add a
		// second footer.
		if (lv.getAdapter() != null) {
			return;
		}

		Intent in = getIntent();
		Map<String, String> m;
		// Scanning from VERSIONS back to MAKES picks the deepest listing, because each next screen
		// inherits the earlier maps. A year screen's intent holds both "MODELS" and "YEARS", and
		// "YEARS" is found first.
		for (int i = Listing.values().length - 1; i >= 0; i--) {
			m = (Map<String, String>) in
					.getSerializableExtra(Listing.values()[i].name());
			if (m != null) {
				fillListView(lv, m, Listing.values()[i]);
				return;
			}
		}

		// getAdapter looks up logo URLs in the LOGO map for the make list, so cached makes are
		// used only when the logo map is cached as well.
		if (mapFromSavedString(LOGO, this) != null) {
			m = mapFromSavedString("Makes", this);
			if (m != null) {
				fillListView(lv, m, Listing.MAKES);
				return;
			}
		}

		// Nothing in the intent and no cache: fetch the makes, which are shown by
		// handle(GetMakesResult).
		execute(new GetMakes());
	}

	/**
	 * Fill the list with the sorted keys of the map, show the current
	 * selection path and set up the item click handling
	 */
	private void fillListView(final ListView lv, Map<String, String> m,
			final Listing listing) {

		((TextView) findViewById(R.id.title)).setText(listing.stringRes);
		// The breadcrumb is built from the NAME extras in Listing order, so it reads make, model,
		// year.
		final Intent i = getIntent();
		StringBuilder sb = new StringBuilder();
		String s;
		for (Listing l : Listing.values()) {
			s = i.getStringExtra(l.selected.name() + NAME);
			if (s != null) {
				sb.append(s).append(" > ");
			}
		}
		TextView carTextView = ((TextView) findViewById(R.id.carName));
		// Each name adds " > " (3 chars), so a length above 3 means at least one name was found.
		if (sb.length() > 3) {
			// delete(len-3, len-1) removes the " >" but keeps the final space, e.g. "Audi > A4 > "
			// (12 chars) becomes "Audi > A4 ".
			sb.delete(sb.length() - 3, sb.length() - 1);
			carTextView.setText(sb.toString());
		} else {
			carTextView.setVisibility(View.GONE);
		}

		// Rows are the sorted keys; the click handler sorts the same keys again, so a row position
		// maps back to the same key.
		final List<String> list = new ArrayList<String>(m.keySet());
		Collections.sort(list);

		// add 'cant find' view only if everything is ok
		View footerView = View.inflate(this, R.layout.cant_find_car, null);
		footerView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(getApplicationContext(),
						AddCarVersionActivity.class));
			}
		});
		// The footer is added before setAdapter, which older Android versions require.
		lv.addFooterView(footerView);

		lv.setAdapter(getAdapter(listing.layoutRes, list));

		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					final int location, long id) {
				// Java evaluates call arguments left to right, so getSelected() (which sets mName)
				// runs before getName() in the VERSIONS executable.
				listing.executable.execute(new ContextProvider() {
					@Override
					public BaseActivity getActivity() {
						return SelectionActivity.this;
					}

					@Override
					public String getSelected() {
						Map<String, String> m;
						// The map is read again at click time from the intent; the make screen has
						// no such extra and falls back to the cached "Makes" string.
						m = (Map<String, String>) getIntent()
								.getSerializableExtra(listing.name());
						if (m == null) {
							m = mapFromSavedString("Makes",
									SelectionActivity.this);
						}
						List<String> l = new ArrayList<String>(m.keySet());
						Collections.sort(l);
						// Example: keys ["A4", "A6"] and location 1 give mName "A6" and mSelected
						// m.get("A6").
						mName = l.get(location);
						mSelected = m.get(mName);
						return mSelected;
					}

					@Override
					public String getName() {
						return mName;
					}
				});
			}
		});
	}

	/**
	 * Get adapter for provided layout
	 */
	private ListAdapter getAdapter(int resource, List<String> items) {
		ListAdapter adapter;
		// The logo map is keyed by the same make names that appear as list rows.
		Map<String, String> m = mapFromSavedString(LOGO, this);
		String logoUrl;
		// MAKES is the only listing with its own row layout, so the layout id picks the logo
		// adapter.
		if (resource == Listing.MAKES.layoutRes) {
			String[] urls = new String[items.size()];
			int i = 0;
			// urls is kept parallel to items, so the URL at index i is the logo for row i.
			for (String make : items) {
				urls[i++] = m.get(make);
			}
			mAdapter = new SyroniaListDialogFragment.ImageAdapter(items,
					urls, this, this, resource);
			adapter = mAdapter;
		} else {
			ImageView iv = ((ImageView) findViewById(R.id.makeImage));
			// The MAKENAME extra holds the chosen make's display name, which is the key into the
			// logo map.
			logoUrl = m
					.get(getIntent().getStringExtra(
							Listing.MAKES.selected.name() + NAME));
			// The tag lets onImageDownloadIsFinished check that a finished download is this
			// header's logo.
			iv.setTag(logoUrl);
			SyroniaImageLoader.getLoader(false).download(logoUrl, iv,
					R.drawable.empty48x3, 48);
			SyroniaImageLoader.getLoader(false).registerListener(this);

			adapter = new ArrayAdapter<String>(this, resource, items);
		}
		return adapter;
	}

	/**
	 * Make a <code>Map</code> from String saved with
	 * {@link #mapToString(Map)}
	 */
	static Map<String, String> mapFromSavedString(String s, Context c) {
		Map<String, String> makes = null;
		String savedMakes = c.getSharedPreferences("Global",
				Context.MODE_PRIVATE).getString(s, "");
		if (savedMakes != "") {
			makes = new HashMap<String, String>();
			// Reverses mapToString: "A;B;;1;2;" splits into "A;B" and "1;2;", then into keys [A,
			// B] and values [1, 2] (split drops the trailing empty part); pairs are matched by
			// index.
			String[] devide = savedMakes.split(";;");
			String[] keys = devide[0].split(";");
			String[] values = devide[1].split(";");
			for (int i = 0; i < keys.length; i++) {
				makes.put(keys[i], values[i]);
			}
		}
		return makes;
	}

	/**
	 * SyroniaImageLoader.ImageDownloadListener callback
	 */
	@Override
	public void onImageDownloadIsFinished(String urlString, Bitmap b) {
		// New logos may belong to rows of the make list, so the adapter is refreshed on every
		// finished download.
		if (mAdapter != null) {
			mAdapter.update();
		}
		ImageView iv = (ImageView) findViewById(R.id.makeImage);
		// Only the download whose URL matches the header tag replaces the header image; make-row
		// logos leave it unchanged.
		if (urlString != null && iv.getTag() != null
				&& iv.getTag().equals(urlString)) {
			iv.setImageBitmap(b);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Paired with unregisterListener in onPause, so the listener is registered only between
		// resume and pause.
		SyroniaImageLoader.getLoader(false).registerListener(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		SyroniaImageLoader.getLoader(false).unregisterListener(this);
	}

	/**
	 * {@link GetMakesResult} handler
	 */
	@Override
	public void handle(GetMakesResult result) {
		if (result.isAuthorizationRequired()) {
			authenticate();
		} else if (result.getErrorMessage() == null
				&& result.getMap() != null) {
			// The makes and logo URLs are cached so that later make screens are built in onCreate
			// without a request.
			SharedPreferences.Editor editor = getSharedPreferences(
					"Global", Context.MODE_PRIVATE)
					.edit();
			String ms = mapToString(result.getMap());
			String l = mapToString(result.imageUrls);
			editor.putString("Makes", ms);
			editor.putString(LOGO, l);
			editor.commit();
			fillListView((ListView) findViewById(R.id.selectionList),
					result.getMap(), Listing.MAKES);
		} else {
			String e = getString(R.string.network_error);
			if (result.getErrorMessage() != null) {
				e = result.getErrorMessage();
			}
			// The positive button calls performPositive, which sends GetMakes again; the negative
			// button calls performNegative, which finishes.
			SyroniaAlertDialog.showDialog(this,
					getString(R.string.oneMore), getString(R.string.no), e);
		}
	}

	@Override
	public void handle(GetModelsResult result) {
		if (result.isAuthorizationRequired()) {
			authenticate();
		} else if (result.getErrorMessage() == null
				&& result.getMap() != null) {
			// Models follow the make step, so only MAKE, MAKENAME and the MODELS map are passed;
			// request code 0 lets onActivityResult pass NEW_CAR_ID back.
			Intent i = new Intent(getApplicationContext(),
					SelectionActivity.class);
			i.putExtra(Listing.MAKES.selected.name(), mSelected);
			i.putExtra(Listing.MAKES.selected.name() + NAME, mName);
			startActivityForResult(
					i.putExtra(Listing.MODELS.name(),
							(Serializable) result.getMap()), 0);
		} else if (result.getErrorMessage() != null) {
			toastError(result.getErrorMessage());
		}
	}

	@Override
	public void handle(GetVersionsResult result) {
		if (result.isAuthorizationRequired()) {
			authenticate();
		} else if (result.getErrorMessage() == null
				&& result.getMap() != null) {
			Intent i = new Intent(getApplicationContext(),
					SelectionActivity.class);
			// YEAR and YEARNAME are put first; the copied extras cannot overwrite them, since the
			// year screen's intent does not carry those keys.
			i.putExtra(Listing.YEARS.selected.name(), mSelected);
			i.putExtra(Listing.YEARS.selected.name() + NAME, mName);
			// The copied extras carry MAKE, MODEL, their names and the MODELS and YEARS maps,
			// which getVersions, getMileage and the breadcrumb read.
			i.putExtras(getIntent().getExtras());
			startActivityForResult(i.putExtra(Listing.VERSIONS.name(),
					(Serializable) result.getMap()), 0);
		} else {
			toastError(result.getErrorMessage());
		}
	}

	@Override
	public void handle(GetYearResult result) {
		if (result.isAuthorizationRequired()) {
			authenticate();
		} else if (result.getErrorMessage() == null && result.getList() != null) {
			Intent i = new Intent(getApplicationContext(),
					SelectionActivity.class);
			// Years come as a plain list, so each one maps to itself (e.g. "2010" to "2010") to
			// fit the Map-based list screens.
			Map<String, String> m = new HashMap<String, String>();
			for (String s : result.getList()) {
				m.put(s, s);
			}
			i.putExtra(Listing.MODELS.selected.name(), mSelected);
			i.putExtra(Listing.MODELS.selected.name() + NAME, mName);
			i.putExtras(getIntent().getExtras());
			startActivityForResult(i.putExtra(Listing.YEARS.name(),
					(Serializable) m), 0);
		} else {
			toastError(result.getErrorMessage());
		}
	}

	private void toastError(String e) {
		// A null or empty message falls back to the generic network error text.
		if (e == null || e.equals("")) {
			Toast.makeText(this, getResources().getString(R.string.network_error),
					Toast.LENGTH_SHORT).show();
		} else {
			Toast.makeText(this, e, Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public void performNegative(Bundle b) {
		// Negative answer to the failed-makes dialog leaves the selection flow.
		finish();
	}

	@Override
	public void performPositive(Bundle b) {
		execute(new GetMakes());
	}

	/**
	 * Create the {@link GetModels} request based on the selected <code>Make</code>
	 * @param make the selected make
	 */
	private static void getModels(BaseActivity ba, String make) {
		ba.execute(new GetModels(make));
	}

	/**
	 * Create the {@link GetYearList} request based on the selected <code>Model</code>
	 * @param model the selected model
	 */
	private static void getYears(BaseActivity ba, String model) {
		ba.execute(new GetYearList(model));
	}

	/**
	 * Create the {@link GetVersions} request based on the selected
	 * <code>Model</code> and year
	 * @param year the selected year
	 */
	private static void getVersions(BaseActivity ba, String year) {
		// The model value comes from the MODEL extra, which handle(GetYearResult) put on the
		// intent and handle(GetVersionsResult) carries forward.
		ba.execute(new GetVersions(ba.getIntent().getStringExtra(
				Listing.MODELS.selected.name()), year));
	}

	/**
	 * Start {@link PostCarActivity} with the selected <code>Version</code>
	 * @param version the selected version
	 * @param versionName the name of the version
	 */
	private static void getMileage(BaseActivity ba, String version, String versionName) {
		// PostCarActivity receives every selection extra gathered so far plus VERSION and
		// VERSIONNAME.
		ba.startActivityForResult(
				new Intent(ba.getApplicationContext(), PostCarActivity.class)
						.putExtras(ba.getIntent().getExtras()).putExtra(
								Listing.VERSIONS.selected.name(), version)
						.putExtra(Listing.VERSIONS.selected.name() + NAME, versionName),
				0);
	}

	/**
	 * The names of these values are used as intent extra keys, and with the NAME suffix as keys
	 * for display names.
	 */
	enum Selected {
		MAKE, MODEL, YEAR, VERSION
	}

	/**
	 * The order matters: onCreate scans it backwards and fillListView builds the path in it.
	 */
	enum Listing {
		/**
		 * Each step combines its row layout, its title, what a tap does and the Selected key under
		 * which its choice is forwarded.
		 */
		MAKES(R.layout.white_pic_text_row, R.string.choose_brand,
				new Executable() {
					@Override
					public void execute(ContextProvider cp) {
						getModels(cp.getActivity(), cp.getSelected());
					}
				}, Selected.MAKE),
		MODELS(R.layout.white_text_row, R.string.choose_model, new Executable() {
			@Override
			public void execute(ContextProvider cp) {
				getYears(cp.getActivity(), cp.getSelected());
			}
		}, Selected.MODEL),
		YEARS(R.layout.white_text_row, R.string.choose_year, new Executable() {
			@Override
			public void execute(ContextProvider cp) {
				getVersions(cp.getActivity(), cp.getSelected());
			}
		}, Selected.YEAR),
		VERSIONS(R.layout.white_text_row, R.string.choose_modification, new Executable() {
			@Override
			public void execute(ContextProvider cp) {
				getMileage(cp.getActivity(), cp.getSelected(), cp.getName());
			}
		}, Selected.VERSION);

		public final int layoutRes, stringRes;
		public final Selected selected;
		public final Executable executable;

		/**
		 * The title resource is stored in the stringRes field.
		 */
		private Listing(int layoutRes, int titleRes, Executable e,
				Selected selected) {
			this.layoutRes = layoutRes;
			this.stringRes = titleRes;
			this.executable = e;
			this.selected = selected;
		}
	}

	/**
	 * getSelected sets mName and mSelected as it runs, so getName returns the right value only
	 * after getSelected.
	 */
	private interface ContextProvider {
		public BaseActivity getActivity();

		public String getSelected();

		public String getName();
		
	}

	/**
	 * Per-Listing tap action, given the activity and the tapped row through a ContextProvider.
	 */
	private interface Executable {
		public void execute(ContextProvider cp);
	}

	@Override
	protected void onSaveInstanceState(Bundle save) {
		super.onSaveInstanceState(save);
		// Lets a recreated screen still forward the last choice when the pending reply arrives.
		save.putString(SELECTED, this.mSelected);
		save.putString(NAME, this.mName);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// A NEW_CAR_ID result is passed back down the stack, so every selection screen finishes in turn.
		if (resultCode == NEW_CAR_ID) {
			// The intent is passed on unchanged with the same result code.
			setResult(NEW_CAR_ID, intent);
			finish();
		}
	}

	/**
	 * Save a <code>Map</code> as <code>String</code>: the keys and the values,
	 * each followed by ";", with the two parts separated by ";;"
	 * @return String representation of a Map<String, String>
	 */
	static String mapToString(Map<String, String> map) {
		StringBuilder keys = new StringBuilder();
		StringBuilder values = new StringBuilder();
		Set<Map.Entry<String, String>> set = map.entrySet();
		for (Map.Entry<String, String> entry : set) {
			keys.append(entry.getKey()).append(";");
			values.append(entry.getValue()).append(";");
		}
		// The extra ";" follows the trailing ";" of the key list, giving the ";;" separator that
		// mapFromSavedString splits on.
		return keys.toString() + ";" + values.toString();

	}
}
