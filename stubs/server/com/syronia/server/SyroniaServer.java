package com.syronia.server;

import static com.syronia.server.Json.obj;
import static com.syronia.server.Store.EXPENSE_TYPES;
import static com.syronia.server.Store.latest;

import com.syronia.server.Store.Accessory;
import com.syronia.server.Store.AccModel;
import com.syronia.server.Store.Booking;
import com.syronia.server.Store.Car;
import com.syronia.server.Store.Center;
import com.syronia.server.Store.City;
import com.syronia.server.Store.Expense;
import com.syronia.server.Store.Insurer;
import com.syronia.server.Store.Make;
import com.syronia.server.Store.Offer;
import com.syronia.server.Store.Proposal;
import com.syronia.server.Store.Reading;
import com.syronia.server.Store.Review;
import com.syronia.server.Store.User;
import com.syronia.server.Store.Version;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.zip.GZIPInputStream;
import javax.imageio.ImageIO;

/**
 * Stand-in for the app's backend, which can't be had: a small server on the JDK's HttpServer that
 * answers the client's API from in-memory data seeded from seed.tsv, plus the
 * booking widget page, generated images and two Google Calendar v3 calls. Standalone:
 * {@code java com.syronia.server.SyroniaServer [port] [seed file]}, run from the project directory.
 * Tests: {@code SyroniaServer.start(port)}, {@code stop()} and the helpers below.
 */
public final class SyroniaServer {
	public static final int PORT = 18080;
	static final String SEED = "stubs/server/com/syronia/server/seed.tsv";
	private static final String JSON = "application/json; charset=utf-8";
	private static final Map<String, Pattern> PATTERNS = new ConcurrentHashMap<>();
	private static final Set<String> ENGINE_TYPES = Set.of("notSelected", "Gasoline", "Diesel", "Gas");
	private static final Set<String> BODY_STYLES = Set.of("notSelected", "cc", "cabriolet", "coupe", "estate", "hardtop",
			"hatchback", "limousine", "minivan", "pickup", "roadster", "sedan", "suv");
	private static final String REQUIRED = "This field is required.";

	private record Code(User user, String phone, String code, long created) {
	}

	private final HttpServer http;
	private final Store store;
	private final List<Code> codes = new ArrayList<>();
	private final SecureRandom random = new SecureRandom();

	private SyroniaServer(int port, Path seed) throws IOException {
		store = new Store(seed);
		http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		http.createContext("/", this::handle);
		http.start();
	}

	public static SyroniaServer start(int port) throws IOException {
		return new SyroniaServer(port, Path.of(SEED));
	}

	public void stop() {
		http.stop(0);
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : PORT;
		new SyroniaServer(port, Path.of(args.length > 1 ? args[1] : SEED));
		System.out.println("Syronia server stand-in on http://localhost:" + port);
	}

	/** The car proposals received so far, as their form parameters. */
	public List<Map<String, String>> carProposals() {
		synchronized (store) {
			return new ArrayList<>(store.carProposals);
		}
	}

	/** The last verification code sent to this phone (also printed to System.out), or null. */
	public String phoneCode(String phone) {
		synchronized (store) {
			return codes.stream().filter(c -> c.phone().equals(phone)).reduce((a, b) -> b).map(Code::code).orElse(null);
		}
	}

	/** The service centre proposes other times ("yyyy-MM-dd HH:mm"): the booking becomes "updated". */
	public void proposeTimes(int bookingId, String... dateTimes) {
		synchronized (store) {
			Booking b = store.bookings.get(bookingId);
			b.proposals = new ArrayList<>();
			for (String dt : dateTimes)
				b.proposals.add(new Proposal(store.nextProposal++, dt.substring(0, 10), dt.substring(11)));
			b.status = "updated";
		}
	}

	/** The service centre confirms the booking at its own date and start time. */
	public void confirmBooking(int bookingId) {
		synchronized (store) {
			Booking b = store.bookings.get(bookingId);
			b.status = "confirmed";
			b.confirmed = b.date + " " + b.start;
			b.proposals = new ArrayList<>();
		}
	}

	public void expireSession(String sessionId) {
		synchronized (store) {
			store.sessionExpiry.put(sessionId, 0L);
		}
	}

	/** The bodies of the Google Calendar events inserted so far. */
	public List<String> calendarEvents() {
		synchronized (store) {
			return new ArrayList<>(store.calendarEvents);
		}
	}

	/** The accessory orders placed so far: their form fields plus "offer" and "user". */
	public List<Map<String, String>> orders() {
		synchronized (store) {
			return new ArrayList<>(store.orders);
		}
	}

	static final class Reply extends RuntimeException {
		final int status;
		final String type;
		final byte[] body;

		Reply(int status, String type, String body) {
			this(status, type, body.getBytes(StandardCharsets.UTF_8));
		}

		Reply(int status, String type, byte[] body) {
			super(null, null, false, false);
			this.status = status;
			this.type = type;
			this.body = body;
		}
	}

	static Reply json(Object o) {
		return new Reply(200, JSON, Json.write(o));
	}

	static Reply text(int status, String s) {
		return new Reply(status, "text/plain; charset=utf-8", s);
	}

