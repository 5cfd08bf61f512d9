// Stand-in for the app's dispatch API server: answers the app's tasks over HTTP from drivers,
// bookings and MIJ broadcasts kept as JSON data (stubs/sample-data.json).
package apiserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.LocalDateTime;
import java.time.YearMonth;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ApiServer {

	static final DateTimeFormatter FMT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
	static final double MIN_CREDIT = 2.0;
	static final String[] FIELDS = {"id", "booking_ref", "from_point", "dest_point", "pickup_point",
			"booking_type", "booking_country", "est_fare", "est_fare_max", "commission", "tips",
			"points_from_booking", "customer_phone"};

	private final LocalDateTime start = LocalDateTime.now().withNano(0);
	private final JSONObject data;
	private final HttpServer server;

	public static void main(String[] args) throws Exception {
		String file = args.length > 0 ? args[0] : "stubs/sample-data.json";
		int port = args.length > 1 ? Integer.parseInt(args[1]) : 18089;
		start(port, file);
		System.out.println("ApiServer on 127.0.0.1:" + port + " with " + file);
	}

	public static ApiServer start(int port, String dataFile) throws IOException, JSONException {
		return new ApiServer(port, dataFile);
	}

	ApiServer(int port, String dataFile) throws IOException, JSONException {
		data = new JSONObject(new String(Files.readAllBytes(Paths.get(dataFile)), StandardCharsets.UTF_8));
		for (JSONObject b : all("bookings"))
			b.put("pickup_datetime", pickup(b));
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	/** The live data: drivers, bookings, mij, version. Changes show in the next answer. */
	public JSONObject data() {
		return data;
	}

	private synchronized void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		String task = path.substring(path.lastIndexOf('/') + 1);
		String type = "application/json";
		int code = 200;
		String out;
		try {
			if (task.equals("version.txt")) {
				type = "text/plain";
				out = data.optInt("version") + "\n";
			} else if (task.equals("driver.apk")) {
				type = "application/vnd.android.package-archive";
				out = "PK\u0003\u0004driver apk stand-in";
			} else if (task.equals("topup")) {
				String q = ex.getRequestURI().getQuery();
				JSONObject d = driver(q != null && q.startsWith("session=") ? q.substring(8) : "");
				type = "text/html";
				code = d == null ? 403 : 200;
				out = d == null ? "<html><body><h1>Top-up</h1><p>Invalid session.</p></body></html>"
						: "<html><body><h1>Top-up</h1><p>Driver: " + d.optString("driver_name") + "</p><p>Balance: RM "
								+ money(d.optDouble("prepaid_balance", 0)) + "</p></body></html>";
			} else {
				String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim();
				JSONArray res = answer(task, body.isEmpty() ? new JSONObject() : new JSONObject(body));
				code = res == null ? 404 : 200;
				out = res == null ? "[]" : res.toString();
			}
		} catch (JSONException e) {
			code = 400;
			out = "[]";
		}
		byte[] bytes = out.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, bytes.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(bytes);
		}
	}

	JSONArray answer(String task, JSONObject q) throws JSONException {
		String p1 = p(q, 1), p2 = p(q, 2);
		JSONObject d = driver(p1);
		JSONArray res = new JSONArray();
		switch (task) {
		case "tskCheckIMEI":
			return one("imeiflag", find("drivers", "imei", p1) != null ? 1 : 0);
		case "tskLoginIMEI":
			return new JSONArray().put(login(find("drivers", "imei", p1), p2));
		case "tskUpdateIMEI": {
			JSONObject u = find("drivers", "username", p1);
			if (u == null)
				u = find("drivers", "email", p1);
			if (u == null || !u.optString("password").equals(p2))
				return one("return", "autherror");
			if (u.optString("status").equals("notactivated"))
				return one("return", "notactivated");
			String imei = u.optString("imei");
			if (!imei.isEmpty() && !imei.equals(p(q, 3)))
				return one("return", "haveimei");
			JSONObject r = login(u, p(q, 4));
			if (r.has("taxi_type_id"))
				u.put("imei", p(q, 3));
			return new JSONArray().put(r);
		}
		case "tsk_forgot_password":
			return one("return", find("drivers", "email", p1) != null ? "sent" : "unknown");
		case "tsk_check_status":
			return one("driverStatus", d == null ? "ERROR.NO.DRIVER.FOUND" : d.optString("status"));
		case "tsk_check_balance": {
			double bal = d == null ? 0 : d.optDouble("prepaid_balance", 0);
			return one("return", d == null ? "app_key error" : bal >= MIN_CREDIT ? "pass" : "insufficient",
					"balance", bal, "booking_points", d == null ? 0 : d.optInt("booking_points"));
		}
		case "tsk_list_booking":
		case "tsk_count_listbooking": {
			double lng = num(p1), lat = num(p2), range = num(p(q, 3));
			int taxi = (int) num(p(q, 4));
			for (JSONObject b : sorted(all("bookings"))) {
				double km = km(lat, lng, b.optDouble("latitude"), b.optDouble("longitude"));
				if (is(b, "pending") && !aa(b) && b.optInt("taxi_type_id") == taxi && km <= range)
					res.put(row(b).put("distance", Math.round(km * 100) / 100.0));
			}
			if (task.equals("tsk_count_listbooking"))
				return one("bookings", res.length());
			return res.length() == 0 ? one("return", "No Customers Found") : res;
		}
		case "tsk_list_my_booking":
			for (JSONObject b : mine(d, p2)) {
				JSONObject r = row(b);
				res.put(r.put("boking_ref", r.remove("booking_ref")));
			}
			return res.length() == 0 ? one("bookings", "No Bookings Found") : res;
		case "tsk_count_mybooking":
			return one("count", mine(d, p2).size());
		case "tsk_count_aabooking":
			return one("booking_type", "aa", "count", d == null ? 0 : aaPending(d.optInt("taxi_type_id")).size());
		case "tsk_aa_list_booking": {
			JSONObject k = driver(p2);
			if (k != null && k.optInt("aa_lane") != 0)
				for (JSONObject b : aaPending((int) num(p1)))
					res.put(row(b));
			return res;
		}
		case "tsk_list_specific_booking":
		case "tsk_list_specific_booking_popup": {
			JSONObject b = find("bookings", "booking_ref", p1);
			if (b == null || !statuses(p2).contains(b.optString("status")))
				return one("return", "No Booking Found");
			JSONObject r = row(b).put("return", "Booking Found").put("contact", b.optString("customer_phone"));
			JSONObject k = driver(p(q, 3));
			if (k != null)
				r.put("prepaid_balance", k.optDouble("prepaid_balance", 0)).put("booking_points", k.optInt("booking_points"));
			return res.put(r);
		}
		case "tsk_pick_customer":
			return res.put(take(d, find("bookings", "booking_ref", p2)));
		case "tsk_cancel_booking": {
			JSONObject b = find("bookings", "booking_ref", p2);
			if (!owns(d, b))
				return one("return", "app_key error");
			if (ChronoUnit.SECONDS.between(LocalDateTime.now(), at(b)) <= 3600)
				return one("return", "time_too_short");
			b.put("status", "canceled");
			return one("return", "canceled");
		}
		case "tsk_driver_arrived": {
			JSONObject b = find("bookings", "booking_ref", p2);
			if (!owns(d, b))
				return one("return", "app_key error");
			b.put("arrived", true);
			return one("return", "arrived");
		}
		case "tsk_doconfirm": {
			JSONObject b = find("bookings", "booking_ref", p2);
			if (d == null || b == null || b.optInt("driver_id", -1) != d.optInt("id"))
				return one("return", "fail", "code", 901);
			if (!is(b, "confirmed"))
				return one("return", "fail", "code", 902);
			b.put("status", "completed");
			return one("return", "success", "code", 100);
		}
		case "tsk_input_code": {
			JSONObject b = null;
			for (JSONObject x : all("bookings"))
				if (String.valueOf(x.optInt("id")).equals(p2))
					b = x;
			boolean ok = b != null && !p1.isEmpty() && p1.equalsIgnoreCase(b.optString("customer_code"));
			if (ok)
				b.put("code_verified", true);
			return one("return", ok ? "Code verification successful" : "Code does not match this booking");
		}
		case "tsk_send_track":
			if (d == null)
				return one("return", "app_key error");
			d.put("last_lat", num(p2)).put("last_lng", num(p(q, 3))).put("last_track", LocalDateTime.now().format(FMT));
			return one("return", "updated");
		case "tsk_logout":
			if (d == null)
				return one("return", "fail");
			d.put("logged_in", false);
			return one("return", "loggedout");
		case "tsk_driver_details":
			if (d == null)
				return one("return", "app_key error");
			return one("driver_name", d.optString("driver_name"), "taxi_no", d.optString("taxi_no"),
					"driver_phone", d.optString("driver_phone"), "driver_email", d.optString("email"),
					"prepaid_balance", money(d.optDouble("prepaid_balance", 0)),
					"booking_points", String.valueOf(d.optInt("booking_points")),
					"aa_deposit", money(d.optDouble("aa_deposit", 0)));
		case "tsk_driver_history":
			return history(d, (int) num(p2));
		case "tsk_MIJ_checknum":
		case "tsk_MIJ_response":
			return mij(task.equals("tsk_MIJ_response"), d, p2);
		default:
			return null;
		}
	}

	private JSONObject login(JSONObject d, String apid) throws JSONException {
		if (d == null)
			return new JSONObject().put("return", "null");
		String st = d.optString("status");
		if (st.equals("notactivated") || st.startsWith("suspend"))
			return new JSONObject().put("return", st.equals("notactivated") ? st : "suspended");
		d.put("apid", apid).put("logged_in", true);
		return new JSONObject().put("return", d.optString("drv_key")).put("taxi_type_id", d.optInt("taxi_type_id"))
				.put("aa_lane", d.optInt("aa_lane"));
	}

	/** Reasons: 0 no longer pending, 1 balance below the commission (min 2), 2 app key or lane,
	 *  99 driver not active, 399 too few booking points (points_deducted = points needed). */
	private JSONObject take(JSONObject d, JSONObject b) throws JSONException {
		JSONObject r = new JSONObject().put("return", "fail").put("points_deducted", 0);
		if (d == null)
			return r.put("return", "app_key error").put("reason", 2);
		String st = d.optString("status");
		if (!st.equals("active") && !st.equals("demo"))
			return r.put("reason", 99);
		if (b == null || !is(b, "pending"))
			return r.put("reason", 0);
		if (aa(b) && d.optInt("aa_lane") != 1)
			return r.put("reason", 2);
		double bal = d.optDouble("prepaid_balance", 0), comm = b.optDouble("commission", 0);
		int pts = b.optInt("points_from_booking"), mine = d.optInt("booking_points");
		if (bal < Math.max(comm, MIN_CREDIT))
			return r.put("reason", 1);
		if (mine < pts)
			return r.put("reason", 399).put("points_deducted", pts);
		b.put("status", "confirmed").put("driver_id", d.optInt("id"));
		d.put("prepaid_balance", Math.round((bal - comm) * 100) / 100.0).put("booking_points", mine - pts);
		return r.put("return", "PushDriver").put("points_deducted", pts);
	}

	/** months 0: the current month; n > 0: the n months before it. Completed and cancelled jobs. */
	private JSONArray history(JSONObject d, int months) throws JSONException {
		YearMonth now = YearMonth.now();
		YearMonth from = months == 0 ? now : now.minusMonths(months), to = months == 0 ? now : now.minusMonths(1);
		List<JSONObject> rows = new ArrayList<>();
		for (JSONObject b : sorted(all("bookings"))) {
			YearMonth m = YearMonth.from(at(b));
			if (d != null && b.optInt("driver_id", -1) == d.optInt("id") && (is(b, "completed") || is(b, "canceled"))
					&& !m.isBefore(from) && !m.isAfter(to))
				rows.add(0, b);
		}
		JSONArray res = new JSONArray();
		for (JSONObject b : rows)
			res.put(new JSONObject().put("return", rows.size()).put("booking_ref", b.optString("booking_ref"))
					.put("from_point", b.optString("from_point")).put("dest_point", b.optString("dest_point"))
					.put("pickup_date_time", pickup(b)).put("status", b.optString("status")));
		return rows.isEmpty() ? one("return", 0) : res;
	}

	/** Codes: 100 ok, 901 unknown driver, 902 no active broadcast, 903 broadcast full,
	 *  910 (count) nobody more needed. */
	private JSONArray mij(boolean respond, JSONObject d, String answer) throws JSONException {
		JSONObject m = null;
		for (JSONObject x : all("mij"))
			if (m == null && x.optBoolean("active"))
				m = x;
		if (d == null)
			return one("return", "app_key error", "code", 901);
		if (m == null)
			return one("return", "no broadcast found", "code", 902);
		if (!m.has("accepted"))
			m.put("accepted", new JSONArray());
		JSONArray acc = m.getJSONArray("accepted");
		boolean already = false;
		for (int i = 0; i < acc.length(); i++)
			already |= acc.optInt(i) == d.optInt("id");
		int left = Math.max(0, m.optInt("needed") - acc.length());
		if (!respond)
			return one("return", String.valueOf(left), "code", left > 0 ? 100 : 910);
		if (!already && left == 0)
			return one("return", "full", "code", 903);
		if (!already && answer.equals("1"))
			acc.put(d.optInt("id"));
		return one("return", answer.equals("1") ? "accepted" : "declined", "code", 100);
	}

	private JSONObject row(JSONObject b) throws JSONException {
		JSONObject r = new JSONObject();
		for (String k : FIELDS)
			r.put(k, b.opt(k));
		return r.put("pickup_datetime", pickup(b)).put("latitude", b.optString("latitude"))
				.put("longitude", b.optString("longitude"))
				.put("time_tag", ChronoUnit.MINUTES.between(LocalDateTime.now(), at(b)) <= 60 ? 1 : 0);
	}

	private List<JSONObject> mine(JSONObject d, String status) {
		List<JSONObject> l = new ArrayList<>();
		for (JSONObject b : sorted(all("bookings")))
			if (d != null && b.optInt("driver_id", -1) == d.optInt("id") && statuses(status).contains(b.optString("status")))
				l.add(b);
		return l;
	}

	private List<JSONObject> aaPending(int taxi) {
		List<JSONObject> l = new ArrayList<>();
		for (JSONObject b : sorted(all("bookings")))
			if (aa(b) && is(b, "pending") && b.optInt("taxi_type_id") == taxi)
				l.add(b);
		return l;
	}

	private boolean owns(JSONObject d, JSONObject b) {
		return d != null && b != null && is(b, "confirmed") && b.optInt("driver_id", -1) == d.optInt("id");
	}

	/** A driver named by device IMEI or by app key. */
	private JSONObject driver(String id) {
		JSONObject d = find("drivers", "imei", id);
		return d != null ? d : find("drivers", "drv_key", id);
	}

	private JSONObject find(String list, String field, String value) {
		for (JSONObject x : all(list))
			if (!value.isEmpty() && value.equalsIgnoreCase(x.optString(field)))
				return x;
		return null;
	}

	private List<JSONObject> all(String list) {
		List<JSONObject> l = new ArrayList<>();
		JSONArray a = data.optJSONArray(list);
		for (int i = 0; a != null && i < a.length(); i++)
			l.add(a.optJSONObject(i));
		return l;
	}

	private List<JSONObject> sorted(List<JSONObject> l) {
		l.sort((a, b) -> pickup(a).compareTo(pickup(b)));
		return l;
	}

	/** The stored "yyyy-MM-dd HH:mm:ss", else the server start plus pickup_offset_min. */
	private String pickup(JSONObject b) {
		String s = b.optString("pickup_datetime");
		return s.isEmpty() ? start.plusMinutes(b.optLong("pickup_offset_min")).format(FMT) : s;
	}

	private LocalDateTime at(JSONObject b) {
		return LocalDateTime.parse(pickup(b), FMT);
	}

	private static boolean is(JSONObject b, String status) {
		return b.optString("status").equals(status);
	}

	private static boolean aa(JSONObject b) {
		return b.optString("booking_type").equals("aa");
	}

	private static List<String> statuses(String s) {
		return Arrays.asList(s.replace("'", "").split("\\s*,\\s*"));
	}

	private static double km(double lat1, double lng1, double lat2, double lng2) {
		double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
		double a = Math.pow(Math.sin(dLat / 2), 2)
				+ Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
		return 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
	}

	private static String p(JSONObject q, int n) {
		Object v = q.opt("param" + n);
		return v == null || v == JSONObject.NULL ? "" : String.valueOf(v).trim();
	}

	private static double num(String s) {
		try {
			return Double.parseDouble(s);
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	private static String money(double v) {
		return String.format(Locale.US, "%.2f", v);
	}

	private static JSONArray one(Object... kv) throws JSONException {
		JSONObject o = new JSONObject();
		for (int i = 0; i < kv.length; i += 2)
			o.put((String) kv[i], kv[i + 1]);
		return new JSONArray().put(o);
	}
}
