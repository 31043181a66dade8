/*
 * Shows the detail screen for an accessory, or for several versions of it, passed as a Parcelable
 * array; the first version supplies the title, images, texts and rating. onCreateView adds up the
 * offers of every version, tracks the lowest and highest price, and builds a flat list of offer
 * references. It then shows either a price range with a direct buy and site link for a single
 * offer, or an offers button. The thumbnail is loaded through SyroniaImageLoader with this
 * fragment as listener: it is unregistered in onPause, registered again and requested again in
 * onResume, and set when the matching url finishes downloading.
 */
package com.syronia.client.activities.fragments.accessories;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.syronia.client.SyroniaImageLoader;
import com.syronia.client.R;
import com.syronia.client.activities.AccessoryActivity;
import com.syronia.client.activities.AccessoryOrderActivity;
import com.syronia.client.activities.GalleryActivity;
import com.syronia.client.activities.ImageViewActivity;
import com.syronia.client.activities.fragments.SyroniaDialogFragment;
import com.syronia.client.activities.state.SelectCityState;
import com.syronia.client.db.objects.Accessory;

import java.util.ArrayList;
import java.util.List;

public class AccessoryFragment extends Fragment implements SyroniaImageLoader.ImageDownloadListener {
	public static final String ACCESSORY = "ACCESSORY";
	/**
	 * The versions from the arguments; index 0 is the one displayed.
	 */
	private Accessory[] mAccessories;
	/**
	 * The total number of offers across all versions, not just the first.
	 */
	private int mOffersCount;
	/**
	 * Holds the description first, then the specification; the specification click listener reads
	 * it at click time and so sees the final value.
	 */
	private String mTmpDesc;
	private ImageView accImage;
	/**
	 * Stays null when no version has offers.
	 */
	private Accessory.OfferInfo[] mOffersInfo;
	/**
	 * Set only when a thumbnail is requested, so onPause and onResume act only in that case.
	 */
	SyroniaImageLoader mImageLoader;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Without a container the fragment shows no view.
		if (container == null) return null;
		final View v = inflater.inflate(R.layout.accessory, container, false);
		// The array must be non-empty, because index 0 is read throughout.
		final Parcelable[] pp = getArguments().getParcelableArray(ACCESSORY);
		mAccessories = new Accessory[pp.length];
		int i = 0;
		for (Parcelable p : pp)
			mAccessories[i++] = (Accessory) p;
		final TextView accessoryTv = (TextView) v.findViewById(R.id.accessoryName);
		accessoryTv.setText(mAccessories[0].title);
		final TextView priceTextTv = (TextView) v.findViewById(R.id.accessoryPriceText);
		final TextView priceTv = (TextView) v.findViewById(R.id.accessoryPrice);
		final TextView currencyTv = (TextView) v.findViewById(R.id.accCurrencyText);
		mOffersCount = 0;
		// The minimum starts at Double.MAX_VALUE and the maximum at 0, so the first offer sets
		// both; prices 10 and 25 show "from 10.00" and "to 25.00".
		double minPrice = Double.MAX_VALUE, maxPrice = 0;
		final List<Accessory.OfferInfo> loi = new ArrayList<Accessory.OfferInfo>();
		for (final Accessory a : mAccessories) {
			if (a.offers != null) {
				mOffersCount += a.offers.length;
				int index = 0;
				for (final Accessory.Offer o : a.offers) {
					minPrice = Math.min(minPrice, o.price);
					maxPrice = Math.max(maxPrice, o.price);
					// The index counts offers within each accessory, so A with two offers and B
					// with one give (A,0), (A,1) and (B,0).
					loi.add(new Accessory.OfferInfo(a, index++));
				}
			}
		}
		if (loi.size() > 0) {
			mOffersInfo = new Accessory.OfferInfo[loi.size()];
			mOffersInfo = loi.toArray(mOffersInfo);
		}
		if (mOffersCount > 0) {
			final StringBuilder priceBuilder = new StringBuilder();
			// The "from" label and the "to" prefix appear only when the prices differ; equal
			// prices show just the single value.
			if (minPrice != maxPrice) {
				priceTextTv.setVisibility(View.VISIBLE);
				priceTextTv.setText(new StringBuilder(getString(R.string.from)).append(' ').append(
						String.format("%1$.2f", minPrice)).toString());
				priceBuilder.append(getString(R.string.to)).append(' ');
			}
			priceTv.setVisibility(View.VISIBLE);
			priceTv.setText(priceBuilder.append(String.format("%1$.2f", maxPrice)).toString());
			currencyTv.setVisibility(View.VISIBLE);
			// Only a single version with a single offer gets the buy button and the site link; any
			// other count shows the offers button.
			if (mAccessories.length == 1 && mOffersCount == 1) {
				final String url = mAccessories[0].offers[0].url;
				// The literal string "null" counts as no url, the same as in the text checks
				// below.
				if (url != null && !url.equals("") && !url.equals("null")) {
					final View see = v.findViewById(R.id.seeOnSite);
					see.setVisibility(View.VISIBLE);
					see.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							final Intent i = new Intent(Intent.ACTION_VIEW);
							i.setData(Uri.parse(mAccessories[0].offers[0].url));
							startActivity(i);
						}
					});
				}
				final View buy = v.findViewById(R.id.buyLayout);
				buy.setVisibility(View.VISIBLE);
				((TextView) v.findViewById(R.id.accShopDescription)).append(" " + mAccessories[0].offers[0].shop.name
						+ " (" + SelectCityState.getCityName(getActivity(), mAccessories[0].offers[0].shop.cityId) + ")");
				buy.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						final Intent i = new Intent(getActivity().getApplicationContext(),
								AccessoryOrderActivity.class);
						// The order screen receives a reference to offer 0 of the only version
						// under "DATA".
						i.putExtra("DATA", new Accessory.OfferInfo(mAccessories[0], 0));
						startActivity(i);
					}
				});
			} else {
				final TextView offersTv = (TextView) v.findViewById(R.id.offersText);
				// The total count is appended to the label, for example " (3)".
				offersTv.append(String.format(" (%d)", mOffersCount));
				final View offersV = v.findViewById(R.id.offers);
				offersV.setVisibility(View.VISIBLE);
				offersV.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						startAccessoryActivity(null, mOffersInfo);
					}
				});
			}
		} else {
			// With no offers, the price field shows the not-available text and the currency is
			// hidden.
			v.findViewById(R.id.offers).setVisibility(View.GONE);
			priceTv.setVisibility(View.VISIBLE);
			priceTv.setText(R.string.notAvailable);
			currencyTv.setVisibility(View.GONE);
		}
		if (mAccessories[0].imageUrls != null && mAccessories[0].imageUrls.length > 0) {
			accImage = (ImageView) v.findViewById(R.id.accImage);
			getImage(accImage, mAccessories[0].imageUrls[0].thumbnail, R.drawable.accessories_normal);
			final TextView galleryTv = (TextView) v.findViewById(R.id.galleryText);
			galleryTv.append(" (" + mAccessories[0].imageUrls.length + ")");
			v.findViewById(R.id.gallery).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					// With exactly one image, the single-image viewer gets the original urls
					// starting at item 0; with more images, the gallery gets the whole accessory.
					if (mAccessories[0].imageUrls != null && mAccessories[0].imageUrls.length == 1) {
						final Intent i = new Intent(getActivity().getApplicationContext(), ImageViewActivity.class);
						final String[] urls = new String[mAccessories[0].imageUrls.length];
						int index = 0;
						for (final Accessory.ImageUrl iu : mAccessories[0].imageUrls)
							urls[index++] = iu.original;
						i.putExtra(ACCESSORY, urls);
						i.putExtra(ImageViewActivity.TITLE, mAccessories[0].title);
						i.putExtra(ImageViewActivity.ITEM, 0);
						startActivity(i);
					} else {
						final Intent i = new Intent(getActivity().getApplicationContext(), GalleryActivity.class);
						i.putExtra(ACCESSORY, mAccessories[0]);
						startActivity(i);
					}
				}
			});
		} else v.findViewById(R.id.gallery).setVisibility(View.GONE);
		mTmpDesc = mAccessories[0].description;
		if (mTmpDesc == null || mTmpDesc.equals("") || mTmpDesc.equals("null")) {
			v.findViewById(R.id.description).setVisibility(View.GONE);
		} else {
			v.findViewById(R.id.description).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					displayDialog(mAccessories[0].description, new StringBuilder(mAccessories[0].title).append(": ")
							.append(getString(R.string.desc)).toString());
				}
			});
		}
		mTmpDesc = mAccessories[0].characteristics;
		// The generated detailed description is used only for a single version that is a tyre or a
		// rim and has no characteristics; its newlines become line breaks.
		if ((mTmpDesc == null || mTmpDesc.equals("") || mTmpDesc.equals("null")) && mAccessories.length == 1
				&& (mAccessories[0].tyre != null || mAccessories[0].rim != null)) {
			mTmpDesc = mAccessories[0].getDetailedDescription();
			mTmpDesc = getHtmlEndString(mTmpDesc);
		}
		if (mTmpDesc == null || mTmpDesc.equals("") || mTmpDesc.equals("null")) {
			v.findViewById(R.id.specification).setVisibility(View.GONE);
		} else {
			v.findViewById(R.id.specification).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Converting again changes nothing when the text has no newline left, and it
					// converts characteristics text for the first time.
					displayDialog(getHtmlEndString(mTmpDesc), new StringBuilder(mAccessories[0].title).append(": ")
							.append(getString(R.string.specification)).toString());
				}
			});
		}
		// A rating of exactly 0 counts as no rating, and the bar is hidden.
		if (mAccessories[0].rating == 0d) v.findViewById(R.id.rating).setVisibility(View.GONE);
		else ((RatingBar) v.findViewById(R.id.rating)).setRating((float) mAccessories[0].rating);
		if (mAccessories[0].tyre != null) {
			final ImageView iv = (ImageView) v.findViewById(R.id.seasonImage);
			iv.setVisibility(View.VISIBLE);
			// The tyre's season value is used directly as a drawable resource id.
			iv.setImageResource(mAccessories[0].tyre.season);
			if (mAccessories[0].tyre.studded) v.findViewById(R.id.pikesImage).setVisibility(View.VISIBLE);
		}
		if (mAccessories.length > 1) {
			final View vs = v.findViewById(R.id.versions);
			vs.setVisibility(View.VISIBLE);
			vs.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					startAccessoryActivity(mAccessories, null);
				}
			});
			final TextView ver = (TextView) v.findViewById(R.id.versionsText);
			ver.append(String.format(" (%d)", mAccessories.length));
		} else if (!mAccessories[0].getRowDescription().equals("")) {
			final TextView tv = (TextView) v.findViewById(R.id.accShortDescription);
			tv.setVisibility(View.VISIBLE);
			tv.setText(mAccessories[0].getRowDescription());
		}
		return v;
	}

	private void getImage(ImageView image, String url, int defaultImage) {
		// The loader is kept so the lifecycle hooks know a thumbnail was requested; the listener
		// is registered before the download so the callback reaches this fragment.
		mImageLoader = SyroniaImageLoader.getLoader(false);
		mImageLoader.registerListener(this);
		mImageLoader.download(url, image, defaultImage);
	}

	@Override
	public void onPause() {
		super.onPause();
		if (mImageLoader != null) {
			// While paused, this fragment stops receiving download callbacks.
			mImageLoader.unregisterListener(this);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		if (mImageLoader != null) {
			mImageLoader.registerListener(this);
			// mImageLoader is set only when the first version has images, so index 0 exists here.
			mImageLoader.download(mAccessories[0].imageUrls[0].thumbnail, accImage, R.drawable.accessories_normal);
		}
	}

	@Override
	public void onImageDownloadIsFinished(String urlString, Bitmap bm) {
		// The loader can report other urls, and only the first version's thumbnail updates this
		// view.
		if (accImage != null && urlString.equals(mAccessories[0].imageUrls[0].thumbnail)) {
			accImage.setImageBitmap(bm);
		}
	}

	private void displayDialog(String text, String title) {
		// The dialog is a web view, so the "<br>" tags from getHtmlEndString render as line
		// breaks.
		SyroniaDialogFragment.showDialog(text, title, getActivity(), "OK", SyroniaDialogFragment.Type.WEB_VIEW);
	}

	private String getHtmlEndString(String text) {
		// null passes through, and "a\nb" becomes "a<br>b".
		if (text == null) return null;
		return text.replace("\n", "<br>");
	}

	/**
	 * Versions go under "DATA" and offers under "OFFERS"; if both were passed, the offers title
	 * would replace the versions title.
	 */
	private void startAccessoryActivity(Accessory[] accessories, Accessory.OfferInfo[] offerInfos) {
		final Intent i = new Intent(getActivity(), AccessoryActivity.class);
		if (accessories != null) {
			i.putExtra("DATA", accessories);
			i.putExtra("TITLE", mAccessories[0].title);
		}
		if (offerInfos != null) {
			i.putExtra("OFFERS", offerInfos);
			i.putExtra("TITLE", new StringBuilder(getString(R.string.offers)).append(' ').append(mAccessories[0].title)
					.toString());
		}
		getActivity().startActivity(i);
	}
}
