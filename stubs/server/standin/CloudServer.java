// Stand-in for the cloud service, for tests and the start example; not the real cloud.
package standin;

import static standin.HomeServer.keys;
import static standin.HomeServer.list;
import static standin.HomeServer.obj;
import static standin.HomeServer.set;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps the account, articles, illuminants and device tags of a JSON data file in memory and
 * answers the cloud calls that the app sends (DssService, the login handlers, MaterialMasterService,
 * DimWizardService, TaggingService) in the cloud envelope
 * {"ReturnCode":0,"ReturnMessage":"","Response":{...}}. Application tokens live in the home
 * stand-in: GetRelayLinkAndToken enables a new one there, every other call needs an appToken that
 * it has enabled.
 * Also serves the pages the answers link to: img/EAN.png (the article's image file), and
 * info/X, service/X, config/X (a small HTML page). Tags are kept per lower-cased dsid.
 * Return codes: 0 ok, 1 missing or bad parameter, 2 not found, 3 unknown call, 4 wrong
 * credentials, 26 dimming curve transfer under way, 98 invalid token.
 * One lock (this) guards all state, the HTTP threads and the accessors alike.
 */
public class CloudServer {

	private static final String ACCESS = "/public/accessmanagement/v1_0/RemoteConnectivity/";
	private static final String ILLUMINANTS = "/public/MaterialMaster/v1_0/IlluminantService/";
	private static final String TAGGING = "/public/Tagging/v1_0/TaggingService/";
	private static final String[] TAG_PARAMS = { "Value", "ValueShortName", "UnitShortName" };

	/** How long after a dimming curve transfer started another one for the device answers 26. */
	public volatile long transferMillis = 2000;

	private final HomeServer home;
	private final Path dataDirectory;
	private final JSONObject account;
	private final JSONArray articles;
	private final JSONArray illuminants;
	private final JSONObject properties;

	// lower-cased dsid -> property short name -> tag
	private final Map<String, JSONObject> tags = new HashMap<String, JSONObject>();
	// lower-cased dsid -> "illuminant id/curve id", and when that transfer started
	private final Map<String, String> transfers = new HashMap<String, String>();
	private final Map<String, Long> transferStarts = new HashMap<String, Long>();
	private final Set<String> vdcTokens = new HashSet<String>();
	private final List<String> requests = new ArrayList<String>();

	private HttpServer http;

	public CloudServer(String dataFile, HomeServer home) {
		JSONObject data;
		try {
			data = new JSONObject(new String(Files.readAllBytes(Paths.get(dataFile)), StandardCharsets.UTF_8));
		}
		catch (IOException | JSONException e) {
			throw new IllegalArgumentException("Cannot read the cloud data from " + dataFile, e);
		}
		this.home = home;
		dataDirectory = Paths.get(dataFile).toAbsolutePath().getParent();
		account = data.optJSONObject("account");
		articles = data.optJSONArray("articles");
		illuminants = data.optJSONArray("illuminants");
		properties = data.optJSONObject("properties");
		JSONObject seeded = data.optJSONObject("tags");
		if (account == null || articles == null || illuminants == null || properties == null || seeded == null) {
			throw new IllegalArgumentException(dataFile + " needs account, articles, illuminants, properties and tags");
		}
		for (String dsid : keys(seeded)) {
			for (JSONObject tag : list(seeded.optJSONArray(dsid))) {
				set(tags(dsid), tag.optString("PropertyShortName"), tag);
			}
		}
	}

	/**
	 * Listens on 127.0.0.1 at the given port (0: any free port) and returns the port; '{url}' in
	 * the tag values becomes url().
	 */
	public synchronized int start(int port) throws IOException {
		http = HomeServer.listen(port, "CloudServer", this::handle);
		for (JSONObject deviceTags : tags.values()) {
			for (String name : keys(deviceTags)) {
				JSONObject tag = deviceTags.optJSONObject(name);
				for (String key : keys(tag)) {
					set(tag, key, tag.optString(key).replace("{url}", url()));
				}
			}
		}
		return http.getAddress().getPort();
	}

	public synchronized String url() {
		return HomeServer.url(http);
	}

	public void stop() {
		HomeServer.stop(http);
	}

	/** The live tags of a device (property short name -> tag), made empty first if there are none. */
	public synchronized JSONObject tags(String dsid) {
		String key = dsid.toLowerCase();
		if (!tags.containsKey(key)) {
			tags.put(key, new JSONObject());
		}
		return tags.get(key);
	}

	/** "illuminant id/dimming curve id" of the last transfer to the device; null if there was none. */
	public synchronized String transferredCurve(String dsid) {
		return transfers.get(dsid.toLowerCase());
	}

	/** Whether GetVdcToken handed out the token. */
	public synchronized boolean isVdcToken(String token) {
		return vdcTokens.contains(token);
	}

	/** Each request received, in order: the path, a space and its decoded params but appToken and password. */
	public synchronized List<String> requests() {
		return new ArrayList<String>(requests);
	}

	private void handle(HttpExchange exchange) throws IOException {
		Map<String, String> params = new LinkedHashMap<String, String>();
		String path = HomeServer.read(exchange, params);

		int status = 200;
		String contentType = "application/json; charset=utf-8";
		byte[] bytes;
		synchronized (this) {
			StringBuilder line = new StringBuilder(path);
			String separator = " ";
			for (Map.Entry<String, String> param : params.entrySet()) {
				if (!param.getKey().equals("appToken") && !param.getKey().equals("password")) {
					line.append(separator).append(param.getKey()).append('=').append(param.getValue());
					separator = "&";
				}
			}
			requests.add(line.toString());
			String[] parts = path.split("/", 3);
			String page = parts.length == 3 ? parts[1] : "";
			if (path.startsWith("/public/")) {
				String answer;
				try {
					answer = answer(path, params).toString();
				}
				catch (Failure e) {
					answer = envelope(e.code, e.getMessage(), null).toString();
				}
				catch (RuntimeException e) {
					answer = envelope(1, e.toString(), null).toString();
				}
				bytes = answer.getBytes(StandardCharsets.UTF_8);
			}
			else if (page.equals("img") && image(parts[2]) != null) {
				contentType = "image/png";
				bytes = image(parts[2]);
			}
			else if (page.equals("info") || page.equals("service") || page.equals("config")) {
				contentType = "text/html; charset=utf-8";
				String signedIn = page.equals("config") ? "<p>" + (vdcTokens.contains(params.get("token")) ? "Signed in" : "Not signed in") + "</p>" : "";
				bytes = ("<!DOCTYPE html><html><head><title>" + page + "</title></head><body><h1>" + page + " " + escape(parts[2])
						+ "</h1>" + signedIn + "<p>Stand-in page of the cloud stand-in.</p></body></html>").getBytes(StandardCharsets.UTF_8);
			}
			else {
				status = 404;
				contentType = "text/plain; charset=utf-8";
				bytes = ("Not found: " + path).getBytes(StandardCharsets.UTF_8);
			}
		}

		exchange.getResponseHeaders().set("Content-Type", contentType);
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	private JSONObject answer(String path, Map<String, String> params) {
		if (path.equals(ACCESS + "GetRelayLinkAndToken")) {
			String user = need(params, "user");
			if (!account.optString("user").equalsIgnoreCase(user) || !account.optString("password").equals(need(params, "password"))) {
				return envelope(4, "Invalid credentials", null);
			}
			String token = newToken();
			home.enableApplicationToken(token);
			return ok(obj("RelayLink", home.url(), "Token", token));
		}
		if (!home.isApplicationTokenEnabled(params.get("appToken"))) {
			return envelope(98, "Invalid token", null);
		}

		switch (path) {
		case ACCESS + "GetVdcToken":
			String dssid = need(params, "dssid");
			if (!account.optString("dssid").equalsIgnoreCase(dssid)) {
				throw new Failure(2, "Unknown server " + dssid);
			}
			String vdcToken = newToken();
			vdcTokens.add(vdcToken);
			return ok(obj("Token", vdcToken));

		case "/public/MasterDataManagement/Article/v1_0/ArticleData/GetBasicArticleData":
			String ean = need(params, "ean");
			if (article(ean) == null) {
				throw new Failure(2, "Unknown article " + ean);
			}
			String base = url();
			return ok(obj("Article", obj("ImageHR", base + "img/" + ean + ".png", "ServiceLink", base + "service/" + ean,
					"Infolink", base + "info/" + ean, "ConfigLink", base + "config/" + ean)));

		case ILLUMINANTS + "GetIlluminants":
			device(params, "dSid");
			JSONArray answer = new JSONArray();
			for (JSONObject illuminant : list(illuminants)) {
				answer.put(obj("ID", illuminant.optInt("ID"), "EAN", illuminant.optString("EAN"), "DimmingCurves",
						illuminant.optJSONArray("DimmingCurves") != null ? illuminant.optJSONArray("DimmingCurves") : new JSONArray()));
			}
			return ok(obj("Illuminants", answer));

		case ILLUMINANTS + "CheckIlluminant":
			return ok(check(need(params, "dsid"), need(params, "gtin")));

		case "/public/dss/v1_1/DimWizard/TransferDimmingCurve":
			String key = device(params, "dsid");
			int illuminantId = intParam(params, "IlluminantID");
			int curveId = intParam(params, "DimmingCurveID");
			JSONObject illuminant = null;
			for (JSONObject candidate : list(illuminants)) {
				illuminant = candidate.optInt("ID", -1) == illuminantId ? candidate : illuminant;
			}
			boolean knownCurve = false;
			for (JSONObject curve : list(illuminant == null ? null : illuminant.optJSONArray("DimmingCurves"))) {
				knownCurve |= curve.optInt("ID", -1) == curveId;
			}
			if (!knownCurve) {
				throw new Failure(2, "Unknown illuminant " + illuminantId + " or dimming curve " + curveId);
			}
			long now = System.currentTimeMillis();
			Long started = transferStarts.get(key);
			if (started != null && now - started < transferMillis) {
				return envelope(26, "Transfer in progress", null);
			}
			transferStarts.put(key, now);
			transfers.put(key, illuminantId + "/" + curveId);
			return ok(new JSONObject());

		case TAGGING + "GetAllTags":
			JSONObject deviceTags = tags(device(params, "dsid"));
			JSONArray list = new JSONArray();
			for (String shortName : keys(deviceTags)) {
				list.put(deviceTags.optJSONObject(shortName));
			}
			return ok(obj("Tags", list));

		case TAGGING + "SetTag":
			key = device(params, "dsid");
			String name = need(params, "PropertyShortName");
			JSONObject property = properties.optJSONObject(name);
			if (property == null) {
				throw new Failure(2, "Unknown property " + name);
			}
			if (name.equals("MAX_POWER") && !need(params, "Value").trim().matches("\\d+")) {
				throw new Failure(1, "MAX_POWER needs a whole number of watts");
			}
			JSONObject tag = obj("PropertyShortName", name);
			for (String field : keys(property)) {
				set(tag, field, property.opt(field));
			}
			need(params, "Value");
			for (String field : TAG_PARAMS) {
				if (params.containsKey(field)) {
					set(tag, field, params.get(field));
				}
			}
			set(tags(key), name, tag);
			return ok(new JSONObject());

		case TAGGING + "DeleteTag":
			key = device(params, "dsid");
			name = need(params, "PropertyShortName");
			if (tags(key).remove(name) == null) {
				throw new Failure(2, "The device has no tag " + name);
			}
			return ok(new JSONObject());

		default:
			throw new Failure(3, "Unknown call " + path);
		}
	}

	/**
	 * Compares the illuminant (by EAN) with the device's SOCKET_TYPE and MAX_POWER tags: it fits
	 * when the socket types are equal and its power is at most the device's maximum.
	 */
	private JSONObject check(String dsid, String gtin) {
		JSONObject illuminant = null;
		for (JSONObject candidate : list(illuminants)) {
			illuminant = candidate.optString("EAN").equals(gtin) ? candidate : illuminant;
		}
		JSONObject deviceTags = tags.containsKey(dsid.toLowerCase()) ? tags.get(dsid.toLowerCase()) : new JSONObject();
		JSONObject socketTag = deviceTags.optJSONObject("SOCKET_TYPE");
		JSONObject powerTag = deviceTags.optJSONObject("MAX_POWER");
		String socket = socketTag == null ? "" : socketTag.optString("ValueShortName", socketTag.optString("Value"));
		String power = powerTag == null ? "" : powerTag.optString("Value").trim();

		String fitting;
		if (illuminant == null || !illuminant.has("socketType") || !illuminant.has("power")) {
			fitting = "no_check_missing_illuminant_data";
		}
		else if (socket.isEmpty() || !power.matches("\\d{1,9}") || Integer.parseInt(power) <= 0) {
			fitting = "no_check_missing_device_data";
		}
		else {
			boolean socketFits = socket.equals(illuminant.optString("socketType"));
			boolean powerFits = illuminant.optInt("power") <= Integer.parseInt(power);
			fitting = socketFits && powerFits ? "fits" : socketFits ? "no_fit_max_power_no_match"
					: powerFits ? "no_fit_socket_type_no_match" : "no_fit_socket_type_max_power";
		}
		JSONObject device = home.device(dsid);
		return obj("DeviceDimmableResult", device != null && device.optInt("outputMode") == 22 ? "Green" : "Red",
				"FittingCheckResult", fitting, "IlluminantDimmingResult", illuminant == null ? "Red" : illuminant.optString("dimming", "Red"));
	}

	/** The lower-cased dsid of the param, which must name a device of the home stand-in. */
	private String device(Map<String, String> params, String name) {
		String dsid = need(params, name);
		if (home.device(dsid) == null) {
			throw new Failure(2, "Unknown device " + dsid);
		}
		return dsid.toLowerCase();
	}

	/** The image file of the article named "EAN.png"; null if there is none. */
	private byte[] image(String name) {
		JSONObject article = name.endsWith(".png") ? article(name.substring(0, name.length() - 4)) : null;
		try {
			return article == null ? null : Files.readAllBytes(dataDirectory.resolve(article.optString("image")));
		}
		catch (IOException e) {
			return null;
		}
	}

	private JSONObject article(String ean) {
		for (JSONObject article : list(articles)) {
			if (article.optString("ean").equals(ean)) {
				return article;
			}
		}
		return null;
	}

	private static String newToken() {
		return UUID.randomUUID().toString().replace("-", "");
	}

	private static String need(Map<String, String> params, String name) {
		String value = params.get(name);
		if (value == null || value.isEmpty()) {
			throw new Failure(1, "Missing parameter " + name);
		}
		return value;
	}

	private static int intParam(Map<String, String> params, String name) {
		try {
			return Integer.parseInt(need(params, name).trim());
		}
		catch (NumberFormatException e) {
			throw new Failure(1, "Not a number: " + name);
		}
	}

	private static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	private static JSONObject ok(JSONObject response) {
		return envelope(0, "", response);
	}

	private static JSONObject envelope(int code, String message, JSONObject response) {
		JSONObject envelope = obj("ReturnCode", code, "ReturnMessage", message);
		if (response != null) {
			set(envelope, "Response", response);
		}
		return envelope;
	}

	/** Answered as the envelope with its code and message. */
	private static final class Failure extends RuntimeException {
		private static final long serialVersionUID = 1L;
		final int code;

		Failure(int code, String message) {
			super(message);
			this.code = code;
		}
	}
}
