/*
 * Drives the accessories screens end to end under Robolectric against the server that ServerTest
 * provides. Each test follows the path from the side menu through categories, model lists, search,
 * details, versions, offers, photos and ordering. Private helpers open each screen by tapping as a
 * user would and return the next activity, so tests chain them. rows reads list texts through the
 * adapter and is polled with waitFor until asynchronous loads finish. Expected strings are the
 * data the server returns for the car Golf 1.6 MT.
 */
package com.syronia.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.syronia.client.activities.AccSearchActivity;
import com.syronia.client.activities.AccessoriesTypesActivity;
import com.syronia.client.activities.AccessoryActivity;
import com.syronia.client.activities.AccessoryDetailsActivity;
import com.syronia.client.activities.AccessoryModelsActivity;
import com.syronia.client.activities.AccessoryOrderActivity;
import com.syronia.client.activities.CarInfoActivity;
import com.syronia.client.activities.GalleryActivity;
import com.syronia.client.activities.ImageViewActivity;
import com.syronia.client.activities.fragments.SyroniaDialogFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Jobs 44-50: accessories, from the side menu's Accessories row. */
@RunWith(RobolectricTestRunner.class)
public class AccessoryJobsTest extends ServerTest {

	/** Logs in, taps the side menu's Accessories row and waits for the categories. */
	private static AccessoriesTypesActivity openCategories() {
		// Each call logs in afresh and opens a new categories screen.
		CarInfoActivity a = loginToDashboard();
		menuRow(a, R.string.accessories).performClick();
		AccessoriesTypesActivity t = next(a, AccessoriesTypesActivity.class);
		waitFor(() -> t.findViewById(android.R.id.list) != null);
		return t;
	}

	/** The texts of one view of each row of the activity's list (headers and footers have none). */
	private static List<String> rows(Activity a, int id) {
		ListView lv = a.findViewById(android.R.id.list);
		ListAdapter ad = lv.getAdapter();
		List<String> out = new ArrayList<>();
		// A missing adapter yields an empty list instead of failing, so waitFor can poll before
		// the data arrives.
		for (int i = 0; ad != null && i < ad.getCount(); i++) {
			// Each row is built fresh with no recycled view; rows without the view, such as
			// headers, are skipped.
			TextView t = ad.getView(i, null, lv).findViewById(id);
			if (t != null)
				out.add(t.getText().toString());
		}
		return out;
	}

	/** Taps the row at the adapter position (headers included) of the activity's list. */
	private static void tapRow(Activity a, int position) {
		AbsListView lv = a.findViewById(android.R.id.list);
		// Passes the adapter's view and item id so the list's item click listener fires as it
		// would for a real tap.
		lv.performItemClick(lv.getAdapter().getView(position, null, lv), position, lv.getItemIdAtPosition(position));
	}

	/** From the categories, the models of the category at the position, once loaded. */
	private static AccessoryModelsActivity openModels(int category, int count) {
		// Each call logs in again and opens a new categories screen before tapping.
		return openModels(openCategories(), category, count);
	}

	/** From the given categories screen, the models of the category at the position, once loaded. */
	private static AccessoryModelsActivity openModels(AccessoriesTypesActivity t, int category, int count) {
		// count is the number of model rows expected, so the wait ends only once all of them have
		// loaded.
		tapRow(t, category);
		AccessoryModelsActivity m = next(t, AccessoryModelsActivity.class);
		waitFor(() -> rows(m, R.id.accTitle).size() == count);
		return m;
	}

	/** Taps the model at the (header-free) position and opens its details. */
	private static AccessoryDetailsActivity openDetails(AccessoryModelsActivity m, int model) {
		// The list has one header row ahead of the models, hence the shift by one.
		tapRow(m, model + 1);
		// Waits until the tap has actually started an activity before next reads it.
		waitFor(() -> shadowOf(m).peekNextStartedActivity() != null);
		return next(m, AccessoryDetailsActivity.class);
	}

	private static boolean loaded(ImageView iv) {
		return iv.getDrawable() instanceof BitmapDrawable;
	}

