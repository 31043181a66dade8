package com.syronia.server;

import static com.syronia.server.Json.obj;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IntSummaryStatistics;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;

/**
 * Stand-in for the app's backend, which can't be had: the in-memory data of SyroniaServer, seeded
 * from seed.tsv, and the JSON shapes the client parses.
 */
final class Store {
	static final List<String> EXPENSE_TYPES = List.of("fuelling", "maintenance", "wash", "tyres", "parking", "other");
	static final List<String> EXPENSE_TITLES = List.of("Fuelling", "Maintenance", "Wash", "Tyres and rims", "Parking", "Other");
	static final DateTimeFormatter DATE_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm");
	private static final String[] ENGINE = {"name", "code", "fuel", "volume", "cylinders", "valves_per_cylinder",
			"max_power", "max_power_rs", "peak_torque", "peak_torque_rs", "boost", "description"};
	private static final String[] GEARBOX = {"name", "code", "type", "gears", "description"};

	record City(int id, String name, double lat, double lon, int zoom) {
	}

	record Make(int id, String name) {
	}

	record Model(int id, Make make, String name) {
	}

	record Version(int id, Model model, String name, int from, int to, String[] engine, String[] gearbox, String[] body,
			List<String[]> schedule) {
	}

	record Item(int id, int category, String title) {
	}

	record Category(int id, int parent, String title) {
	}

	record Review(int rating, String added, String text, String sourceUrl, String sourceTitle) {
	}

	record Center(int id, int city, String name, String address, double lat, double lon, String start, String end,
			String description, List<String> makes, List<String> phones, List<Integer> items, boolean booking,
			boolean widget, int photos, List<Review> reviews) {
	}

	record Insurer(String id, String name, String fullName, String rating, double rate, String reparation,
			String alarms, boolean plans) {
	}

	record AccModel(int id, int category, Make make, String title, String modelName, String article,
			String shortDescription, String url, int rating) {
	}

	record Accessory(int id, AccModel model, String type, String title, String description, String shortDescription,
			String characteristics, double rating, Set<Integer> fits, Map<String, Object> extra, List<Offer> offers, int photos) {
	}

	record Shop(int id, int city, String name) {
	}

	record Offer(int id, Accessory accessory, Shop shop, double price, String url) {
	}

	record Reading(int value, LocalDate date) {
	}

	record Proposal(int id, String date, String time) {
	}

	static final class User {
		String email, password, username = "", showingName = "", firstName = "", lastName = "", phone;
		int city, maxCars = 5, bonus;
		final List<Car> cars = new ArrayList<>();
		final Set<String> verifiedPhones = new HashSet<>();
	}

	static final class Car {
		Version version;
		int year;
		String unit = "km", vin = "", registration = "";
		final List<Reading> readings = new ArrayList<>();
		final List<Expense> expenses = new ArrayList<>();
	}

	static final class Expense {
		int id, mileage;
		String type, note = "";
		LocalDate date;
		double value, liters;
	}

	static final class Booking {
		int id;
		User user;
		Car car;
		Center center;
		LocalDate date;
		String start, end, extra, name, phone, status = "new", added, confirmed = "";
		List<Integer> items;
		List<Proposal> proposals = new ArrayList<>();
	}

	final Map<Integer, City> cities = new LinkedHashMap<>();
	final Map<Integer, Make> makes = new LinkedHashMap<>();
	final Map<Integer, Model> models = new LinkedHashMap<>();
	final Map<Integer, Version> versions = new LinkedHashMap<>();
	final Map<Integer, String> categories = new LinkedHashMap<>();
	final Map<Integer, Item> items = new LinkedHashMap<>();
	final Map<Integer, Center> centers = new LinkedHashMap<>();
	final Map<String, Insurer> insurers = new LinkedHashMap<>();
	final Map<Integer, Category> accCategories = new LinkedHashMap<>();
	final Map<Integer, Make> accMakes = new LinkedHashMap<>();
	final Map<Integer, AccModel> accModels = new LinkedHashMap<>();
	final Map<Integer, Accessory> accessories = new LinkedHashMap<>();
	final Map<Integer, Offer> offers = new LinkedHashMap<>();
	final Map<String, String> calendars = new LinkedHashMap<>();
	final List<User> users = new ArrayList<>();
	final Map<String, User> sessions = new HashMap<>();
	final Map<String, Long> sessionExpiry = new HashMap<>();
	final Map<Integer, Booking> bookings = new LinkedHashMap<>();
	final List<Map<String, String>> orders = new ArrayList<>(), suggestions = new ArrayList<>(), carProposals = new ArrayList<>();
	final List<String> calendarEvents = new ArrayList<>();
	int nextExpense = 1, nextBooking = 1, nextProposal = 1;

