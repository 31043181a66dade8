/*
 * Exercises the service-centre screens against the local server: the map of centres, the sortable
 * and searchable list, display filters, a city change, centre details and logo, reviews,
 * suggesting a new centre, and the web booking widget. Screens are chained through the application
 * shadow's started intents with started and follow. Markers are tapped by projecting a latitude
 * and longitude to pixels. List rows are read by building adapter views. KnownAddressGeocoder
 * replaces the platform geocoder only in the test that names it in @Config, and suggestions reads
 * what the server stored by reflection.
 */
package com.syronia.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.syronia.client.activities.AddReviewActivity;
import com.syronia.client.activities.AddServiceActivity;
import com.syronia.client.activities.BookingWidgetActivity;
import com.syronia.client.activities.CarInfoActivity;
import com.syronia.client.activities.FindPlaceActivity;
import com.syronia.client.activities.ImageViewActivity;
import com.syronia.client.activities.RepairListActivity;
import com.syronia.client.activities.RepairMapActivity;
import com.syronia.client.activities.RepairOptionsActivity;
import com.syronia.client.activities.RepairPreferencesActivity;
import com.syronia.client.activities.ReviewsActivity;
import com.syronia.client.activities.ServiceInfoActivity;
import com.syronia.client.activities.ServiceMapActivity;
import com.syronia.client.activities.SettingsActivity;
import com.syronia.client.activities.fragments.SyroniaDialogFragment;
import com.syronia.client.db.objects.Service;
import com.syronia.server.SyroniaServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/** Jobs 27-36: service centres, from the dashboard's side menu Repair row and find & book button. */
@RunWith(RobolectricTestRunner.class)
public class ServiceJobsTest extends ServerTest {
	// Seeded centres of city 1 (the Golf's make is Volkswagen, so the Toyota centre 12 is left out).
	private static final double[] VW = { 55.7050, 37.5800 }, TYRES = { 55.6700, 37.5500 }, NORTH = { 55.8000, 37.6500 },
			TOYOTA = { 55.6600, 37.6200 };

	@Test
	public void job27MapOfTheCitysCentresForTheCar() {
		RepairMapActivity m = openMap(loginToDashboard());
		MapView map = m.findViewById(R.id.mapview);
		assertEquals(3, SyroniaManager.getInstance().getHelper().getRunTimeCategoryDao().countOf());
		assertEquals(3, map.getOverlays().size()); // common, make-specific and service-specific centres
		// markers sums the items of all overlays, so this means three centres across the three
		// overlays.
		assertEquals(3, markers(map));
		// The pixel at the map's middle, converted back to a point, gives the starting centre. The
		// 2000 microdegree tolerance absorbs pixel rounding.
		GeoPoint centre = map.getProjection().fromPixels(map.getWidth() / 2, map.getHeight() / 2);
		assertEquals(55755800, centre.getLatitudeE6(), 2000);
		assertEquals(37617300, centre.getLongitudeE6(), 2000);

		// Each tap fills the popup inside the map view with that centre's name, address, rating
		// and register button.
		assertEquals("VW Leninsky", tapMarker(map, VW));
		assertEquals("Leninsky prospekt 45", text(map, R.id.address));
		assertEquals(4.5f, ((RatingBar) map.findViewById(R.id.serviceRating)).getRating(), 0.01);
		assertEquals(View.VISIBLE, map.findViewById(R.id.register).getVisibility());
		assertEquals("Tyres 24", tapMarker(map, TYRES));
		assertEquals("Autoservice North", tapMarker(map, NORTH));
		// The register button is visible for the first centre and hidden after the third is
		// tapped, so the popup sets it for each centre rather than keeping its last state.
		assertEquals(View.GONE, map.findViewById(R.id.register).getVisibility());
	}

