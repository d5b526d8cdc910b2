// Stand-in for the store server (see StoreServer): computes each reply from the request and the
// data folder, read afresh for every request:
//   files/...             the catalog files (issue lists, recommend, EULA, map, beacons), served as
//                         they are, "{{authority}}" replaced by the request's own host:port and
//                         "{{files}}" by this folder's files/ path; covers and content packages
//                         (mcm/<issue>.zip) byte for byte;
//   cms/store.properties  the store's records (Google accounts' in-app issues and subscriptions,
//                         Play purchase tokens it can verify, digital-ID accounts);
//   cms/search/<id>.txt   the text of an issue, one line a page, for GetSearchIssue.php.
// The records are never changed by a request: a purchase is registered ("00") only when the store
// can verify it, and what a restore returns is only what the records hold.
package standin.store;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class StoreHandler implements HttpHandler {
	private static final String CMS = "/cms/IF/";

	private final File dataDir;

	StoreHandler(File dataDir) {
		this.dataDir = dataDir;
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		try {
			String path = exchange.getRequestURI().getPath();
			String body = read(exchange.getRequestBody());
			if (path.startsWith("/files/") && "GET".equals(exchange.getRequestMethod())) {
				serveFile(exchange, path);
			} else if (path.startsWith(CMS) && "POST".equals(exchange.getRequestMethod())) {
				String reply = cms(path.substring(CMS.length()), form(body), body);
				if (reply != null) {
					reply = reply.replace("{{authority}}", exchange.getRequestHeaders().getFirst("Host"));
				}
				send(exchange, reply == null ? 404 : 200, reply == null ? "" : reply);
			} else {
				send(exchange, 404, "");
			}
		} finally {
			exchange.close();
		}
	}

	private void serveFile(HttpExchange exchange, String path) throws IOException {
		File file = new File(dataDir, path.substring(1));
		if (path.contains("..") || !file.isFile()) {
			send(exchange, 404, "");
			return;
		}
		if (path.endsWith(".png") || path.endsWith(".zip")) {
			// Images (covers) and content packages go out byte for byte.
			byte[] image = java.nio.file.Files.readAllBytes(file.toPath());
			exchange.sendResponseHeaders(200, image.length);
			OutputStream output = exchange.getResponseBody();
			output.write(image);
			output.close();
			return;
		}
		// "{{files}}" becomes this folder's files/ path: the issue lists give their contents as
		// file:// packages, which the viewer opens where they lie, as on the device's storage.
		String host = exchange.getRequestHeaders().getFirst("Host");
		String files = new File(dataDir, "files").getAbsolutePath();
		send(exchange, 200, read(new FileInputStream(file)).replace("{{authority}}", host).replace("{{files}}", files));
	}

	private String cms(String call, Map<String, String> form, String body) throws IOException {
		Properties store = new Properties();
		InputStreamReader reader = new InputStreamReader(new FileInputStream(new File(dataDir, "cms/store.properties")), StandardCharsets.UTF_8);
		try {
			store.load(reader);
		} finally {
			reader.close();
		}
		String book = store.getProperty("book_id");
		boolean bookMatches = book.equals(form.get("bookId")) || book.equals(form.get("book_id"));
		String googleId = form.get("googleId");

		switch (call) {
			case "AndroidRestoreReceipt.php": {
				if (!bookMatches || isEmpty(googleId)) {
					return "{\"resultCode\":\"10\"}";
				}
				List<String[]> subs = subscriptions(store, googleId);
				String inapp = store.getProperty("inapp." + googleId);
				if (subs.isEmpty() && inapp == null) {
					return "{\"resultCode\":\"20\"}";
				}
				StringBuilder periods = new StringBuilder();
				for (String[] sub : subs) {
					periods.append(periods.length() > 0 ? "," : "").append('[').append(sub[2]).append(',').append(sub[3]).append(']');
				}
				return "{\"resultCode\":\"00\",\"subs\":[" + periods + "],\"inapp\":" + jsonList(inapp) + "}";
			}
			case "AndroidSubscription.php": {
				if (!bookMatches || isEmpty(googleId)) {
					return "{\"resultCode\":\"10\"}";
				}
				String[] latest = null;
				for (String[] sub : subscriptions(store, googleId)) {
					if (latest == null || Long.parseLong(sub[3]) > Long.parseLong(latest[3])) {
						latest = sub;
					}
				}
				if (latest == null) {
					return "{\"resultCode\":\"20\"}";
				}
				return "{\"resultCode\":\"00\",\"productId\":" + quote(latest[0]) + ",\"orderId\":" + quote(latest[1])
						+ ",\"purchaseTime\":" + latest[2] + ",\"validUntilTime\":" + latest[3]
						+ ",\"notificationId\":" + quote(latest[4]) + ",\"purchaseToken\":" + quote(latest[5])
						+ ",\"developerPayload\":" + quote(latest[6]) + "}";
			}
			case "AndroidRegist.php": {
				if (!bookMatches || isEmpty(googleId)) {
					return "{\"resultCode\":\"10\"}";
				}
				String token = form.get("purchaseToken");
				String payload = form.get("developerPayload");
				// A purchase is verified when the store knows its token for this product. A free
				// item (no token, a "Free_" payload) costs nothing and needs none.
				boolean verified = !isEmpty(token) && String.valueOf(form.get("productId")).equals(store.getProperty("token." + token));
				boolean free = isEmpty(token) && payload != null && payload.startsWith("Free_");
				if (!verified && !free) {
					return "{\"resultCode\":\"30\"}";
				}
				return "{\"resultCode\":\"00\",\"validUntilTime\":0}";
			}
			case "SubscriptionList.php": {
				String account = form.get("account");
				String record = account == null ? null : store.getProperty("did." + account);
				if (!bookMatches || record == null) {
					return "{\"result\":\"1002\"}";
				}
				String[] fields = (record + "||").split("\\|", -1);
				if (!fields[0].equals(form.get("password"))) {
					return "{\"result\":\"1001\"}";
				}
				StringBuilder issues = new StringBuilder();
				appendIssues(issues, fields[1], false);
				appendIssues(issues, fields[2], true);
				return "{\"result\":\"0\",\"issues\":[" + issues + "],\"overdownloaded\":[]}";
			}
			case "checkSubscription.php":
				if (!bookMatches) {
					return "{\"result\":\"1\"}";
				}
				return "{\"result\":\"0\",\"password\":" + quote(store.getProperty("did_password", "false")) + "}";
			case "BannerLogUpload.php": {
				Matcher taps = Pattern.compile("\"banner_id\"\\s*:\\s*\\d+").matcher(body);
				boolean ok = body.contains("\"book_id\":" + quote(book)) && taps.find();
				return "{\"result\":" + (ok ? 0 : 1) + "}";
			}
			case "AppLogUpload.php":
				return result(bookMatches && has(form, "issue_id", "log_body"));
			case "DeviceInfoUpload.php":
				return result(bookMatches && has(form, "device_type", "os_ver"));
			case "LocationUpload.php":
				return result(bookMatches && has(form, "issue_id", "is_trial") && isNumber(form.get("lat")) && isNumber(form.get("lon")));
			case "AndroidPushRegist.php":
			case "AndroidPushUnRegist.php":
				return result(bookMatches && has(form, "regId"));
			case "GetSearchIssue.php":
				return searchIssue(form.get("issue_id"), form.get("search"));
			default:
				return null;
		}
	}

	/**
	 * The pages of cms/search/<issue>.txt (one line a page, numbered from 1) that hold the words, as
	 * JSON with each place and up to 10 characters around it; empty when none does.
	 */
	private String searchIssue(String issueId, String query) throws IOException {
		File text = new File(dataDir, "cms/search/" + issueId + ".txt");
		if (isEmpty(query) || isEmpty(issueId) || issueId.contains("..") || !text.isFile()) {
			return "";
		}
		String[] lines = read(new FileInputStream(text)).split("\n");
		StringBuilder pages = new StringBuilder();
		for (int page = 1; page <= lines.length; page++) {
			String line = lines[page - 1];
			StringBuilder matches = new StringBuilder();
			for (int at = line.indexOf(query); at >= 0; at = line.indexOf(query, at + query.length())) {
				matches.append(matches.length() > 0 ? "," : "")
						.append("{\"prefix\":").append(quote(line.substring(Math.max(0, at - 10), at)))
						.append(",\"match\":").append(quote(query))
						.append(",\"suffix\":").append(quote(line.substring(at + query.length(), Math.min(line.length(), at + query.length() + 10)))).append('}');
			}
			if (matches.length() > 0) {
				String image = "http://{{authority}}/files/search/" + issueId + "/" + page + ".png";
				pages.append(pages.length() > 0 ? "," : "").append("{\"page_id\":").append(quote(issueId + "-" + page))
						.append(",\"page_no\":").append(page).append(",\"thumbnail\":").append(quote(image))
						.append(",\"image\":").append(quote(image)).append(",\"matches\":[").append(matches).append("]}");
			}
		}
		return pages.length() == 0 ? "" : "{\"issue_id\":" + quote(issueId) + ",\"pages\":[" + pages + "]}";
	}

	/**
	 * subs.<googleId> = productId|orderId|purchaseTime|validUntilTime|notificationId|token|payload;...
	 */
	private static List<String[]> subscriptions(Properties store, String googleId) {
		List<String[]> subs = new ArrayList<>();
		String value = store.getProperty("subs." + googleId);
		if (!isEmpty(value)) {
			for (String sub : value.split(";")) {
				subs.add((sub + "||||||").split("\\|", -1));
			}
		}
		return subs;
	}

	private static void appendIssues(StringBuilder json, String ids, boolean removed) {
		for (String id : ids.split(",")) {
			if (!id.trim().isEmpty()) {
				json.append(json.length() > 0 ? "," : "").append("{\"issue_id\":").append(quote(id.trim())).append(",\"removed\":").append(removed).append('}');
			}
		}
	}

	private static String jsonList(String commaSeparated) {
		StringBuilder json = new StringBuilder("[");
		if (commaSeparated != null) {
			for (String item : commaSeparated.split(",")) {
				if (!item.trim().isEmpty()) {
					json.append(json.length() > 1 ? "," : "").append(quote(item.trim()));
				}
			}
		}
		return json.append(']').toString();
	}

	private static String result(boolean ok) {
		return ok ? "0" : "1";
	}

	private static boolean has(Map<String, String> form, String... keys) {
		for (String key : keys) {
			if (isEmpty(form.get(key))) {
				return false;
			}
		}
		return true;
	}

	private static boolean isNumber(String value) {
		try {
			Double.parseDouble(value);
			return true;
		} catch (RuntimeException e) {
			return false;
		}
	}

	private static boolean isEmpty(String value) {
		return value == null || value.isEmpty();
	}

	private static String quote(String value) {
		return "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
	}

	private static Map<String, String> form(String body) throws IOException {
		Map<String, String> form = new HashMap<>();
		for (String pair : body.split("&")) {
			int equals = pair.indexOf('=');
			try {
				if (equals > 0) {
					form.put(URLDecoder.decode(pair.substring(0, equals), "UTF-8"), URLDecoder.decode(pair.substring(equals + 1), "UTF-8"));
				}
			} catch (IllegalArgumentException notForm) {
				// A JSON body is not a form.
			}
		}
		return form;
	}

	private static String read(InputStream input) throws IOException {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			int count;
			while ((count = input.read(buffer)) >= 0) {
				bytes.write(buffer, 0, count);
			}
			return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
		} finally {
			input.close();
		}
	}

	private static void send(HttpExchange exchange, int status, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		if (bytes.length > 0) {
			OutputStream output = exchange.getResponseBody();
			output.write(bytes);
			output.close();
		}
	}
}