	Store(Path seed) throws IOException {
		Map<Integer, String[]> engines = new HashMap<>(), gearboxes = new HashMap<>();
		Map<Integer, Shop> shops = new HashMap<>();
		for (String line : Files.readAllLines(seed, StandardCharsets.UTF_8)) {
			if (line.isBlank() || line.startsWith("#"))
				continue;
			String[] f = line.split("\t", -1);
			switch (f[0]) {
			case "city" -> cities.put(i(f[1]), new City(i(f[1]), f[2], d(f[3]), d(f[4]), i(f[5])));
			case "make" -> makes.put(i(f[1]), new Make(i(f[1]), f[2]));
			case "model" -> models.put(i(f[1]), new Model(i(f[1]), makes.get(i(f[2])), f[3]));
			case "engine" -> engines.put(i(f[1]), Arrays.copyOfRange(f, 2, f.length));
			case "gearbox" -> gearboxes.put(i(f[1]), Arrays.copyOfRange(f, 2, f.length));
			case "version" -> versions.put(i(f[1]), new Version(i(f[1]), models.get(i(f[2])), f[3], i(f[4]), year(f[5]),
					engines.get(i(f[6])), gearboxes.get(i(f[7])), Arrays.copyOfRange(f, 8, 15), new ArrayList<>()));
			case "maint" -> ints(f[1]).forEach(v -> versions.get(v).schedule().add(Arrays.copyOfRange(f, 2, 6)));
			case "svccat" -> categories.put(i(f[1]), f[2]);
			case "svcitem" -> items.put(i(f[1]), new Item(i(f[1]), i(f[2]), f[3]));
			case "service" -> centers.put(i(f[1]), new Center(i(f[1]), i(f[2]), f[3], f[4], d(f[5]), d(f[6]), nul(f[7]),
					nul(f[8]), f[9].equals("-") ? "" : f[9], strs(f[10]), strs(f[11]), ints(f[12]), f[13].equals("1"),
					f[14].equals("1"), i(f[15]), new ArrayList<>()));
			case "review" -> centers.get(i(f[1])).reviews().add(new Review(i(f[2]), f[3], f[4], nul(f[5]), nul(f[6])));
			case "insurer" -> insurers.put(f[1], new Insurer(f[1], f[2], f[3], nul(f[4]), d(f[5]), f[6], f[7], f[8].equals("1")));
			case "acccat" -> accCategories.put(i(f[1]), new Category(i(f[1]), i(f[2]), f[3]));
			case "accmake" -> accMakes.put(i(f[1]), new Make(i(f[1]), f[2]));
			case "accmodel" -> accModels.put(i(f[1]), new AccModel(i(f[1]), i(f[2]), f[3].equals("-") ? null : accMakes.get(i(f[3])), f[4], f[5],
					f[6], f[7], f[8], i(f[9])));
			case "accessory" -> {
				Map<String, Object> extra = new LinkedHashMap<>();
				for (String kv : strs(f[10]))
					extra.put(kv.substring(0, kv.indexOf('=')), Json.val(kv.substring(kv.indexOf('=') + 1)));
				accessories.put(i(f[1]), new Accessory(i(f[1]), accModels.get(i(f[2])), f[3].equals("-") ? "" : f[3], f[4],
						f[5], f[6], f[7], d(f[8]), new HashSet<>(ints(f[9])), extra, new ArrayList<>(), f.length > 11 ? i(f[11]) : 1));
			}
			case "shop" -> shops.put(i(f[1]), new Shop(i(f[1]), i(f[2]), f[3]));
			case "offer" -> {
				Offer o = new Offer(i(f[1]), accessories.get(i(f[2])), shops.get(i(f[3])), d(f[4]), f[5]);
				offers.put(o.id(), o);
				o.accessory().offers().add(o);
			}
			case "user" -> {
				User u = new User();
				u.email = f[1];
				u.password = f[2];
				u.username = f[3];
				u.showingName = f[4];
				u.firstName = f[5];
				u.lastName = f[6];
				u.city = f[7].equals("-") ? 0 : i(f[7]);
				u.phone = nul(f[8]);
				if (u.phone != null)
					u.verifiedPhones.add(u.phone);
				users.add(u);
			}
			case "car" -> {
				Car c = new Car();
				c.version = versions.get(i(f[2]));
				c.year = i(f[3]);
				c.unit = f[4];
				c.vin = f[5];
				c.registration = f[6];
				c.readings.add(new Reading(i(f[7]), day(f[8])));
				user(f[1]).cars.add(c);
			}
			case "expense" -> {
				Expense x = new Expense();
				x.id = nextExpense++;
				x.type = f[3];
				x.date = day(f[4]);
				x.value = d(f[5]);
				x.liters = f[6].equals("-") ? 0 : d(f[6]);
				x.mileage = f[7].equals("-") ? 0 : i(f[7]);
				x.note = f[8].equals("-") ? "" : f[8];
				Car c = user(f[1]).cars.get(i(f[2]) - 1);
				c.expenses.add(x);
				track(c, x.mileage, x.date);
			}
			case "booking" -> {
				Booking b = new Booking();
				b.id = nextBooking++;
				b.user = user(f[1]);
				b.car = b.user.cars.get(i(f[2]) - 1);
				b.center = centers.get(i(f[3]));
				b.date = day(f[4]);
				b.start = f[5];
				b.end = f[6];
				b.items = ints(f[7]);
				b.extra = f[8];
				b.name = f[9];
				b.phone = f[10];
				b.status = f[11];
				b.added = LocalDateTime.now().format(DATE_TIME);
				bookings.put(b.id, b);
			}
			case "calendar" -> calendars.put(f[1], f[2]);
			default -> throw new IOException("unknown seed line: " + line);
			}
		}
	}

