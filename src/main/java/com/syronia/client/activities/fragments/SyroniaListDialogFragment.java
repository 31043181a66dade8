/*
 * Shows a titled list dialog whose rows come from one of three sources: a list of strings, an
 * Android string-array resource, or a list of strings paired with image URLs. The showDialog
 * overloads pass everything to showList, which stores it in the arguments through newInstance and
 * replaces any dialog under TAG. onCreate copies the arguments into fields, and onCreateDialog
 * picks an adapter from them: the image rows if URLs are present, then plain string rows, then the
 * resource id. A row click is reported by position to an OnItemClickListener and, when the
 * activity implements OnItemKeyClickListener, also with the row text. While resumed, the dialog
 * listens to SyroniaImageLoader and refreshes the image adapter when one of its URLs finishes
 * downloading.
 */
package com.syronia.client.activities.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.syronia.client.SyroniaImageLoader;
import com.syronia.client.R;

import java.util.ArrayList;
import java.util.List;

/**
 * This dialog shows a list of elements
 */
public class SyroniaListDialogFragment extends DialogFragment implements
		SyroniaImageLoader.ImageDownloadListener {

	/**
	 * Listener interface for the list dialog being cancelled
	 */
	public interface OnListDialogCancelListener {

		/**
		 * Handles if list dialog is cancelled
		 */
		public void onListDialogCancelled();
	}

	/**
	 * Receives only the clicked row position; it can be set explicitly or picked up from the
	 * activity in onCreate.
	 */
	public interface OnItemClickListener {
		public void onListDialogClick(int whichElement);
	}

	/**
	 * Receives the position, the row text as pKey and the dialog title as message.
	 */
	public interface OnItemKeyClickListener {
		public void onListKeyDialogClick(int whichElement, String pKey,
				String message);
	}

	public final static String TAG = "LIST_DIALOG";

	private static final String MESSAGE = "MESSAGE";
	private static final String ITEMS_RESOURCE = "ITEMS_RESOURCE";
	private static final String ITEMS = "ITEMS";
	private static final String URLS = "URLS";

	private String mMessage;
	private List<String> mItems;
	/**
	 * Holds -1 when the rows come from a list, which is the value that stops onCreateDialog from
	 * calling setItems.
	 */
	private int mItemsResource;
	/**
	 * When non-null, entry i is the image URL for row i, so it needs at least as many entries as
	 * mItems.
	 */
	private String[] mImageUrls;
	private ImageAdapter mAdapter;
	private OnItemClickListener mOnItemClickListener;

	/**
	 * Creates new instance
	 * 
	 * @param message
	 *            Dialog title message
	 * @param items
	 *            Items to display in the list
	 * @param res
	 *            Res resource to get items from
	 * @param urls
	 *            Image urls for the items
	 * @return SyroniaListDialogFragment instance
	 */
	private static SyroniaListDialogFragment newInstance(String message,
			List<String> items, int res, String[] urls) {
		SyroniaListDialogFragment f = new SyroniaListDialogFragment();

		Bundle args = new Bundle();
		args.putString(MESSAGE, message);
		args.putInt(ITEMS_RESOURCE, res);
		// items is copied into an ArrayList, so any List type (or null) can be passed.
		args.putStringArrayList(ITEMS, items == null ? null : new ArrayList<String>(items));
		args.putStringArray(URLS, urls);

		f.setArguments(args);

		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mMessage = getArguments().getString(MESSAGE);
		mItemsResource = getArguments().getInt(ITEMS_RESOURCE);
		mItems = getArguments().getStringArrayList(ITEMS);
		mImageUrls = getArguments().getStringArray(URLS);
		setStyle(DialogFragment.STYLE_NORMAL, R.style.Theme_Alert);
		// A listener set through setOnItemClickListener before onCreate runs takes precedence; the
		// activity is used only when none was set.
		if (getActivity() instanceof OnItemClickListener
				&& mOnItemClickListener == null)
			mOnItemClickListener = (OnItemClickListener) getActivity();
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		AlertDialog.Builder ab = new AlertDialog.Builder(getActivity());
		if (mMessage != null) {
			ab.setTitle(mMessage);
		}
		DialogInterface.OnClickListener ocl = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Both callbacks can fire for one click: first the position listener, then the
				// activity's key listener.
				if (mOnItemClickListener != null)
					mOnItemClickListener.onListDialogClick(which);
				// which is the row position; the key is the row's text, taken from mItems or, when
				// the rows come from a resource, from that string array.
				if (getActivity() instanceof OnItemKeyClickListener) {
					((OnItemKeyClickListener) getActivity()).onListKeyDialogClick(
							which, mItems != null ? mItems.get(which)
									: getResources().getStringArray(mItemsResource)[which], mMessage);
				}
				dismiss();
			}
		};

		// The image adapter is chosen whenever URLs are given, even if items is null, in which
		// case its getCount returns 0 and the list is empty.
		if (mImageUrls != null) {
			mAdapter = new ImageAdapter(mItems, mImageUrls, getActivity(),
					this, R.layout.simple_picture_text_row);
			ab.setAdapter(mAdapter, ocl);
		} else if (mItems != null) {
			ArrayAdapter<String> aa = new ArrayAdapter<String>(getActivity(),
					R.layout.car_item, mItems);
			ab.setAdapter(aa, ocl);
		} else if (mItemsResource != -1)
			ab.setItems(mItemsResource, ocl);

		return ab.create();
	}

	public static SyroniaListDialogFragment showDialog(
			FragmentActivity fa, String message, List<String> items) {

		// For example, showDialog(fa, "Pick", list) reaches showList with resId -1 and urls null,
		// so onCreateDialog builds an ArrayAdapter over the list.
		return showList(fa, message, items, -1, null);
	}

	public static SyroniaListDialogFragment showDialog(
			FragmentActivity fa, String message, List<String> items,
			String[] urls) {

		return showList(fa, message, items, -1, urls);
	}

	public static SyroniaListDialogFragment showDialog(
			FragmentActivity fa, String message, int resId) {
		// Items and urls are null here, so onCreateDialog falls through to setItems(resId), and a
		// click's key is read from that string array.
		return showList(fa, message, null, resId, null);
	}

	private static SyroniaListDialogFragment showList(FragmentActivity fa,
			String message, List<String> items, int resId, String[] urls) {
		FragmentTransaction ft = fa.getSupportFragmentManager()
				.beginTransaction();
		// Removing any previous list dialog in the same transaction keeps at most one under TAG.
		Fragment prev = fa.getSupportFragmentManager().findFragmentByTag(TAG);
		if (prev != null) {
			ft.remove(prev);
		}

		SyroniaListDialogFragment newFragment = newInstance(message, items, resId, urls);
		ft.add(newFragment, TAG);
		ft.commitAllowingStateLoss();
		// Runs the transaction immediately, so the returned fragment is already added when the
		// caller gets it, for example to call setOnItemClickListener.
		fa.getSupportFragmentManager().executePendingTransactions();
		return newFragment;
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		if (getActivity() instanceof OnListDialogCancelListener)
			((OnListDialogCancelListener) getActivity())
					.onListDialogCancelled();
	}

	public void setOnItemClickListener(OnItemClickListener l) {
		mOnItemClickListener = l;
	}
	
	/**
	 * Compares the finished URL with each of this dialog's URLs and refreshes the adapter once per
	 * match; with urls {"a","b","a"} and "a" finished, update runs twice. mAdapter is non-null
	 * only when image rows were built.
	 */
	@Override
	public void onImageDownloadIsFinished(String urlString, Bitmap b) {
		if (mAdapter != null) {
			for (String s : mImageUrls) {
				if (s.equals(urlString)) {
					mAdapter.update();
				}
			}
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Registration is tied to the resumed state and undone in onPause, and only dialogs with
		// image URLs register.
		if (mImageUrls != null)
			SyroniaImageLoader.getLoader(false).registerListener(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		if (mImageUrls != null)
			SyroniaImageLoader.getLoader(false).unregisterListener(this);

	}
	
	/**
	 * Adapter for rows made of a text label and an image loaded by SyroniaImageLoader; the row
	 * count comes from the items list alone.
	 */
	public static class ImageAdapter extends BaseAdapter {

		private final List<String> mItems;
		private final String[] mUrls;
		private Context mContext;
		private SyroniaImageLoader.ImageDownloadListener mImageListener;
		private final int rowResource;

		public ImageAdapter(List<String> items, String[] urls, Context c,
				SyroniaImageLoader.ImageDownloadListener idl, int res) {
			mItems = items;
			mUrls = urls;
			mContext = c;
			mImageListener = idl;
			rowResource = res;
		}

		@Override
		public int getCount() {
			return mItems == null ? 0 : mItems.size();
		}

		@Override
		public Object getItem(int position) {
			return mItems == null ? null : mItems.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Every row has id 0; the dialog's click handler works by position and doesn't use
			// ids.
			return 0;
		}

		@Override
		public View getView(int position, View reuse, ViewGroup root) {
			View v = reuse;
			// Inflates a new row only when the list has no view to recycle; a reused row gets its
			// text and image set again.
			if (v == null)
				v = LayoutInflater.from(mContext).inflate(rowResource, null);
			((TextView) v.findViewById(R.id.TextView01)).setText(mItems
					.get(position));
			ImageView iv = (ImageView) v.findViewById(R.id.imageListItem);
			// Starts loading the URL at the same position as the label into the row's ImageView,
			// with a placeholder drawable passed for use meanwhile.
			SyroniaImageLoader.getLoader(false).download(mUrls[position],
					iv, R.drawable.empty48x3, 48);
			// Registers the listener again each time a row is bound, so download results can reach
			// onImageDownloadIsFinished.
			SyroniaImageLoader.getLoader(false).registerListener(
					mImageListener);

			return v;
		}

		public void update() {
			// Makes the list bind its visible rows again, which calls getView and so download for
			// their URLs once more.
			this.notifyDataSetChanged();
		}
	}

}