	static Reply notFound() {
		return text(404, "Object not found");
	}

	static Reply ok() {
		return json(obj("success", true));
	}

	static Reply fail(Map<String, List<String>> errors) {
		return json(obj("success", false, "errors", errors));
	}

	static void err(Map<String, List<String>> errors, String key, String message) {
		errors.computeIfAbsent(key, k -> new ArrayList<>()).add(message);
	}

	static boolean blank(String s) {
		return s == null || s.trim().isEmpty();
	}

	/** The first integer in s, or -1. */
	static int num(String s) {
		Matcher m = Pattern.compile("-?\\d{1,9}").matcher(s == null ? "" : s);
		return m.find() ? Integer.parseInt(m.group()) : -1;
	}

	static double dbl(String s) {
		try {
			return Double.parseDouble(s.trim().replace(',', '.'));
		} catch (RuntimeException e) {
			return Double.NaN;
		}
	}

	static LocalDate date(String s) {
		try {
			return blank(s) ? null : LocalDate.parse(s.trim().substring(0, Math.min(10, s.trim().length())));
		} catch (RuntimeException e) {
			return null;
		}
	}

	static String slot(int k) {
		return String.format("%02d:%02d", k / 2, k % 2 * 30);
	}

	static String h(String s) {
		return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	private void handle(HttpExchange ex) throws IOException {
		Reply r;
		try {
			synchronized (store) {
				r = new Call(ex).route();
			}
		} catch (Reply thrown) {
			r = thrown;
		} catch (RuntimeException e) {
			e.printStackTrace();
			r = text(400, "Bad request");
		}
		ex.getResponseHeaders().set("Content-Type", r.type);
		if (r.status == 401)
			ex.getResponseHeaders().set("WWW-Authenticate", "Bearer");
		ex.sendResponseHeaders(r.status, r.body.length == 0 ? -1 : r.body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(r.body);
		}
	}

	private final class Call {
		final HttpExchange ex;
		final String method, path, body;
		final Map<String, String> params = new HashMap<>();
		String[] g;

		Call(HttpExchange ex) throws IOException {
			this.ex = ex;
			method = ex.getRequestMethod();
			String p = ex.getRequestURI().getRawPath().replaceAll("/+", "/");
			path = p.length() > 1 && p.endsWith("/") ? p.substring(0, p.length() - 1) : p;
			parse(ex.getRequestURI().getRawQuery());
			InputStream in = ex.getRequestBody();
			if ("gzip".equalsIgnoreCase(ex.getRequestHeaders().getFirst("Content-Encoding")))
				in = new GZIPInputStream(in);
			body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
			if (!body.startsWith("{"))
				parse(body);
		}

		void parse(String q) {
			if (q == null || q.isEmpty())
				return;
			for (String kv : q.split("&")) {
				int eq = kv.indexOf('=');
				params.put(dec(eq < 0 ? kv : kv.substring(0, eq)), eq < 0 ? "" : dec(kv.substring(eq + 1)));
			}
		}

		String dec(String s) {
			return URLDecoder.decode(s, StandardCharsets.UTF_8);
		}

		String p(String name) {
			return params.get(name);
		}

		boolean flag(String name) {
			return Set.of("1", "true", "on").contains(String.valueOf(p(name)).toLowerCase());
		}

		void required(Map<String, List<String>> errors, String... names) {
			for (String n : names)
				if (blank(p(n)))
					err(errors, n, REQUIRED);
		}

		boolean at(String m, String pattern) {
			if (!method.equals(m))
				return false;
			Matcher x = PATTERNS.computeIfAbsent(pattern,
					k -> Pattern.compile(k.replace("{n}", "(-?\\d{1,9})").replace("{s}", "([^/]+)"))).matcher(path);
			if (!x.matches())
				return false;
			g = new String[x.groupCount() + 1];
			for (int k = 0; k <= x.groupCount(); k++)
				g[k] = x.group(k);
			return true;
		}

		int n(int k) {
			return Integer.parseInt(g[k]);
		}

		String base() {
			String host = ex.getRequestHeaders().getFirst("Host");
			return "http://" + (host != null ? host : "localhost:" + http.getAddress().getPort());
		}

		String sid() {
			for (String c : String.join(";", ex.getRequestHeaders().getOrDefault("Cookie", List.of())).split(";"))
				if (c.trim().startsWith("sessionid="))
					return c.trim().substring(10);
			return null;
		}

		User optUser() {
			String sid = sid();
			Long expires = sid == null ? null : store.sessionExpiry.get(sid);
			return expires == null || expires < System.currentTimeMillis() ? null : store.sessions.get(sid);
		}

		User user() {
			if (blank(sid()))
				throw text(400, "Authentication required");
			User u = optUser();
			if (u == null)
				throw new Reply(403, JSON, Json.write(obj("detail", "session expired")));
			return u;
		}

		Car car(int index) {
			User u = user();
			if (index < 1 || index > u.cars.size())
				throw notFound();
			return u.cars.get(index - 1);
		}

		Reply route() throws IOException {
			if (at("POST", "/api/login"))
				return login();
			if (at("GET", "/api/login")) {
				User u = new User();
				store.users.add(u);
				return json(obj("success", true, "sessionid", store.newSession(u)));
			}
			if (at("POST", "/api/register"))
				return register();
			if (at("GET", "/api/profile"))
				return json(store.profileJson(user()));
			if (at("POST", "/api/profile/city")) {
				User u = user();
				City c = store.cities.get(num(p("id")));
				if (c == null)
					throw notFound();
				u.city = c.id();
				return json(store.cityJson(c));
			}
			if (at("POST", "/api/profile/password/change"))
				return changePassword();
			if (at("GET", "/api/profile/phone/verify"))
				return phoneVerify();
			if (at("GET", "/api/cities"))
				return json(store.cities.values().stream().map(c -> obj("id", c.id(), "name", c.name())).toList());
			if (at("GET", "/api/makes"))
				return json(store.makes.values().stream()
						.map(m -> obj("id", m.id(), "name", m.name(), "small_logo_url", "/media/makes/" + m.id() + ".png")).toList());
			if (at("GET", "/json/make"))
				return json(store.makes.values().stream().collect(Collectors.toMap(m -> "" + m.id(), Make::name)));
			if (at("GET", "/json/make/{n}")) {
				Make make = store.makes.get(n(1));
				if (make == null)
					throw notFound();
				return json(obj("models", store.models.values().stream().filter(m -> m.make() == make)
						.collect(Collectors.toMap(m -> "" + m.id(), m -> m.name(), (a, b) -> a, LinkedHashMap::new))));
			}
			if (at("GET", "/json/model/{n}")) {
				if (!store.models.containsKey(n(1)))
					throw notFound();
				Set<Integer> years = new TreeSet<>();
				store.versions.values().stream().filter(v -> v.model().id() == n(1))
						.forEach(v -> { for (int y = v.from(); y <= v.to(); y++) years.add(y); });
				return json(obj("years", years));
			}
			if (at("GET", "/json/model/{n}/{n}")) {
				if (!store.models.containsKey(n(1)))
					throw notFound();
				int year = n(2);
				return json(obj("versions", store.versions.values().stream()
						.filter(v -> v.model().id() == n(1) && v.from() <= year && year <= v.to())
						.collect(Collectors.toMap(v -> "" + v.id(), Version::name, (a, b) -> a, LinkedHashMap::new))));
			}
			if (at("POST", "/api/profile/car"))
				return newCar();
			if (at("GET", "/api/profile/car/{n}"))
				return json(store.carJson(car(n(1))));
			if (at("POST", "/api/profile/car/{n}/version")) {
				Car c = car(n(1));
				Version v = store.versions.get(num(p("version_id")));
				if (v == null || v.model() != c.version.model() || c.year < v.from() || c.year > v.to())
					return json(obj("success", false, "message", "This version does not match the car's model and year."));
				c.version = v;
				return json(obj("success", true, "car", store.carJson(c)));
			}
			if (at("POST", "/api/profile/car/{n}/mileage"))
				return mileage(car(n(1)));
			if (at("POST", "/api/profile/car/{n}/remove")) {
				Car c = car(n(1));
				user().cars.remove(c);
				store.bookings.values().stream().filter(b -> b.car == c && Set.of("new", "confirmed", "updated").contains(b.status))
						.forEach(b -> b.status = "cancelled");
				return ok();
			}
			if (at("GET", "/api/profile/car/{n}/expenses"))
				return expenses(car(n(1)));
			if (at("POST", "/api/profile/car/{n}/expenses"))
				return saveExpense(car(n(1)), null);
			if (at("POST", "/api/profile/car/{n}/expenses/{n}"))
				return saveExpense(car(n(1)), expense(car(n(1)), n(2)));
			if (at("DELETE", "/api/profile/car/{n}/expenses/{n}")) {
				Car c = car(n(1));
				c.expenses.remove(expense(c, n(2)));
				return ok();
			}
			if (at("GET", "/api/profile/car/{n}/expenses_statistics"))
				return json(Store.stats(car(n(1)), types(), date(p("since")), date(p("till"))));
			if (at("POST", "/api/profile/car/{n}/insurance/kasko/calculation"))
				return kasko(car(n(1)));
			if (at("POST", "/api/profile/car/{n}/insurance/osago/calculation"))
				return osago(car(n(1)));
			if (at("GET", "/api/service-types"))
				return json(store.categories.entrySet().stream().map(e -> obj("category", e.getValue(), "category_id", e.getKey(),
						"objects", store.items.values().stream().filter(i -> i.category() == e.getKey())
								.map(i -> store.itemJson(i.id())).toList())).toList());
			if (at("GET", "/api/services/{n}")) {
				City c = store.cities.get(n(1));
				if (c == null)
					throw notFound();
				return json(obj("city", store.cityJson(c), "services", store.centers.values().stream()
						.filter(s -> s.city() == c.id()).map(s -> store.centerJson(s, base())).toList()));
			}
			if (at("GET", "/api/service/{n}"))
				return json(store.centerJson(center(n(1)), base()));
			if (at("POST", "/api/service-centers/suggest"))
				return suggest();
			if (at("POST", "/api/service-centers/{n}/review"))
				return review();
			if (at("POST", "/api/car/propose"))
				return propose();
			if (at("POST", "/api/car/{n}/time_booking/{n}")) {
				User u = user();
				Map<String, List<String>> errors = new LinkedHashMap<>();
				Booking b = book(u, car(n(1)), center(n(2)), errors);
				return b == null ? fail(errors) : json(obj("success", true, "timebooking", store.bookingJson(b)));
			}
			if (at("GET", "/api/profile/timebookings")) {
				User u = user();
				return json(store.bookings.values().stream().filter(b -> b.user == u)
						.sorted(Comparator.comparingInt((Booking b) -> b.id).reversed()).map(store::bookingJson).toList());
			}
			if (at("POST", "/api/profile/timebookings/{n}/cancel")) {
				Booking b = booking(n(1));
				if (!Set.of("new", "confirmed", "updated").contains(b.status))
					return json(obj("success", false));
				b.status = "cancelled";
				return json(obj("success", true, "timebooking", store.bookingJson(b)));
			}
			if (at("POST", "/api/profile/timebookings/{n}/user_confirmation"))
				return confirmTime(booking(n(1)));
			if (at("GET", "/api/accessory-categories"))
				return accCategories();
			if (at("GET", "/api/accessory-models"))
				return accModels();
			if (at("GET", "/api/accessories")) {
				Set<String> ids = p("model") == null ? null : new HashSet<>(Arrays.asList(p("model").split("\\|")));
				User u = optUser();
				return json(accessories(accCar()).stream().filter(a -> ids == null || ids.contains("" + a.model().id()))
						.map(a -> store.accessoryJson(a, u)).toList());
			}
			if (at("POST", "/api/order/{n}"))
				return order();
			if (at("GET", "/widget/{n}/mas") || at("POST", "/widget/{n}/mas"))
				return widget(center(n(1)));
			if (at("GET", "/media/.+"))
				return image();
			if (at("GET", "/calendar/v3/users/me/calendarList")) {
				googleAuth();
				return json(obj("kind", "calendar#calendarList", "items", store.calendars.entrySet().stream()
						.map(e -> obj("kind", "calendar#calendarListEntry", "id", e.getKey(), "summary", e.getValue())).toList()));
			}
			if (at("POST", "/calendar/v3/calendars/{s}/events")) {
				googleAuth();
				if (!store.calendars.containsKey(dec(g[1])))
					throw new Reply(404, JSON, Json.write(obj("error", obj("code", 404, "message", "Not Found"))));
				store.calendarEvents.add(body);
				// Google Calendar answers an insert with the whole created event resource; this
				// stub returns only the kind and a counter id.
				return json(obj("kind", "calendar#event", "id", "event" + store.calendarEvents.size()));
			}
			throw notFound();
		}

		Reply login() {
			String login = p("email") != null ? p("email") : p("username") != null ? p("username") : p("login");
			User u = blank(login) ? null : login.contains("@") ? store.user(login)
					: store.users.stream().filter(x -> login.equals(x.username)).findFirst()
							.orElse(store.users.stream().filter(x -> login.equals(x.showingName)).findFirst().orElse(null));
			if (u == null || u.password == null || !u.password.equals(p("password")))
				return json(obj("success", false, "errors", obj("__all__", List.of("Incorrect e-mail or password."))));
			return json(obj("success", true, "sessionid", store.newSession(u)));
		}

		Reply register() {
			Map<String, List<String>> errors = new LinkedHashMap<>();
			String email = p("email"), p1 = p("password1");
			if (email == null || !email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+"))
				err(errors, "email", "Enter a valid e-mail address.");
			else if (store.user(email) != null)
				err(errors, "email", "A user with this e-mail already exists.");
			checkNewPassword(errors, "password1", "password2");
			if (!errors.isEmpty())
				return fail(errors);
			User u = new User();
			u.email = email;
			u.password = p1;
			u.username = u.showingName = email.substring(0, email.indexOf('@'));
			store.users.add(u);
			return ok();
		}

		void checkNewPassword(Map<String, List<String>> errors, String field1, String field2) {
			String p1 = p(field1);
			if (p1 == null || p1.length() < 6)
				err(errors, field1, "The password must have at least 6 characters.");
			else if (!p1.equals(p(field2)))
				err(errors, field2, "The two passwords do not match.");
		}

		Reply changePassword() {
			User u = user();
			Map<String, List<String>> errors = new LinkedHashMap<>();
			String p1 = p("new_password1");
			if (u.password == null || !u.password.equals(p("old_password")))
				err(errors, "old_password", "The old password is incorrect.");
			checkNewPassword(errors, "new_password1", "new_password2");
			if (!errors.isEmpty())
				return fail(errors);
			u.password = p1;
			return ok();
		}

		Reply phoneVerify() {
			User u = user();
			String phone = p("phone"), code = p("code");
			if (phone == null || !phone.matches("\\+7 \\(\\d{3}\\) \\d{3}-\\d{4}"))
				return json(obj("code_sent", false, "code_correct", false, "error_message", "Incorrect phone number format."));
			if (code == null) {
				Code c = new Code(u, phone, String.format("%04d", random.nextInt(10000)), System.currentTimeMillis());
				codes.add(c);
				System.out.println("[SyroniaServer] verification code for " + phone + ": " + c.code());
				return json(obj("code_sent", true, "code_correct", false, "error_message", null));
			}
			if (!useCode(u, phone, code))
				return json(obj("code_sent", false, "code_correct", false, "error_message", ""));
			u.phone = phone;
			return json(obj("code_sent", false, "code_correct", true, "error_message", null));
		}

		/** A code is good for 30 minutes and once; a used code verifies the phone for the user. */
		boolean useCode(User u, String phone, String code) {
			Code c = codes.stream().filter(x -> x.user() == u && x.phone().equals(phone)).reduce((a, b) -> b).orElse(null);
			if (c == null || !c.code().equals(code.trim()) || System.currentTimeMillis() - c.created() > 30 * 60 * 1000)
				return false;
			codes.remove(c);
			u.verifiedPhones.add(phone);
			return true;
		}

		Reply newCar() {
			User u = user();
			Version v = store.versions.get(num(p("version_id")));
			int year = num(p("year"));
			if (v == null || year < v.from() || year > v.to())
				throw text(400, "Unknown version or year");
			if (u.cars.size() >= u.maxCars)
				throw text(400, "Car limit reached");
			Car c = new Car();
			c.version = v;
			c.year = year;
			c.unit = "mi".equals(p("mileage_unit")) ? "mi" : "km";
			c.vin = p("vin") == null ? "" : p("vin");
			if (num(p("mileage")) > 0)
				c.readings.add(new Reading(num(p("mileage")), LocalDate.now()));
			u.cars.add(c);
			return json(store.carsJson(u));
		}

		Reply mileage(Car c) {
			String value = p("value") == null ? "" : p("value").trim();
			Reading last = latest(c);
			if (!value.matches("\\d{1,9}") || last != null && Integer.parseInt(value) < last.value())
				return json(obj("success", false, "error", "incorrect mileage value"));
			Reading r = new Reading(Integer.parseInt(value), LocalDate.now());
			c.readings.add(r);
			return json(obj("success", true, "mileage", obj("value", r.value(), "date", r.date().toString())));
		}

		Expense expense(Car c, int id) {
			return c.expenses.stream().filter(x -> x.id == id).findFirst().orElseThrow(SyroniaServer::notFound);
		}

		Set<String> types() {
			return p("type") == null ? null : new HashSet<>(Arrays.asList(p("type").split("\\|")));
		}

		Reply expenses(Car c) {
			Set<String> types = types();
			LocalDate since = date(p("since")), till = date(p("till"));
			String order = p("order_by") == null ? "-date" : p("order_by");
			Comparator<Expense> cmp = switch (order.replace("-", "")) {
			case "value" -> Comparator.comparingDouble((Expense x) -> x.value);
			case "type" -> Comparator.comparing((Expense x) -> x.type);
			default -> Comparator.comparing((Expense x) -> x.date);
			};
			cmp = cmp.thenComparingInt(x -> x.id);
			int limit = num(p("limit"));
			return json(c.expenses.stream().filter(x -> (types == null || types.contains(x.type))
							&& (since == null || !x.date.isBefore(since)) && (till == null || !x.date.isAfter(till)))
					.sorted(order.startsWith("-") ? cmp.reversed() : cmp).skip(Math.max(0, num(p("offset"))))
					.limit(limit > 0 ? limit : Long.MAX_VALUE).map(Store::expenseJson).toList());
		}

		Reply saveExpense(Car c, Expense x) {
			String type = p("type"), liters = p("fuelling_liters");
			LocalDate date = date(p("date"));
			double value = dbl(p("value")), l = blank(liters) ? 0 : dbl(liters);
			int mileage = p("mileage") == null ? 0 : num(p("mileage"));
			String error = !EXPENSE_TYPES.contains(type) ? "Unknown expense type."
					: date == null ? "Enter a valid date."
					: !(value > 0) ? "Enter a positive value."
					: !(l >= 0 && l <= 1000) ? "Enter from 0 to 1000 liters."
					: mileage < 0 ? "Enter a valid mileage." : null;
			if (error != null)
				return json(obj("success", false, "errors", error));
			if (x == null) {
				x = new Expense();
				x.id = store.nextExpense++;
				c.expenses.add(x);
			}
			x.type = type;
			x.date = date;
			x.value = value;
			x.liters = type.equals("fuelling") ? l : 0;
			x.mileage = mileage;
			x.note = p("note") == null ? "" : p("note");
			Store.track(c, mileage, date);
			return json(obj("success", true, "expense", Store.expenseJson(x)));
		}

		/** OSAGO's drivers factor (1.0-1.8), validating the driver fields. */
		double drivers(Map<String, List<String>> errors, String general) {
			if (flag("multidrive"))
				return 1.8;
			int count = num(p("drivers-count"));
			if (count < 1)
				err(errors, general, "Add a driver or choose the multidrive programme.");
			double k = 1;
			for (int d = 0; d < count; d++) {
				String pre = "drivers-" + d + "-";
				required(errors, pre + "gender");
				int age = num(p(pre + "age")), experience = num(p(pre + "driving_experience"));
				if (age < 18 || age > 100)
					err(errors, pre + "age", "Enter an age from 18 to 100.");
				else if (experience < 0 || experience > age - 17)
					err(errors, pre + "driving_experience", "The experience must be from 0 to " + (age - 17) + " years.");
				k = Math.max(k, age < 22 && experience < 3 ? 1.8 : age < 22 ? 1.7 : experience < 3 ? 1.6 : 1.0);
			}
			return k;
		}

		/** The period factor: the first number in the text, read as months. */
		double period(String s) {
			int months = num(s);
			return months <= 0 || months >= 10 ? 1.0 : 0.5 + 0.05 * months;
		}

		Reply kasko(Car c) {
			Map<String, List<String>> errors = new LinkedHashMap<>();
			required(errors, "insurance_period", "registration_region", "deductible", "owner_type", "risk_type", "sum_insured");
			int sum = num(p("sum_insured"));
			if (!blank(p("sum_insured")) && (sum < 1000 || sum > 9000000))
				err(errors, "sum_insured", "Enter a sum from 1000 to 9000000.");
			double drivers = flag("multidrive") ? 1.15 : drivers(errors, "non_field");
			if (!errors.isEmpty())
				return fail(errors);
			double factor = Math.max(0.6, 1 - Math.max(0, num(p("deductible"))) * 5.0 / sum) * drivers
					* period(p("insurance_period")) * (flag("aggregate_insurance") ? 0.95 : 1)
					* (flag("consider_depreciation") ? 1.05 : 1) * (flag("insurer_service_center") ? 1.1 : 1);
			List<Object> companies = new ArrayList<>(), info = new ArrayList<>();
			for (Insurer i : store.insurers.values()) {
				int once = (int) Math.round(sum * i.rate() / 100 * factor), parts = (int) Math.round(once * 1.04);
				Map<String, Object> company = obj("id", i.id(), "name", i.name(), "reparation_without_references",
						i.reparation(), "required_alarms", i.alarms());
				// An insurer that sells no payment plans online is listed without them.
				if (i.plans())
					company.put("payments", List.of(
							obj("id", 1, "credit", obj("months", 0, "description", null, "payments", 1),
									"value", obj("amount", once, "percent", Store.round(once * 100.0 / sum))),
							obj("id", 2, "credit", obj("months", 12, "description", "in 4 instalments", "payments", 4),
									"value", obj("amount", parts, "percent", Store.round(parts * 100.0 / sum)))));
				companies.add(company);
				info.add(obj("id", i.id(), "name", i.name(), "full_name", i.fullName(), "rating", i.rating(), "min_price", once));
			}
			return json(obj("success", true, "result", obj("companies", companies, "companies_info", info)));
		}

		Reply osago(Car c) {
			Map<String, List<String>> errors = new LinkedHashMap<>();
			required(errors, "duration", "car_registration", "owner_type");
			double kvs = drivers(errors, "drivers-count");
			if (!errors.isEmpty())
				return fail(errors);
			int region = num(p("car_registration")), power = num(c.version.engine()[6]);
			double kt = region == 77 ? 2.0 : region == 78 ? 1.8 : 1.3;
			double km = power <= 70 ? 1.0 : power <= 100 ? 1.1 : power <= 120 ? 1.2 : power <= 150 ? 1.4 : 1.6;
			long price = Math.round(4000 * kt * kvs * km * period(p("duration")));
			return json(obj("success", true, "result", obj("price", obj("value", price, "currency", "RUB"))));
		}

		Center center(int id) {
			Center s = store.centers.get(id);
			if (s == null)
				throw notFound();
			return s;
		}

		void emailIfAnonymous(User u, Map<String, List<String>> errors) {
			if (u.email == null && (p("email") == null || !p("email").matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")))
				err(errors, "email", "Enter a valid e-mail address.");
		}

		void rating(Map<String, List<String>> errors) {
			int rating = num(p("rating"));
			if (rating < 0 || rating > 5)
				err(errors, "rating", "Choose a rating from 0 to 5.");
		}

		Reply review() {
			User u = user();
			Center s = center(n(1));
			Map<String, List<String>> errors = new LinkedHashMap<>();
			rating(errors);
			required(errors, "text");
			emailIfAnonymous(u, errors);
			if (!errors.isEmpty())
				return fail(errors);
			s.reviews().add(new Review(num(p("rating")), LocalDateTime.now().format(Store.DATE_TIME), p("text").trim(), null, null));
			return ok();
		}

		Reply suggest() {
			User u = user();
			Map<String, List<String>> errors = new LinkedHashMap<>();
			rating(errors);
			required(errors, "title", "address");
			if (!store.cities.containsKey(num(p("city"))))
				err(errors, "city", "Choose a city.");
			emailIfAnonymous(u, errors);
			if (!errors.isEmpty())
				return fail(errors);
			store.suggestions.add(new HashMap<>(params));
			return ok();
		}

		Reply propose() {
			User u = user();
			Map<String, List<String>> errors = new LinkedHashMap<>();
			required(errors, "make", "model");
			if (!blank(p("year")) && !p("year").trim().matches("\\d{4}"))
				err(errors, "year", "Enter a year of 4 digits.");
			if (p("engine_type") != null && !ENGINE_TYPES.contains(p("engine_type")))
				err(errors, "engine_type", "Unknown engine type.");
			if (p("body_style") != null && !BODY_STYLES.contains(p("body_style")))
				err(errors, "body_style", "Unknown body style.");
			emailIfAnonymous(u, errors);
			if (!errors.isEmpty())
				return fail(errors);
			store.carProposals.add(new HashMap<>(params));
			return ok();
		}

		/** A new booking from the in-app booking form and from the widget, or null with the errors filled. */
		Booking book(User u, Car c, Center s, Map<String, List<String>> errors) {
			if (!s.booking())
				err(errors, "__all__", "This service centre takes no bookings.");
			int start = num(p("start_time")), end = num(p("end_time")), item = num(p("services"));
			LocalDate date = date(p("date"));
			String phone = p("client_phone_number"), code = p("verification_code");
			if (start < 0 || start > 47)
				err(errors, "start_time", "Choose a start time.");
			else if (end <= start || end > 47)
				err(errors, "end_time", "The end must come after the start.");
			else if (s.start() != null && (slot(start).compareTo(s.start()) < 0 || slot(end).compareTo(s.end()) > 0))
				err(errors, "start_time", "Choose a time from " + s.start() + " to " + s.end() + ".");
			if (date == null || !date.isAfter(LocalDate.now()))
				err(errors, "date", "Choose a date after today.");
			if (!s.items().contains(item))
				err(errors, "services", "This service centre does not offer this service.");
			required(errors, "client_name");
			if (blank(phone) || !(blank(code) ? u.verifiedPhones.contains(phone) : errors.isEmpty() && useCode(u, phone, code)))
				err(errors, "client_phone_number", "The phone number is not verified.");
			if (!errors.isEmpty())
				return null;
			Booking b = new Booking();
			b.id = store.nextBooking++;
			b.user = u;
			b.car = c;
			b.center = s;
			b.date = date;
			b.start = slot(start);
			b.end = slot(end);
			b.items = List.of(item);
			b.extra = p("extra_info") == null ? "" : p("extra_info");
			b.name = p("client_name");
			b.phone = phone;
			b.added = LocalDateTime.now().format(Store.DATE_TIME);
			store.bookings.put(b.id, b);
			return b;
		}

		Booking booking(int id) {
			User u = user();
			Booking b = store.bookings.get(id);
			if (b == null || b.user != u)
				throw notFound();
			return b;
		}

		Reply confirmTime(Booking b) {
			String choice = p("datetime_choices");
			Proposal chosen = b.proposals.stream().filter(x -> x.id() == num(choice)).findFirst().orElse(null);
			if (!b.status.equals("updated") || !"cancel".equals(choice) && chosen == null)
				return json(obj("success", false));
			b.status = chosen == null ? "cancelled" : "confirmed";
			if (chosen != null)
				b.confirmed = chosen.date() + " " + chosen.time();
			b.proposals = new ArrayList<>();
			return json(obj("success", true, "timebooking", store.bookingJson(b)));
		}

		/** The session user's car named by car_index, or null (no filter) without one. */
		Car accCar() {
			User u = optUser();
			int i = num(p("car_index"));
			return u != null && i >= 1 && i <= u.cars.size() ? u.cars.get(i - 1) : null;
		}

		List<Accessory> accessories(Car c) {
			int category = num(p("category")), make = num(p("make"));
			return store.accessories.values().stream().filter(a -> Store.fits(a, c)
					&& (p("category") == null || a.model().category() == category)
					&& (p("make") == null || a.model().make() != null && a.model().make().id() == make)).toList();
		}

		Reply accCategories() {
			Car c = accCar();
			List<Object> out = new ArrayList<>();
			for (Store.Category cat : store.accCategories.values()) {
				List<Accessory> list = store.accessories.values().stream()
						.filter(a -> a.model().category() == cat.id() && Store.fits(a, c)).toList();
				Map<Make, Long> makes = list.stream().filter(a -> a.model().make() != null)
						.collect(Collectors.groupingBy(a -> a.model().make(), LinkedHashMap::new,
						Collectors.counting()));
				if (!list.isEmpty())
					out.add(obj("id", cat.id(), "parent_id", cat.parent(), "models_count",
							list.stream().map(Accessory::model).distinct().count(), "title", cat.title(),
							"makes", makes.entrySet().stream().map(e -> obj("id", e.getKey().id(),
									"accessories_count", e.getValue(), "name", e.getKey().name())).toList()));
			}
			return json(out);
		}

		Reply accModels() {
			String phrase = p("phrase") == null ? "" : p("phrase").toLowerCase();
			Map<AccModel, List<Accessory>> models = accessories(accCar()).stream()
					.filter(a -> (a.model().title() + "\n" + a.model().modelName() + "\n" + a.model().article())
							.toLowerCase().contains(phrase))
					.collect(Collectors.groupingBy(Accessory::model, LinkedHashMap::new, Collectors.toList()));
			String order = p("order_by") == null ? "title" : p("order_by");
			Comparator<Map<String, Object>> cmp = order.endsWith("price")
					? Comparator.comparingDouble(m -> (Double) m.get("min_price"))
					: Comparator.comparing(m -> (String) m.get("title"));
			int limit = num(p("limit"));
			return json(models.entrySet().stream().map(e -> store.accModelJson(e.getKey(), e.getValue()))
					.sorted(order.startsWith("-") ? cmp.reversed() : cmp).skip(Math.max(0, num(p("offset"))))
					.limit(limit > 0 ? limit : Long.MAX_VALUE).toList());
		}

		Reply order() {
			User u = user();
			Offer o = store.offers.get(n(1));
			if (o == null)
				throw notFound();
			Map<String, List<String>> errors = new LinkedHashMap<>();
			required(errors, "client_name");
			if (num(p("quantity")) < 1)
				err(errors, "quantity", "Enter a quantity of 1 or more.");
			if (!u.verifiedPhones.contains(p("client_phone_number")))
				err(errors, "client_phone_number", "The phone number is not verified.");
			if (!errors.isEmpty())
				return fail(errors);
			Map<String, String> row = new HashMap<>(params);
			row.put("offer", "" + o.id());
			row.put("user", String.valueOf(u.email));
			store.orders.add(row);
			return ok();
		}

		/**
		 * Google Calendar validates the OAuth token and answers 401 for a bad one; this stub
		 * accepts any Authorization header and answers 401 only when the header is missing.
		 */
		void googleAuth() {
			if (ex.getRequestHeaders().getFirst("Authorization") == null)
				throw new Reply(401, JSON, Json.write(obj("error", obj("code", 401, "message", "Login Required"))));
		}

		Reply image() throws IOException {
			boolean thumb = path.contains("_t.");
			BufferedImage img = new BufferedImage(thumb ? 48 : 160, thumb ? 36 : 120, BufferedImage.TYPE_INT_RGB);
			Color color = new Color(path.replace("_t.", ".").hashCode() & 0xffffff);
			for (int y = 0; y < img.getHeight(); y++)
				for (int x = 0; x < img.getWidth(); x++)
					img.setRGB(x, y, (x + y) % 16 < 8 ? color.getRGB() : color.brighter().getRGB());
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			ImageIO.write(img, "png", out);
			return new Reply(200, "image/png", out.toByteArray());
		}

		/** The booking widget page: a form that books a time for the user of the session cookie. */
		Reply widget(Center s) {
			User u = optUser();
			StringBuilder page = new StringBuilder("<!DOCTYPE html><html><head><meta charset=\"utf-8\">"
					+ "<meta name=\"viewport\" content=\"width=device-width\"><title>Booking</title></head><body><h1>")
					.append(h(s.name())).append("</h1><p>").append(h(s.address())).append("</p>");
			int index = num(p("car_index"));
			if (u == null || index < 1 || index > u.cars.size())
				return new Reply(200, "text/html; charset=utf-8", page.append("<p>Please log in in the app and choose a car.</p></body></html>").toString());
			if (method.equals("POST")) {
				Map<String, List<String>> errors = new LinkedHashMap<>();
				Booking b = book(u, u.cars.get(index - 1), s, errors);
				if (b != null)
					return new Reply(200, "text/html; charset=utf-8", page.append("<p id=\"booked\">Booking ").append(b.id)
							.append(" is sent: ").append(b.date).append(' ').append(b.start).append('-').append(b.end)
							.append(". The service centre will confirm it.</p></body></html>").toString());
				page.append("<ul class=\"errors\">");
				errors.values().forEach(l -> l.forEach(m -> page.append("<li>").append(h(m)).append("</li>")));
				page.append("</ul>");
			}
			StringBuilder times = new StringBuilder();
			for (int k = 0; k < 48; k++)
				times.append("<option value=\"").append(k).append("\">").append(slot(k)).append("</option>");
			page.append("<form method=\"post\" action=\"/widget/").append(s.id()).append("/mas\">")
					.append("<input type=\"hidden\" name=\"car_index\" value=\"").append(index).append("\">")
					.append("<p>Date <input name=\"date\" type=\"date\" value=\"").append(LocalDate.now().plusDays(1)).append("\"></p>")
					.append("<p>From <select name=\"start_time\">").append(times).append("</select> to <select name=\"end_time\">")
					.append(times).append("</select></p><p>Service <select name=\"services\">");
			s.items().forEach(i -> page.append("<option value=\"").append(i).append("\">").append(h(store.items.get(i).title())).append("</option>"));
			page.append("</select></p><p>Name <input name=\"client_name\" value=\"").append(h(u.firstName)).append("\"></p>")
					.append("<p>Phone <input name=\"client_phone_number\" value=\"").append(h(u.phone)).append("\"></p>")
					.append("<p>Code <input name=\"verification_code\"></p><p>Work <textarea name=\"extra_info\"></textarea></p>")
					.append("<p><button type=\"submit\">Book</button></p></form></body></html>");
			return new Reply(200, "text/html; charset=utf-8", page.toString());
		}
	}
}