	static int i(String s) {
		return Integer.parseInt(s.trim());
	}

	static double d(String s) {
		return Double.parseDouble(s.trim().replace(',', '.'));
	}

	static String nul(String s) {
		return s.equals("-") ? null : s;
	}

	static List<String> strs(String s) {
		return s.equals("-") || s.isEmpty() ? List.of() : List.of(s.split(","));
	}

	static List<Integer> ints(String s) {
		return strs(s).stream().map(Store::i).collect(Collectors.toList());
	}

	static int year(String s) {
		return s.matches("[-+]\\d+") ? LocalDate.now().getYear() + Integer.parseInt(s) : i(s);
	}

	static LocalDate day(String s) {
		return s.matches("[-+]\\d+") ? LocalDate.now().plusDays(Integer.parseInt(s)) : LocalDate.parse(s);
	}

	User user(String email) {
		return users.stream().filter(u -> email.equalsIgnoreCase(u.email)).findFirst().orElse(null);
	}

	String newSession(User u) {
		String sid = UUID.randomUUID().toString().replace("-", "");
		sessions.put(sid, u);
		sessionExpiry.put(sid, System.currentTimeMillis() + 365L * 24 * 3600 * 1000);
		return sid;
	}

	static Reading latest(Car c) {
		return c.readings.isEmpty() ? null : c.readings.get(c.readings.size() - 1);
	}

	/** An expense's mileage above the latest reading is a new reading. */
	static void track(Car c, int mileage, LocalDate date) {
		if (mileage > (latest(c) == null ? 0 : latest(c).value()))
			c.readings.add(new Reading(mileage, date));
	}

	static double round(double d) {
		return Math.round(d * 100) / 100.0;
	}

	Map<String, Object> cityJson(City c) {
		return obj("id", c.id(), "name", c.name(), "latitude", c.lat(), "longitude", c.lon(), "zoom", c.zoom(),
				"map_zoom", c.zoom());
	}

	Map<String, Object> carsJson(User u) {
		Map<String, Object> cars = new LinkedHashMap<>();
		for (int k = 0; k < u.cars.size(); k++)
			cars.put(Integer.toString(k + 1), carJson(u.cars.get(k)));
		return cars;
	}

	Map<String, Object> profileJson(User u) {
		return obj("email", u.email, "city", u.city == 0 ? null : cityJson(cities.get(u.city)),
				"phone", u.phone == null ? "None" : u.phone, "first_name", u.firstName, "last_name", u.lastName,
				"username", u.username, "showing_name", u.showingName, "max_cars", u.maxCars, "bonus", u.bonus,
				"cars", carsJson(u));
	}

	static Map<String, Object> zip(String[] keys, String[] values) {
		Map<String, Object> m = new LinkedHashMap<>();
		for (int k = 0; k < keys.length; k++)
			m.put(keys[k], Json.val(values[k]));
		return m;
	}