	@Test
	public void job28ListSearchedAndSortedByRatingNameAndDistance() {
		CarInfoActivity a = loginToDashboard();
		// The last known fix is placed at the TYRES centre before the list opens, so distances are
		// known when rows are first drawn.
		Location here = new Location(LocationManager.NETWORK_PROVIDER);
		here.setLatitude(TYRES[0]);
		here.setLongitude(TYRES[1]);
		here.setAccuracy(50);
		here.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) a.getSystemService(Context.LOCATION_SERVICE))
				.setLastKnownLocation(LocationManager.NETWORK_PROVIDER, here);
		RepairListActivity l = openList(openMap(a));
		assertEquals(Arrays.asList("VW Leninsky", "Autoservice North", "Tyres 24"), titles(l));
		l.findViewById(R.id.alphaSort).performClick();
		// The first alphaSort tap orders names descending and the second ascending, so the button
		// toggles direction.
		assertEquals(Arrays.asList("VW Leninsky", "Tyres 24", "Autoservice North"), titles(l));
		l.findViewById(R.id.alphaSort).performClick();
		assertEquals(Arrays.asList("Autoservice North", "Tyres 24", "VW Leninsky"), titles(l));
		// The distance sort is visible because a fix exists.
		assertEquals(View.VISIBLE, l.findViewById(R.id.locationSort).getVisibility());
		l.findViewById(R.id.locationSort).performClick();
		// Distance sort is descending from the fix. The farthest centre, at 55.80, 37.65, comes
		// first, and TYRES, at the fix itself, comes last.
		assertEquals(Arrays.asList("Autoservice North", "VW Leninsky", "Tyres 24"), titles(l));
		// Row 2 is TYRES at distance 0.0, with its unit label shown.
		assertEquals("0.0", text(row(l, 2), R.id.distance));
		assertEquals(View.VISIBLE, row(l, 2).findViewById(R.id.distanceMeasure).getVisibility());

		type(l, R.id.editSearch, "tyres");
		// The search is case-insensitive: "tyres" matches the title "Tyres 24".
		assertEquals(Arrays.asList("Tyres 24"), titles(l));
		type(l, R.id.editSearch, "");
		// An empty search restores all three rows.
		assertEquals(3, titles(l).size());
	}

	@Test
	public void job28DistanceShownWhenTheFixArrivesAfterTheList() {
		RepairListActivity l = openList(openMap(loginToDashboard()));
		// No fix is set here, so the distance sort starts hidden.
		assertEquals(View.GONE, l.findViewById(R.id.locationSort).getVisibility());
		Location here = new Location(LocationManager.NETWORK_PROVIDER);
		here.setLatitude(TYRES[0]);
		here.setLongitude(TYRES[1]);
		here.setAccuracy(50);
		here.setTime(System.currentTimeMillis());
		// simulateLocation delivers the fix to registered listeners after the list is already
		// shown.
		shadowOf((LocationManager) l.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
		waitFor(() -> l.findViewById(R.id.locationSort).getVisibility() == View.VISIBLE);
		// the rows on screen were drawn without a fix and are reused for the redraw
		ListView lv = l.findViewById(R.id.servicesList);
		// getChildAt takes the laid-out row, not a newly built one. The child index equals the
		// adapter position only while the list is scrolled to its top.
		View tyres = lv.getChildAt(titles(l).indexOf("Tyres 24"));
		assertEquals(View.VISIBLE, tyres.findViewById(R.id.distance).getVisibility());
		assertEquals("0.0", text(tyres, R.id.distance));
	}

	@Test
	public void job29FindAndBookShowsCentresForTheUpcomingWorks() {
		CarInfoActivity a = loginToDashboard();
		View fnb = a.findViewById(R.id.fnbbutton);
		assertEquals(View.VISIBLE, fnb.getVisibility());
		fnb.performClick();
		MapView map = follow(RepairMapActivity.class).findViewById(R.id.mapview);
		// Overlays fill in asynchronously, so the test waits before counting.
		waitFor(() -> !map.getOverlays().isEmpty());
		assertEquals(2, markers(map)); // Tyres 24 does no MOT work
		assertEquals("VW Leninsky", tapMarker(map, VW));
		assertEquals("Autoservice North", tapMarker(map, NORTH));
	}

	@Test
	public void job30DisplayFilterChangesMapAndList() {
		RepairMapActivity m = openMap(loginToDashboard());
		MapView map = m.findViewById(R.id.mapview);
		m.findViewById(R.id.filter).performClick();
		Intent prefsIntent = started(RepairPreferencesActivity.class);
		// The controller is kept so the filter screen can be paused, resumed and destroyed later.
		ActivityController<RepairPreferencesActivity> pc = Robolectric.buildActivity(RepairPreferencesActivity.class, prefsIntent).setup();
		RepairPreferencesActivity p = pc.get();
		// Keeps only the last whitespace-separated token of the info text, the selected/total
		// count.
		assertEquals("(6/6)", text(p, R.id.info).replaceAll(".*\\s", ""));
		p.findViewById(R.id.allCars).performClick();
		p.findViewById(R.id.commonCheck).performClick();
		p.findViewById(R.id.info).performClick();

		RepairOptionsActivity o = follow(RepairOptionsActivity.class);
		// groupRow searches only laid-out rows. Unchecking "Other" leaves 5 of the 6 selected.
		View other = groupRow(o.findViewById(R.id.exp), "Other");
		other.findViewById(R.id.checkbox).performClick();
		o.findViewById(R.id.button).performClick();
		// The options screen finishes itself on confirm.
		assertTrue(o.isFinishing());
		pc.pause().resume();
		// After a pause and resume, the filter screen's count reads (5/6).
		assertTrue(text(p, R.id.info).endsWith("(5/6)"));
		p.onBackPressed();
		pc.pause().stop().destroy();
		// The result is handed to the map by hand as cancelled with no data, as a back press
		// leaves it.
		shadowOf(m).receiveResult(prefsIntent, Activity.RESULT_CANCELED, null);
		waitFor(() -> !map.getOverlays().isEmpty());

		// all makes, no common centres, no car wash: VW, Toyota and Tyres 24, not Autoservice North
		assertEquals(3, markers(map));
		assertEquals("Toyota Centre Moscow", tapMarker(map, TOYOTA));
		assertEquals("VW Leninsky", tapMarker(map, VW));
		assertEquals("Tyres 24", tapMarker(map, TYRES));
		// The list opened from the filtered map shows the same three centres.
		assertEquals(Arrays.asList("Toyota Centre Moscow", "VW Leninsky", "Tyres 24"), titles(openList(m)));
	}

	@Test
	public void job27MapShowsOnlyTheNewCitysCentresAfterTheCityIsChanged() {
		CarInfoActivity a = loginToDashboard();
		menuRow(a, R.string.repair).performClick();
		// The controller is kept so the map can be stopped and restarted around the settings
		// change.
		ActivityController<RepairMapActivity> mc = Robolectric.buildActivity(RepairMapActivity.class, started(RepairMapActivity.class)).setup();
		MapView map = mc.get().findViewById(R.id.mapview);
		waitFor(() -> markers(map) == 3);
		RoboMenu menu = new RoboMenu(mc.get());
		mc.get().onCreateOptionsMenu(menu);
		mc.get().onPrepareOptionsMenu(menu);
		// The options menu is built and the settings item selected by hand, as the toolbar would
		// do.
		mc.get().onOptionsItemSelected(menu.findItem(R.id.settings));
		mc.pause().stop();
		SettingsActivity s = follow(SettingsActivity.class);
		((View) s.findViewById(R.id.city).getParent()).performClick();
		waitFor(() -> listDialog(s) != null);
		pickFromListDialog(s, "Saint Petersburg");
		// Waits for the new label and for the new city's guide to load, so the restarted map has
		// its data.
		waitFor(() -> "Saint Petersburg".equals(text(s, R.id.city)) && SyroniaManager.getInstance().isGuideLoaded());

		mc.restart().resume();
		// The restart must replace the first city's three markers. The list button's visibility
		// marks the end of loading.
		waitFor(() -> markers(map) != 3 && mc.get().findViewById(R.id.list).getVisibility() == View.VISIBLE);
		assertEquals(2, map.getOverlays().size()); // Saint Petersburg's common and service-specific centres
		assertEquals(2, markers(map));
		assertEquals("Neva Wash", tapMarker(map, new double[] { 59.9200, 30.3600 }));
	}

	@Test
	public void job31CentreDetailsWithLogoAndPhotos() {
		RepairMapActivity m = openMap(loginToDashboard());
		MapView map = m.findViewById(R.id.mapview);
		tapMarker(map, VW);
		map.findViewById(R.id.info).performClick();
		ActivityController<ServiceInfoActivity> c = Robolectric.buildActivity(ServiceInfoActivity.class, started(ServiceInfoActivity.class))
				.create().start();
		ImageView logo = c.get().findViewById(R.id.service_image);
		// the placeholder given to getImage shows while the logo loads
		assertEquals(R.drawable.maintenance_normal, shadowOf(logo.getDrawable()).getCreatedFromResId());
		// After resume and visible, the details are filled in.
		ServiceInfoActivity d = c.resume().visible().get();
		assertEquals("VW Leninsky", text(d, R.id.title));
		assertEquals("Leninsky prospekt 45", text(d, R.id.address));
		assertEquals(4.5f, ((RatingBar) d.findViewById(R.id.serviceRating)).getRating(), 0.01);
		assertEquals(View.GONE, d.findViewById(R.id.showMe).getVisibility());
		ExpandableListView exp = d.findViewById(R.id.exp);
		// There are five groups, and group 3's first child is the car's make.
		assertEquals(5, exp.getExpandableListAdapter().getGroupCount());
		assertEquals("Volkswagen", exp.getExpandableListAdapter().getChild(3, 0));
		// A drawable whose shadow reports -1 was not made from a resource, which means the
		// downloaded bitmap has replaced the placeholder.
		waitFor(() -> logo.getDrawable() instanceof BitmapDrawable && shadowOf(logo.getDrawable()).getCreatedFromResId() == -1);
		assertEquals(150, ((BitmapDrawable) logo.getDrawable()).getBitmap().getWidth());

		d.findViewById(R.id.photosButton).performClick();
		Intent photos = started(ImageViewActivity.class);
		// Photo paths go to the viewer as a string array extra under the key ACCESSORY.
		assertEquals(Arrays.asList("/media/services/10/1.png", "/media/services/10/2.png"),
				Arrays.asList(photos.getStringArrayExtra("ACCESSORY")));
	}

	@Test
	public void job32OneCentreOnTheMap() {
		CarInfoActivity a = loginToDashboard();
		Location here = new Location(LocationManager.NETWORK_PROVIDER);
		here.setLatitude(55.75);
		here.setLongitude(37.6);
		shadowOf((LocationManager) a.getSystemService(Context.LOCATION_SERVICE))
				.setLastKnownLocation(LocationManager.NETWORK_PROVIDER, here);
		RepairListActivity l = openList(openMap(a));
		ListView lv = l.findViewById(R.id.servicesList);
		// Clicks with the row index as position and 0 as id, with no view.
		lv.performItemClick(null, titles(l).indexOf("VW Leninsky"), 0);
		ServiceInfoActivity d = follow(ServiceInfoActivity.class);
		d.findViewById(R.id.showMe).performClick();
		ServiceMapActivity s = follow(ServiceMapActivity.class);
		MapView map = s.findViewById(R.id.mapview);
		assertEquals(1, map.getOverlays().size());
		Point at = map.getProjection().toPixels(new GeoPoint(55705000, 37580000), null);
		// The single-centre map is centred on that centre's point.
		assertEquals(new Point(map.getWidth() / 2, map.getHeight() / 2), at);
		// zoom 18: 256 * 2^18 pixels for 360 degrees
		assertEquals(186, map.getProjection().toPixels(new GeoPoint(55705000, 37581000), null).x - at.x);
		View whereAmI = s.findViewById(R.id.whereAmI);
		assertEquals(View.VISIBLE, whereAmI.getVisibility());
		// whereAmI adds a second overlay and recentres the map on the fix at 55.75, 37.6.
		whereAmI.performClick();
		assertEquals(2, map.getOverlays().size());
		assertEquals(new Point(map.getWidth() / 2, map.getHeight() / 2), map.getProjection().toPixels(new GeoPoint(55750000, 37600000), null));
	}

	@Test
	public void job33ReviewsOfACentre() {
		ReviewsActivity r = openReviews(details(openMap(loginToDashboard()), VW));
		assertTrue(text(r, R.id.title).endsWith(": VW Leninsky"));
		List<String> texts = reviews(r);
		assertEquals(2, texts.size());
		assertTrue(texts.contains("Good service, but a long queue."));
		// The test does not fix the review order, so the sourced review is found by its text.
		int withSource = texts.indexOf("Fast and careful work, fair prices.");
		assertEquals("Reviews Example", text(reviewRow(r, withSource), R.id.source));
		((ListView) r.findViewById(R.id.reviewsList)).performItemClick(null, withSource, 0);
		Intent web = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, web.getAction());
		assertEquals("http://reviews.example/10/1", web.getDataString());
	}

	@Test
	public void job34WriteAReview() {
		ReviewsActivity r = openReviews(details(openMap(loginToDashboard()), VW));
		r.findViewById(R.id.addReviewButton).performClick();
		Intent req = started(AddReviewActivity.class);
		// Built from the started intent so its result can be handed back with receiveResult.
		AddReviewActivity add = Robolectric.buildActivity(AddReviewActivity.class, req).setup().get();
		assertTrue(text(add, R.id.title).endsWith(" VW Leninsky"));
		// Submit starts disabled and is used only after a rating and a comment are set.
		assertFalse(add.findViewById(R.id.buttonSubmit).isEnabled());
		((RatingBar) add.findViewById(R.id.serviceCenterRating)).setRating(3);
		type(add, R.id.comment, "Quick, but the coffee was cold.");
		add.findViewById(R.id.buttonSubmit).performClick();
		waitFor(add::isFinishing);
		assertEquals(add.getString(R.string.done), ShadowToast.getTextOfLatestToast());
		// The add screen's result code and intent are passed to the reviews screen by hand, after
		// which the list holds three reviews.
		shadowOf(r).receiveResult(req, shadowOf(add).getResultCode(), shadowOf(add).getResultIntent());
		assertEquals(3, reviews(r).size());
		assertTrue(reviews(r).contains("Quick, but the coffee was cold."));
		Service s = SyroniaManager.getInstance().getHelper().getRunTimeServiceDao().queryForId(10);
		assertEquals(4.0, s.rating, 0.001); // (5 + 4 + 3) / 3, as the server now counts it
	}

	@Test
	@Config(shadows = KnownAddressGeocoder.class)
	public void job35SuggestACentreWithAddressFromTheMap() throws Exception {
		RepairMapActivity m = openMap(loginToDashboard());
		m.findViewById(R.id.newService).performClick();
		AddServiceActivity s = follow(AddServiceActivity.class);
		s.findViewById(R.id.showMeIv).performClick();
		Intent req = started(FindPlaceActivity.class);
		FindPlaceActivity f = Robolectric.buildActivity(FindPlaceActivity.class, req).setup().get();
		MapView map = f.findViewById(R.id.mapview);
		// The point under pixel (100, 120) is taken before the tap, to compare with what the
		// geocoder was asked.
		GeoPoint tapped = map.getProjection().fromPixels(100, 120);
		tap(map, 100, 120);
		// The tap chooses the place and finishes the picker.
		assertTrue(f.isFinishing());
		shadowOf(s).receiveResult(req, shadowOf(f).getResultCode(), shadowOf(f).getResultIntent());
		waitFor(() -> text(s, R.id.newServiceAddressEdit).length() > 0);
		// The field shows thoroughfare and sub-thoroughfare joined by ", ".
		assertEquals("Tverskaya ulitsa, 7", text(s, R.id.newServiceAddressEdit));
		// Microdegree GeoPoint values divided by 1e6 must equal the degrees the geocoder received,
		// within 1e-9.
		assertEquals(tapped.getLatitudeE6() / 1e6, KnownAddressGeocoder.latitude, 1e-9);
		assertEquals(tapped.getLongitudeE6() / 1e6, KnownAddressGeocoder.longitude, 1e-9);

		type(s, R.id.newServiceNameEdit, "Tverskaya Motors");
		type(s, R.id.comment, "Small but good.");
		((RatingBar) s.findViewById(R.id.serviceCenterRating)).setRating(4);
		s.findViewById(R.id.buttonSubmit).performClick();
		waitFor(() -> dialog(s) != null);
		assertEquals(s.getString(R.string.centerAdded), text(dialog(s), R.id.text));
		dialog(s).findViewById(R.id.ok).performClick();
		assertTrue(s.isFinishing());
		// The first stored suggestion holds the typed title, the geocoded address, city "1" and
		// the rating as text.
		Map<String, String> sent = suggestions().get(0);
		assertEquals("Tverskaya Motors", sent.get("title"));
		assertEquals("Tverskaya ulitsa, 7", sent.get("address"));
		assertEquals("1", sent.get("city"));
		assertEquals("4", sent.get("rating"));
	}

	@Test
	public void job36WebBookingWidgetWithSessionCookie() throws Exception {
		RepairMapActivity m = openMap(loginToDashboard());
		MapView map = m.findViewById(R.id.mapview);
		tapMarker(map, VW);
		map.findViewById(R.id.register).performClick();
		BookingWidgetActivity w = follow(BookingWidgetActivity.class);
		assertEquals("VW Leninsky", text(w, R.id.title));
		String base = w.getString(R.string.base_url);
		String url = shadowOf((WebView) w.findViewById(R.id.webView)).getLastLoadedUrl();
		// The web view loads the widget path for centre 10 with car_index=1.
		assertEquals(base + "/widget/10/mas?car_index=1", url);
		String sid = w.getSharedPreferences("Global", Context.MODE_PRIVATE).getString("sessionid", "");
		assertFalse(sid.isEmpty());
		// The sessionid saved in the "Global" preferences at login is set as the cookie for
		// base_url.
		String cookie = CookieManager.getInstance().getCookie(base);
		assertEquals("sessionid=" + sid, cookie);

		// the page the web view gets with that cookie is the widget's form for this user
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		c.setRequestProperty("Cookie", cookie);
		String page;
		try (InputStream in = c.getInputStream()) {
			page = new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
		assertTrue(page.contains("<h1>VW Leninsky</h1>"));
		assertTrue(page.contains("name=\"client_name\" value=\"Ivan\""));
	}

	@Test
	public void reviewRejectedByServerIsShownAndCentreWithoutReviewsSaysSo() {
		RepairMapActivity m = openMap(loginToDashboard());
		ReviewsActivity r = openReviews(details(m, VW));
		r.findViewById(R.id.addReviewButton).performClick();
		AddReviewActivity add = follow(AddReviewActivity.class);
		// A comment of only spaces is sent, and the server rejects it as a required field.
		type(add, R.id.comment, "   ");
		add.findViewById(R.id.buttonSubmit).performClick();
		waitFor(() -> dialog(add) != null);
		assertEquals(add.getString(R.string.error), text(dialog(add), R.id.title));
		assertTrue(text(dialog(add), R.id.text).contains("This field is required."));
		// The screen stays open after the error.
		assertFalse(add.isFinishing());

		ServiceInfoActivity tyres = details(m, TYRES);
		// TYRES has no reviews, so the reviews screen shows the no_reviews toast and finishes at
		// once.
		tyres.findViewById(R.id.ratingLayout).performClick();
		ReviewsActivity none = follow(ReviewsActivity.class);
		assertEquals(none.getString(R.string.no_reviews), ShadowToast.getTextOfLatestToast());
		assertTrue(none.isFinishing());
	}

	@Test
	public void suggestionWithoutGeocodedAddressOrTitleIsNotSent() throws Exception {
		RepairMapActivity m = openMap(loginToDashboard());
		m.findViewById(R.id.newService).performClick();
		AddServiceActivity s = follow(AddServiceActivity.class);
		s.findViewById(R.id.showMeIv).performClick();
		Intent req = started(FindPlaceActivity.class);
		FindPlaceActivity f = Robolectric.buildActivity(FindPlaceActivity.class, req).setup().get();
		tap(f.findViewById(R.id.mapview), 100, 120);
		shadowOf(s).receiveResult(req, shadowOf(f).getResultCode(), shadowOf(f).getResultIntent());
		// Robolectric's geocoder knows no address
		waitFor(() -> ShadowToast.getLatestToast() != null);
		assertEquals(s.getString(R.string.errorRetreivingAddress), ShadowToast.getTextOfLatestToast());
		assertEquals("", text(s, R.id.newServiceAddressEdit));

		// The title is blank while the address is typed, so only the title fails the server's
		// check.
		type(s, R.id.newServiceNameEdit, "  ");
		type(s, R.id.newServiceAddressEdit, "Tverskaya ulitsa, 7");
		type(s, R.id.comment, "Small but good.");
		s.findViewById(R.id.buttonSubmit).performClick();
		waitFor(() -> dialog(s) != null);
		assertTrue(text(dialog(s), R.id.text).contains("This field is required."));
		dialog(s).findViewById(R.id.ok).performClick();
		assertFalse(s.isFinishing());
		// No suggestion was stored.
		assertTrue(suggestions().isEmpty());
	}

	/** A device geocoder that knows one address and remembers where it was asked. */
	@Implements(Geocoder.class)
	public static class KnownAddressGeocoder {
		/**
		 * These values are static so the test can read them without the shadow instance. They hold
		 * the last call's arguments.
		 */
		static double latitude, longitude;

		@Implementation
		protected List<Address> getFromLocation(double lat, double lon, int max) {
			latitude = lat;
			longitude = lon;
			Address a = new Address(Locale.US);
			a.setThoroughfare("Tverskaya ulitsa");
			a.setSubThoroughfare("7");
			return Arrays.asList(a);
		}
	}

	private static RepairMapActivity openMap(CarInfoActivity a) {
		menuRow(a, R.string.repair).performClick();
		RepairMapActivity m = follow(RepairMapActivity.class);
		MapView map = m.findViewById(R.id.mapview);
		// The map is ready once overlays exist and the list button is visible.
		waitFor(() -> !map.getOverlays().isEmpty() && m.findViewById(R.id.list).getVisibility() == View.VISIBLE);
		return m;
	}

	private static RepairListActivity openList(RepairMapActivity m) {
		m.findViewById(R.id.serviceListButton).performClick();
		RepairListActivity l = follow(RepairListActivity.class);
		// Waits until the adapter is set and has rows.
		waitFor(() -> !titles(l).isEmpty());
		return l;
	}

	private static ServiceInfoActivity details(RepairMapActivity m, double[] centre) {
		MapView map = m.findViewById(R.id.mapview);
		tapMarker(map, centre);
		map.findViewById(R.id.info).performClick();
		return follow(ServiceInfoActivity.class);
	}

	private static ReviewsActivity openReviews(ServiceInfoActivity d) {
		d.findViewById(R.id.ratingLayout).performClick();
		return follow(ReviewsActivity.class);
	}

	private static View groupRow(ExpandableListView list, String title) {
		for (int i = 0; i < list.getChildCount(); i++)
			if (title.equals(text(list.getChildAt(i), R.id.TextView01)) && list.getChildAt(i).findViewById(R.id.checkbox) != null)
				return list.getChildAt(i);
		throw new AssertionError("no group " + title);
	}

	/** The intent of the activity started last, which must be of the given class. */
	private static Intent started(Class<? extends Activity> cls) {
		// Takes the intent off the application shadow's queue, so each intent is read once.
		Intent i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(cls.getName(), i.getComponent().getClassName());
		return i;
	}

	private static <T extends Activity> T follow(Class<T> cls) {
		// Builds the activity from the started intent with setup, so it runs through visible.
		return Robolectric.buildActivity(cls, started(cls)).setup().get();
	}

	private static int markers(MapView map) {
		int n = 0;
		for (Overlay o : map.getOverlays())
			n += ((ItemizedOverlay<?>) o).size();
		return n;
	}

	/** Taps a few pixels above the point, on its marker, and returns the name in the popup. */
	private static String tapMarker(MapView map, double[] centre) {
		// Degrees become microdegrees by an int cast, which truncates.
		Point p = map.getProjection().toPixels(new GeoPoint((int) (centre[0] * 1e6), (int) (centre[1] * 1e6)), null);
		tap(map, p.x, p.y - 4);
		return text(map, R.id.name);
	}

	private static void tap(View v, float x, float y) {
		long t = SystemClock.uptimeMillis();
		// A down and an up at one point, 50 ms apart.
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
	}

	private static View row(RepairListActivity l, int i) {
		ListView lv = l.findViewById(R.id.servicesList);
		return lv.getAdapter().getView(i, null, lv);
	}

	private static List<String> titles(RepairListActivity l) {
		ListView lv = l.findViewById(R.id.servicesList);
		List<String> t = new ArrayList<>();
		// Stops at once while the adapter is still null, giving an empty list.
		for (int i = 0; lv.getAdapter() != null && i < lv.getAdapter().getCount(); i++)
			t.add(text(row(l, i), R.id.serviceTitle));
		return t;
	}

	private static View reviewRow(ReviewsActivity r, int i) {
		ListView lv = r.findViewById(R.id.reviewsList);
		return lv.getAdapter().getView(i, null, lv);
	}

	private static List<String> reviews(ReviewsActivity r) {
		List<String> t = new ArrayList<>();
		for (int i = 0; i < ((ListView) r.findViewById(R.id.reviewsList)).getAdapter().getCount(); i++)
			t.add(text(reviewRow(r, i), R.id.reviewText));
		return t;
	}

	/** The view of the shown SyroniaDialogFragment, or null. */
	private static View dialog(FragmentActivity a) {
		DialogFragment f = (DialogFragment) a.getSupportFragmentManager().findFragmentByTag(SyroniaDialogFragment.TAG);
		// Returns the dialog's root view, reached through its OK button, so callers can read its
		// texts and tap OK. Null while no dialog is shown.
		return f == null || f.getDialog() == null ? null : f.getDialog().findViewById(R.id.ok).getRootView();
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static String text(View v, int id) {
		TextView t = v.findViewById(id);
		// Null when the view lacks that id, so groupRow's equals check fails for such rows instead
		// of throwing.
		return t == null ? null : t.getText().toString();
	}

	/** The centre suggestions the server has stored. */
	@SuppressWarnings("unchecked")
	private List<Map<String, String>> suggestions() throws Exception {
		// Reads the server's private store field and then the store's suggestions list by
		// reflection.
		Field f = SyroniaServer.class.getDeclaredField("store");
		f.setAccessible(true);
		Object store = f.get(server);
		Field s = store.getClass().getDeclaredField("suggestions");
		s.setAccessible(true);
		return (List<Map<String, String>>) s.get(store);
	}
}