	private static String dialogText(Activity a) {
		Fragment f = ((AccessoryOrderActivity) a).getSupportFragmentManager().findFragmentByTag(SyroniaDialogFragment.TAG);
		// Null until the result dialog is shown, which lets tests poll for it.
		return f == null ? null : ((TextView) f.getView().findViewById(R.id.text)).getText().toString();
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	@Test
	public void job44CategoriesThatFitTheCarWithCounts() {
		AccessoriesTypesActivity t = openCategories();
		// The header is the accessories label, then "for" and the car name.
		assertEquals(t.getString(R.string.accessories) + " for Golf 1.6 MT", text(t, R.id.title));
		assertEquals(Arrays.asList("Tyres", "Rims", "Roof racks"), rows(t, R.id.title));
		// Each count is that category's number of models, in brackets.
		assertEquals(Arrays.asList("(2)", "(1)", "(1)"), rows(t, R.id.count));
	}

	@Test
	public void job45ModelsPagedAsTheListScrollsSortedByTitleAndMinPrice() {
		AccessoriesTypesActivity t = openCategories();
		// Row 0 is Tyres.
		tapRow(t, 0);
		Intent i = shadowOf(t).getNextStartedActivity();
		assertEquals("Tyres  for Golf 1.6 MT", i.getStringExtra(AccessoryModelsActivity.TITLE));
		@SuppressWarnings("unchecked")
		Map<String, String> request = (Map<String, String>) i.getSerializableExtra(AccessoryModelsActivity.REQUEST_BUNDLE);
		// Tapping a category asks for thirty models per page by default.
		assertEquals("30", request.get("limit"));
		// Two tyre models fit the car: with pages of one the second comes as the list scrolls on.
		HashMap<String, String> small = new HashMap<>(request);
		small.put("limit", "1");
		i.putExtra(AccessoryModelsActivity.REQUEST_BUNDLE, small);
		// The category's intent, carrying the smaller limit, builds the models screen directly.
		AccessoryModelsActivity m = Robolectric.buildActivity(AccessoryModelsActivity.class, i).setup().get();
		// Two rows can only appear after a second page of one model has been fetched.
		waitFor(() -> rows(m, R.id.accTitle).size() == 2);
		assertEquals(Arrays.asList("Michelin Energy Saver", "Nokian Hakkapeliitta 8"), rows(m, R.id.accTitle));
		// Prices show two decimals after "from" and a line break.
		assertEquals(Arrays.asList("from\n5200.00", "from\n4900.00"), rows(m, R.id.minPrice));
		assertEquals(Arrays.asList(" 205/55 R16 91V", "2 versions"), rows(m, R.id.accDescription));

		// Each sort control reorders the loaded rows; a second tap of the price sort turns 5200
		// before 4900 into 4900 before 5200.
		m.findViewById(R.id.titlesSort).performClick();
		waitFor(() -> rows(m, R.id.accTitle).equals(Arrays.asList("Nokian Hakkapeliitta 8", "Michelin Energy Saver")));
		m.findViewById(R.id.sumSort).performClick();
		waitFor(() -> rows(m, R.id.accTitle).equals(Arrays.asList("Michelin Energy Saver", "Nokian Hakkapeliitta 8")));
		m.findViewById(R.id.sumSort).performClick();
		waitFor(() -> rows(m, R.id.minPrice).equals(Arrays.asList("from\n4900.00", "from\n5200.00")));
	}

	@Test
	public void job46SearchFromCategoriesAndFromModelList() {
		AccessoryModelsActivity found = searchFromCategories("hakka");
		waitFor(() -> rows(found, R.id.accTitle).size() == 1);
		// The phrase hakka matches only the Nokian model.
		assertEquals(Arrays.asList("Nokian Hakkapeliitta 8"), rows(found, R.id.accTitle));
		assertEquals("Accessories search: Tyres \"hakka\" for Golf 1.6 MT", text(found, R.id.title));
		assertEquals(View.GONE, found.findViewById(R.id.searchButton).getVisibility());

		AccessoryModelsActivity m = openModels(0, 2);
		m.findViewById(R.id.searchButton).performClick();
		// The search button's own intent builds the form, so submitting returns a result instead
		// of opening another list.
		Intent request = shadowOf(m).getNextStartedActivity();
		AccSearchActivity s2 = Robolectric.buildActivity(AccSearchActivity.class, request).setup().get();
		type(s2, R.id.textEt, "energy");
		s2.findViewById(R.id.buttonSubmit).performClick();
		assertTrue(s2.isFinishing());
		// Delivers the form's result to the list as if the form had returned, and the list reloads
		// with the new request.
		shadowOf(m).receiveResult(request, Activity.RESULT_OK, shadowOf(s2).getResultIntent());
		waitFor(() -> rows(m, R.id.accTitle).equals(Arrays.asList("Michelin Energy Saver")));
		assertEquals("Accessories search: Tyres \"energy\" for Golf 1.6 MT", text(m, R.id.title));
	}

	@Test
	public void job47DetailsWithVersionsAndOffers() {
		// Model 1 is Nokian Hakkapeliitta 8 in the default order seen in job45.
		AccessoryDetailsActivity d = openDetails(openModels(0, 2), 1);
		assertEquals("Nokian Hakkapeliitta 8 205/55 R16 94T", text(d, R.id.accessoryName));
		assertEquals("from 4900.00", text(d, R.id.accessoryPriceText));
		assertEquals("to 7400.00", text(d, R.id.accessoryPrice));
		assertEquals(View.VISIBLE, d.findViewById(R.id.pikesImage).getVisibility());
		assertEquals(5f, ((RatingBar) d.findViewById(R.id.rating)).getRating(), 0f);
		// Versions and offers show their counts, and each control opens an AccessoryActivity list.
		assertEquals("versions (2)", text(d, R.id.versionsText));
		assertEquals("Offers (3)", text(d, R.id.offersText));

		d.findViewById(R.id.versions).performClick();
		AccessoryActivity versions = next(d, AccessoryActivity.class);
		// Versions list their sizes, each with its own price.
		assertEquals(Arrays.asList(" 195/65 R15 95T", " 205/55 R16 94T"), rows(versions, R.id.accModelTitle));
		assertEquals(Arrays.asList("4900.00", "7250.00"), rows(versions, R.id.medPrice));

		d.findViewById(R.id.offers).performClick();
		AccessoryActivity offers = next(d, AccessoryActivity.class);
		assertEquals("Offers Nokian Hakkapeliitta 8 205/55 R16 94T", text(offers, R.id.title));
		assertEquals(Arrays.asList("Auto Shop", "Tyre Trade", "Wheels SPb"), rows(offers, R.id.accShopName));
		// Offers are listed from the lowest price up.
		assertEquals(Arrays.asList("Buy for 4900.00", "Buy for 7250.00", "Buy for 7400.00"), rows(offers, R.id.minPrice));
	}

	@Test
	public void offerRowReusedForAnOfferWithoutPhotoShowsNoPhoto() {
		AccessoryDetailsActivity d = openDetails(openModels(0, 2), 1);
		d.findViewById(R.id.offers).performClick();
		AccessoryActivity offers = next(d, AccessoryActivity.class);
		// Tyre Trade's row shows the tyre's photo; reused for Auto Shop's offer of a version
		// without photos, it shows none.
		ListView lv = offers.findViewById(android.R.id.list);
		// Position 1 is Tyre Trade; its freshly built row is then passed back as the recycled
		// view.
		View row = lv.getAdapter().getView(1, null, lv);
		// Waits until the recycled row has loaded Tyre Trade's photo before it is rebound.
		waitFor(() -> loaded(lv.getAdapter().getView(1, row, lv).findViewById(R.id.accImage)));
		// Binding position 0 into the same row must replace the loaded photo with the empty
		// placeholder.
		ImageView image = lv.getAdapter().getView(0, row, lv).findViewById(R.id.accImage);
		assertEquals(R.drawable.empty, shadowOf(image.getDrawable()).getCreatedFromResId());
	}

	@Test
	public void itemsWithoutMakeSeasonOrRimTypeAreListedAndOpen() {
		AccessoriesTypesActivity t = openCategories();
		// The roof rack's model and item come without a make.
		AccessoryModelsActivity racks = openModels(t, 2, 1);
		assertEquals(Arrays.asList("118 cm"), rows(racks, R.id.accDescription));
		assertEquals("Thule Evo WingBar 118 cm", text(openDetails(racks, 0), R.id.accessoryName));
		// The rim comes without a rim type.
		assertEquals(Arrays.asList("6.5x16/5x112 D57.1 ET50"), rows(openModels(t, 1, 1), R.id.accDescription));
		// One of the winter tyre's versions comes without season and applicability codes.
		AccessoryDetailsActivity d = openDetails(openModels(t, 0, 2), 1);
		d.findViewById(R.id.versions).performClick();
		AccessoryActivity versions = next(d, AccessoryActivity.class);
		// Position 0 of the versions list is the 195/65 R15 version.
		tapRow(versions, 0);
		AccessoryDetailsActivity v = next(versions, AccessoryDetailsActivity.class);
		assertEquals("Nokian Hakkapeliitta 8 195/65 R15 95T", text(v, R.id.accessoryName));
		// The season image falls back to the empty placeholder.
		assertEquals(R.drawable.empty, shadowOf(((ImageView) v.findViewById(R.id.seasonImage)).getDrawable()).getCreatedFromResId());
	}

	@Test
	public void job48PhotosInGalleryAndViewerFetchedFromServer() {
		AccessoryDetailsActivity d = openDetails(openModels(0, 2), 1);
		waitFor(() -> loaded(d.findViewById(R.id.accImage)));
		// The gallery count matches the three grid cells checked below.
		assertEquals("Photos (3)", text(d, R.id.galleryText));
		// Tapping the gallery opens the photo grid.
		d.findViewById(R.id.gallery).performClick();
		GalleryActivity g = next(d, GalleryActivity.class);
		GridView grid = g.findViewById(R.id.grid);
		assertEquals(3, grid.getAdapter().getCount());
		// The grid's adapter returns the ImageView itself as each cell.
		waitFor(() -> loaded((ImageView) grid.getAdapter().getView(0, null, grid))
				&& loaded((ImageView) grid.getAdapter().getView(2, null, grid)));

		// Opening the second photo shows a one-based counter of 2/3.
		grid.performItemClick(grid.getAdapter().getView(1, null, grid), 1, 0);
		ImageViewActivity v = next(g, ImageViewActivity.class);
		assertEquals("2/3", text(v, R.id.imageCounter));
		assertEquals("Photo Nokian Hakkapeliitta 8 205/55 R16 94T", text(v, R.id.title));
		// the gallery's cached thumbnail may show first, until the full-size photo arrives
		waitFor(() -> {
			// Viewer pages are tagged with the photo's server path.
			ImageView page = v.findViewById(R.id.imagePager).findViewWithTag("/media/acc/a503-2.png");
			return page != null && loaded(page) && ((BitmapDrawable) page.getDrawable()).getBitmap().getWidth() == 160;
		});
		ImageView page = v.findViewById(R.id.imagePager).findViewWithTag("/media/acc/a503-2.png");
		assertEquals(160, ((BitmapDrawable) page.getDrawable()).getBitmap().getWidth());
	}

	@Test
	public void job49SingleOfferOpensShopPageInBrowser() {
		// Category 1 has a single rim model, and it has a single offer.
		AccessoryDetailsActivity d = openDetails(openModels(1, 1), 0);
		assertEquals("Alcasta M10 6.5x16 5x112 ET50", text(d, R.id.accessoryName));
		d.findViewById(R.id.seeOnSite).performClick();
		Intent browser = shadowOf(d).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		// The offer's shop page is opened in a browser through ACTION_VIEW.
		assertEquals("http://shop.example/offer/9007", browser.getDataString());
	}

	/** From the single offer's details, the order form with the total and the phone as it stands. */
	private AccessoryOrderActivity openOrder() {
		AccessoryDetailsActivity d = openDetails(openModels(1, 1), 0);
		// The shop line ends with the shop name and its city in brackets.
		assertTrue(text(d, R.id.accShopDescription).endsWith(" Auto Shop (Moscow)"));
		d.findViewById(R.id.buyLayout).performClick();
		return next(d, AccessoryOrderActivity.class);
	}

	@Test
	public void job50OrderFromShopWithVerifiedPhone() {
		AccessoryOrderActivity o = openOrder();
		// The order form repeats the item name and the price of one unit.
		assertEquals("Alcasta M10 6.5x16 5x112 ET50", text(o, R.id.accName));
		assertEquals("4800.00 rub.", text(o, R.id.accPrice));
		o.findViewById(R.id.phoneValue).performClick();
		// The phone field opens the verification dialog, found by its VERI_DIALOG tag.
		View dialog = o.getSupportFragmentManager().findFragmentByTag("VERI_DIALOG").getView();
		String phone = "+7 (916) 555-0101";
		((TextView) dialog.findViewById(R.id.phone_value)).setText(phone);
		dialog.findViewById(R.id.getCode).performClick();
		// The test server records the code it sent to the phone, and the test types that code in.
		waitFor(() -> server.phoneCode(phone) != null);
		((TextView) dialog.findViewById(R.id.code_value)).setText(server.phoneCode(phone));
		dialog.findViewById(R.id.verifyCode).performClick();
		// After verification the order form shows the verified number.
		waitFor(() -> text(o, R.id.phoneValue).equals(phone));

		type(o, R.id.quantityEt, "2");
		// The total is quantity times unit price: 2 × 4800.00 = 9600.00.
		assertEquals("9600.00 rub.", text(o, R.id.accTotalPrice));
		type(o, R.id.user_name_value, "Ivan Petrov");
		type(o, R.id.commentEt, "Call after six");
		o.findViewById(R.id.buttonSubmit).performClick();
		waitFor(() -> dialogText(o) != null);
		assertEquals(o.getString(R.string.bookingSuccess), dialogText(o));
		// Exactly one order reached the server, with the offer id, quantity, name, verified phone
		// and comment as entered.
		assertEquals(1, server.orders().size());
		Map<String, String> order = server.orders().get(0);
		assertEquals("9007", order.get("offer"));
		assertEquals("2", order.get("quantity"));
		assertEquals("Ivan Petrov", order.get("client_name"));
		assertEquals(phone, order.get("client_phone_number"));
		assertEquals("Call after six", order.get("comment"));
		// Dismissing the success dialog closes the order form.
		o.getSupportFragmentManager().findFragmentByTag(SyroniaDialogFragment.TAG).getView().findViewById(R.id.ok).performClick();
		assertTrue(o.isFinishing());
	}

	@Test
	public void orderWithoutNameIsRefusedWithServersError() {
		AccessoryOrderActivity o = openOrder();
		type(o, R.id.quantityEt, "1");
		type(o, R.id.user_name_value, "");
		// An empty name keeps the submit button disabled.
		assertFalse(o.findViewById(R.id.buttonSubmit).isEnabled());
		// A blank name passes the form's own check; the server refuses it.
		type(o, R.id.user_name_value, "  ");
		assertTrue(o.findViewById(R.id.buttonSubmit).isEnabled());
		o.findViewById(R.id.buttonSubmit).performClick();
		waitFor(() -> dialogText(o) != null);
		// The server's error is shown under the field's label, on its own line.
		assertTrue(dialogText(o), dialogText(o).contains(o.getString(R.string.user_name) + "\nThis field is required."));
		// A refused order leaves the server's order list empty.
		assertTrue(server.orders().isEmpty());
	}

	@Test
	public void searchThatFindsNothingSaysSo() {
		AccessoryModelsActivity m = searchFromCategories("no such tyre");
		// An empty result is reported with the noItems toast and no rows.
		waitFor(() -> ShadowToast.getLatestToast() != null);
		assertEquals(m.getString(R.string.noItems), ShadowToast.getTextOfLatestToast());
		assertTrue(rows(m, R.id.accTitle).isEmpty());
	}

	private AccessoryModelsActivity searchFromCategories(String phrase) {
		AccessoriesTypesActivity t = openCategories();
		// The categories screen's search button opens the form without the marker extra, so
		// submitting starts a new list.
		t.findViewById(R.id.searchButton).performClick();
		AccSearchActivity s = next(t, AccSearchActivity.class);
		type(s, R.id.textEt, phrase);
		s.findViewById(R.id.buttonSubmit).performClick();
		return next(s, AccessoryModelsActivity.class);
	}
}