	Map<String, Object> carJson(Car c) {
		Version v = c.version;
		Reading last = latest(c);
		String[] b = v.body();
		List<String> rims = Stream.of(b[5].split(";")).map(s -> s + " ").toList();
		List<String> tyres = Stream.of(b[6].split(";")).map(s -> s + " ").toList();
		return obj("version", obj("id", v.id(), "name", v.name(), "image_url", "/media/cars/" + v.id() + ".png",
						"model_id", v.model().id(), "model", obj("id", v.model().id(), "name", v.model().name(),
								"make", obj("id", v.model().make().id(), "name", v.model().make().name()))),
				"engine", zip(ENGINE, v.engine()), "transmission", zip(GEARBOX, v.gearbox()),
				"body", obj("description", b[0]),
				"mileage", last == null ? obj("value", 0, "date", "") : obj("value", last.value(), "date", last.date().toString()),
				"next_maintenance", maintenance(c, last),
				"rims", obj("recommended", rims, "bolt", b[1], "holes", b[2], "pcd", b[3], "diameter", b[4]),
				"tyres", obj("recommended", tyres), "vin", c.vin, "registration_number", c.registration,
				"date_of_production", c.year + "-01-01", "mileage_unit", c.unit,
				"expenses_statistics", stats(c, null, LocalDate.now().minusDays(30), LocalDate.now()));
	}

	/** The next service: the smallest multiple of the shortest interval above the mileage, at 20 000 km a year. */
	static Map<String, Object> maintenance(Car c, Reading last) {
		List<String[]> schedule = c.version.schedule();
		int m = last == null ? 0 : last.value();
		int base = schedule.stream().mapToInt(s -> i(s[1])).min().orElse(0);
		if (base == 0)
			return obj("mileage", obj("value", 0, "date", ""), "activities", List.of());
		int next = (m / base + 1) * base;
		LocalDate from = last == null ? LocalDate.now() : last.date();
		List<Object> activities = schedule.stream().filter(s -> next % i(s[1]) == 0)
				.map(s -> (Object) obj("title", s[0], "mileage", i(s[1]), "period", i(s[2]), "complexity", i(s[3]))).toList();
		return obj("mileage", obj("value", next, "date", from.plusDays((next - m) * 365L / 20000).toString()),
				"activities", activities);
	}

	static Map<String, Object> stats(Car c, Set<String> types, LocalDate since, LocalDate till) {
		List<Expense> e = c.expenses.stream().filter(x -> (types == null || types.contains(x.type))
				&& (since == null || !x.date.isBefore(since)) && (till == null || !x.date.isAfter(till))).toList();
		if (e.isEmpty())
			return obj("since", "", "till", "", "period", 0, "sum_expense", 0.0, "sum_mileage", 0, "expenses_per_day", 0.0,
					"expenses_per_mileage_unit", 0.0, "currency", "RUB");
		LocalDate s = since != null ? since : e.stream().map(x -> x.date).min(LocalDate::compareTo).get();
		LocalDate t = till != null ? till : e.stream().map(x -> x.date).max(LocalDate::compareTo).get();
		long period = Math.max(1, ChronoUnit.DAYS.between(s, t));
		double sum = e.stream().mapToDouble(x -> x.value).sum();
		IntSummaryStatistics ms = Stream.concat(
				c.readings.stream().filter(r -> !r.date().isBefore(s) && !r.date().isAfter(t)).map(Reading::value),
				e.stream().filter(x -> x.mileage > 0).map(x -> x.mileage)).mapToInt(Integer::intValue).summaryStatistics();
		int mileage = ms.getCount() < 2 ? 0 : ms.getMax() - ms.getMin();
		return obj("since", s.toString(), "till", t.toString(), "period", period, "sum_expense", round(sum),
				"sum_mileage", mileage, "expenses_per_day", round(sum / period),
				"expenses_per_mileage_unit", mileage == 0 ? 0.0 : round(sum / mileage), "currency", "RUB");
	}

	static Map<String, Object> expenseJson(Expense x) {
		return obj("id", x.id, "type", x.type, "date", x.date.toString(), "value", x.value, "currency", "RUB",
				"title", EXPENSE_TITLES.get(EXPENSE_TYPES.indexOf(x.type)), "note", x.note, "mileage_value", x.mileage,
				"extra_info", x.type.equals("fuelling") ? obj("liters", x.liters) : null);
	}

	Map<String, Object> itemJson(int id) {
		Item it = items.get(id);
		return obj("id", id, "title", it.title(), "category_id", it.category());
	}

	Map<String, Object> centerJson(Center s, String base) {
		List<Object> photos = new ArrayList<>();
		for (int k = 1; k <= s.photos(); k++)
			photos.add(obj("original", "/media/services/" + s.id() + "/" + k + ".png",
					"thumbnail", "/media/services/" + s.id() + "/" + k + "_t.png"));
		List<Object> reviews = s.reviews().stream().map(r -> (Object) obj("rating", r.rating(), "added", r.added(),
				"text", r.text(), "source", r.sourceUrl() == null ? null : obj("url", r.sourceUrl(), "title", r.sourceTitle())))
				.toList();
		return obj("id", s.id(), "name", s.name(), "city", cities.get(s.city()).name(), "street_address", s.address(),
				"latitude", s.lat(), "longitude", s.lon(), "strf_start_time", s.start(), "strf_end_time", s.end(),
				"description", s.description(), "makes", s.makes(),
				"phones", s.phones().stream().map(p -> obj("number", p)).toList(), "photos", photos,
				"services", s.items().stream().map(this::itemJson).toList(),
				"timebooking", obj("enabled", s.booking()),
				"online_reservation", s.widget() ? obj("enabled", true, "widget_url", base + "/widget/" + s.id() + "/")
						: obj("enabled", false),
				"average_rating", round(s.reviews().stream().mapToInt(Review::rating).average().orElse(0)),
				"logo", "/media/services/" + s.id() + "/logo.png", "reviews", reviews);
	}

	Map<String, Object> bookingJson(Booking b) {
		return obj("id", b.id, "car_index", b.user.cars.indexOf(b.car) + 1, "status", b.status,
				"service_center", obj("id", b.center.id(), "title", b.center.name()), "date", b.date.toString(),
				"start_time", b.start, "end_time", b.end, "added_timestamp", b.added, "confirmed_datetime", b.confirmed,
				"services", b.items.stream().map(id -> obj("id", id, "category_id", items.get(id).category())).toList(),
				"extra_info", b.extra,
				"proposed_times", b.proposals.stream().map(p -> obj("id", p.id(), "date", p.date(), "time", p.time())).toList());
	}

	static boolean fits(Accessory a, Car c) {
		return c == null || a.fits().isEmpty() || a.fits().contains(c.version.id());
	}

	/** An accessory model's make, or null for a model the catalogue gives no make. */
	static Map<String, Object> makeJson(Make m) {
		return m == null ? null : obj("id", m.id(), "name", m.name());
	}

	Map<String, Object> accModelJson(AccModel m, List<Accessory> list) {
		List<Double> prices = list.stream().flatMap(a -> a.offers().stream()).map(Offer::price).toList();
		return obj("id", m.id(), "category_id", m.category(), "make", makeJson(m.make()),
				"title", m.title(), "model_name", m.modelName(), "article", m.article(),
				"short_description", m.shortDescription(), "url", m.url(), "rating", m.rating(),
				"accessories_count", list.size(), "offers_count", prices.size(),
				"images", List.of(obj("original_url", "/media/acc/m" + m.id() + ".png",
						"thumbnail_url", "/media/acc/m" + m.id() + "_t.png", "comment", "")),
				"min_price", prices.stream().min(Double::compare).orElse(0.0),
				"max_price", prices.stream().max(Double::compare).orElse(0.0));
	}

	Map<String, Object> accessoryJson(Accessory a, User u) {
		List<Integer> indexes = new ArrayList<>();
		for (int k = 0; u != null && k < u.cars.size(); k++)
			if (fits(a, u.cars.get(k)))
				indexes.add(k + 1);
		AccModel m = a.model();
		return obj("id", a.id(), "model_id", m.id(), "category_id", m.category(),
				"make", makeJson(m.make()), "type", a.type(),
				"extra", a.extra().isEmpty() ? null : a.extra(), "title", a.title(), "description", a.description(),
				"short_description", a.shortDescription(), "characteristics", a.characteristics(), "rating", a.rating(),
				"images", IntStream.rangeClosed(1, a.photos()).mapToObj(k -> "/media/acc/a" + a.id() + (k > 1 ? "-" + k : ""))
						.map(p -> obj("original", p + ".png", "thumbnail", p + "_t.png", "comment", "")).toList(),
				"offers_count", a.offers().size(),
				"offers", a.offers().stream().map(o -> obj("id", o.id(), "url", o.url(), "price", o.price(),
						"shop", obj("id", o.shop().id(), "city_id", o.shop().city(), "name", o.shop().name()))).toList(),
				"offers_min_price", a.offers().stream().mapToDouble(Offer::price).min().orElse(0), "car_indexes", indexes);
	}
}
