// Stand-in for the home server's JSON API, for tests and the start example; not the real server.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps the apartment of a JSON data file in memory (server, zones with their groups, devices,
 * meters, user-defined events), answers every read from it and changes it on every command.
 * Calls and answers follow the app's own requests (DssService and the login handlers).
 * Device output state: "value" (offset 0, 0..255), "position" (offset 2, 0..65535, shades),
 * "angle" (offset 4, 0..255), "hue" 0..360, "saturation" and "brightness" 0..100, "on".
 * One lock (this) guards all state, the HTTP threads and the accessors alike.
 */
public class HomeServer {

	private static final String QUERY_ACTIVITIES = "/apartment/zones/*(ZoneID)/groups/*(group,lastCalledScene)/scenes/*(scene,name)";
	private static final String QUERY_CONNECTED_DEVICES = "/apartment/zones/*(ZoneID)/groups/*(group,connectedDevices)/devices/*(dSID,dSUID)/outputChannels/*(channelID)";
	private static final String QUERY_METERS = "/apartment/dSMeters/*(dSID,dSUID,DisplayID,energyMeterValue,present,name,powerConsumption,busMemberType)/capabilities(*)";
	private static final String QUERY_METER_CONSUMPTIONS = "/apartment/dSMeters/*(powerConsumption,dSUID,dSID)";
	private static final String QUERY_EVENTS = "/usr/events/*(name,id)";

	private static final String[] DEVICE_KEYS = { "id", "dSUID", "DisplayID", "name", "isPresent", "on", "outputMode",
			"groups", "productID", "GTIN", "OemEanNumber", "OemSerialNumber", "OemPartNumber", "meterDSID", "meterDSUID",
			"isVdcDevice", "hasActions" };
	private static final String[] METER_KEYS = { "dSID", "dSUID", "DisplayID", "energyMeterValue", "present", "name",
			"powerConsumption", "busMemberType", "capabilities" };
	// What saveScene keeps of each device and undoScene puts back
	private static final String[] OUTPUT_KEYS = { "on", "value", "position", "angle", "hue", "saturation", "brightness" };
	private static final String[] ACTION_SECTIONS = { "standardActions", "customActions", "deviceActions" };
	private static final List<String> CHANNELS = Arrays.asList("hue", "saturation", "brightness");

	private final JSONObject server;
	private final JSONArray zones;
	private final JSONArray devices;
	private final JSONArray meters;
	private final JSONArray events;

	private final Set<String> sessions = new HashSet<String>();
	// application token -> enabled
	private final Map<String, Boolean> applicationTokens = new HashMap<String, Boolean>();
	private final List<String> requests = new ArrayList<String>();
	private final List<Long> raisedEvents = new ArrayList<Long>();

	private HttpServer http;

	public HomeServer(String dataFile) {
		JSONObject data;
		try {
			data = new JSONObject(new String(Files.readAllBytes(Paths.get(dataFile)), StandardCharsets.UTF_8));
		}
		catch (IOException | JSONException e) {
			throw new IllegalArgumentException("Cannot read the apartment from " + dataFile, e);
		}
		server = data.optJSONObject("server");
		zones = data.optJSONArray("zones");
		devices = data.optJSONArray("devices");
		meters = data.optJSONArray("meters");
		events = data.optJSONArray("events");
		if (server == null || zones == null || devices == null || meters == null || events == null) {
			throw new IllegalArgumentException(dataFile + " needs server, zones, devices, meters and events");
		}
	}

	/**
	 * Listens on 127.0.0.1 at the given port (0: any free port) and returns the port.
	 */
	public synchronized int start(int port) throws IOException {
		http = listen(port, "HomeServer", this::handle);
		return http.getAddress().getPort();
	}

	public synchronized String url() {
		return url(http);
	}

	public void stop() {
		stop(http);
	}

	/**
	 * Listens on 127.0.0.1 at the given port (0: any free port) and hands each request to handler
	 * on a daemon thread of that name. Package-visible, like url(HttpServer) and stop(HttpServer),
	 * for the cloud stand-in.
	 */
	static HttpServer listen(int port, String threadName, HttpHandler handler) throws IOException {
		HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
		http.setExecutor(Executors.newCachedThreadPool(runnable -> {
			Thread thread = new Thread(runnable, threadName);
			thread.setDaemon(true);
			return thread;
		}));
		http.createContext("/", handler);
		http.start();
		return http;
	}

	static String url(HttpServer http) {
		return "http://127.0.0.1:" + http.getAddress().getPort() + "/";
	}

	/** Stops the server and its threads; nothing when it was never started. */
	static void stop(HttpServer http) {
		if (http != null) {
			http.stop(0);
			((ExecutorService) http.getExecutor()).shutdownNow();
		}
	}

	/** All session tokens become invalid; application tokens stay. */
	public synchronized void dropSessions() {
		sessions.clear();
	}

	/** Makes the token an enabled application token (loginApplication accepts it). */
	public synchronized void enableApplicationToken(String token) {
		applicationTokens.put(token, true);
	}

	/** Whether loginApplication accepts the token (the cloud stand-in checks its appToken here). */
	public synchronized boolean isApplicationTokenEnabled(String token) {
		return Boolean.TRUE.equals(applicationTokens.get(token));
	}

	/** All application tokens and all sessions become invalid. */
	public synchronized void dropApplicationTokens() {
		applicationTokens.clear();
		sessions.clear();
	}

	/** The live state of a device, by dSUID or dSID; null if there is none. */
	public synchronized JSONObject device(String id) {
		return find(devices, id, "id");
	}

	/** The live state of a zone (id, name, groups); null if there is none. */
	public synchronized JSONObject zone(int id) {
		for (JSONObject zone : list(zones)) {
			if (zone.optInt("id", -1) == id) {
				return zone;
			}
		}
		return null;
	}

	/**
	 * The live state of a group in a zone: lastCalledScene, scenes (scene number -> name), saved
	 * (scene number -> device id -> output state, written by saveScene); null if there is none.
	 */
	public synchronized JSONObject group(int zoneId, int groupId) {
		JSONObject zone = zone(zoneId);
		return zone == null ? null : group(zone, groupId, false);
	}

	/** The live state of a meter, by dSUID or dSID, with its powerConsumption brought up to date. */
	public synchronized JSONObject meter(String id) {
		JSONObject meter = find(meters, id, "dSID");
		if (meter != null) {
			meterPower(meter);
		}
		return meter;
	}

	/** Each request received, in order: the path, a space and its decoded params but the token. */
	public synchronized List<String> requests() {
		return new ArrayList<String>(requests);
	}

	/** The ids of the events raised through /json/event/raise, in order. */
	public synchronized List<Long> raisedEvents() {
		return new ArrayList<Long>(raisedEvents);
	}

	/** Reads the request's params (query and form body) into params; returns its path with repeated slashes collapsed. */
	static String read(HttpExchange exchange, Map<String, String> params) throws IOException {
		URI uri = exchange.getRequestURI();
		String path = uri.getRawPath();
		// A request for "//json/..." is read as a URI whose authority is "json"
		if (uri.getScheme() == null && uri.getRawAuthority() != null) {
			path = "/" + uri.getRawAuthority() + path;
		}
		parse(uri.getRawQuery(), params);
		String type = exchange.getRequestHeaders().getFirst("Content-Type");
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		if (type == null || type.contains("x-www-form-urlencoded")) {
			parse(body, params);
		}
		return path.replaceAll("/+", "/");
	}

	private void handle(HttpExchange exchange) throws IOException {
		Map<String, String> params = new LinkedHashMap<String, String>();
		String path = read(exchange, params);

		String answer;
		synchronized (this) {
			StringBuilder line = new StringBuilder(path);
			String separator = " ";
			for (Map.Entry<String, String> param : params.entrySet()) {
				if (!param.getKey().equals("token")) {
					line.append(separator).append(param.getKey()).append('=').append(param.getValue());
					separator = "&";
				}
			}
			requests.add(line.toString());
			try {
				answer = answer(path, params).toString();
			}
			catch (IllegalArgumentException e) {
				answer = error(e.getMessage()).toString();
			}
			catch (RuntimeException e) {
				answer = error(e.toString()).toString();
			}
		}

		byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		exchange.sendResponseHeaders(path.startsWith("/json/") ? 200 : 404, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	/**
	 * Splits on '&' only and each pair on its first '=', then decodes '+' and %XX once.
	 * Package-visible, like obj, set, list and keys, for the cloud stand-in.
	 */
	static void parse(String text, Map<String, String> params) {
		if (text == null || text.isEmpty()) {
			return;
		}
		for (String pair : text.split("&")) {
			if (!pair.isEmpty()) {
				int equals = pair.indexOf('=');
				params.put(decode(equals < 0 ? pair : pair.substring(0, equals)), equals < 0 ? "" : decode(pair.substring(equals + 1)));
			}
		}
	}

	private static String decode(String text) {
		try {
			return URLDecoder.decode(text, StandardCharsets.UTF_8);
		}
		catch (IllegalArgumentException e) {
			// a lone '%' stays as it came
			return text;
		}
	}

	private JSONObject answer(String path, Map<String, String> params) {
		if (!path.startsWith("/json/")) {
			return error("Not found: " + path);
		}
		switch (path) {
		case "/json/system/login":
			if (server.optString("user").equals(params.get("user")) && server.optString("password").equals(params.get("password"))) {
				return ok(obj("token", newSession()));
			}
			return error("Authentication failed");
		case "/json/system/requestApplicationToken":
			need(params, "applicationName");
			String applicationToken = UUID.randomUUID().toString().replace("-", "");
			applicationTokens.put(applicationToken, false);
			return ok(obj("applicationToken", applicationToken));
		case "/json/system/loginApplication":
			if (Boolean.TRUE.equals(applicationTokens.get(params.get("loginToken")))) {
				return ok(obj("token", newSession()));
			}
			return error("Application-Authentication failed");
		case "/json/system/version":
			return ok(obj("version", server.optString("version")));
		case "/json/system/getDSID":
			return ok(obj("dSID", server.optString("dSID")));
		default:
			break;
		}

		if (!sessions.contains(params.get("token"))) {
			return error("Invalid session");
		}
		JSONObject device = path.startsWith("/json/device/") ? deviceParam(params) : null;
		switch (path) {
		case "/json/system/enableToken":
			String token = need(params, "applicationToken");
			if (!applicationTokens.containsKey(token)) {
				return error("Unknown application token");
			}
			applicationTokens.put(token, true);
			return ok();

		case "/json/apartment/getStructure":
			return ok(structure());
		case "/json/apartment/getConsumption":
			int consumption = 0;
			for (JSONObject meter : list(meters)) {
				consumption += meterPower(meter);
			}
			return ok(obj("consumption", consumption));
		case "/json/property/query":
			return ok(query(need(params, "query")));
		case "/json/event/raise":
			// "parameter=id=1025" arrives as parameter "id=1025"; an encoded name as "parameter=id"
			need(params, "name");
			String eventId = params.get("parameter=id");
			for (String part : params.getOrDefault("parameter", "").split(";")) {
				if (part.startsWith("id=")) {
					eventId = part.substring(3);
				}
			}
			if (eventId == null) {
				return error("Missing parameter id");
			}
			raisedEvents.add(Long.parseLong(eventId.trim()));
			return ok();

		case "/json/zone/callScene":
			callScene(intParam(params, "id"), intParam(params, "groupID"), longParam(params, "sceneNumber"));
			return ok();
		case "/json/zone/undoScene":
			undoScene(intParam(params, "id"), intParam(params, "groupID"), longParam(params, "sceneNumber"));
			return ok();
		case "/json/zone/saveScene":
			int zoneId = intParam(params, "id");
			int groupId = intParam(params, "groupID");
			JSONObject group = group(zoneParam(zoneId), groupId, true);
			set(child(group, "saved"), String.valueOf(longParam(params, "sceneNumber")), snapshot(zoneDevices(zoneId, groupId)));
			return ok();
		case "/json/zone/setName":
			set(zoneParam(intParam(params, "id")), "name", need(params, "newName"));
			return ok();
		case "/json/zone/sceneSetName":
			group = group(zoneParam(intParam(params, "id")), intParam(params, "groupID"), true);
			set(child(group, "scenes"), String.valueOf(longParam(params, "sceneNumber")), need(params, "newName"));
			return ok();
		case "/json/structure/zoneAddDevice":
			zoneId = intParam(params, "zone");
			zoneParam(zoneId);
			if (zoneId == 0) {
				return error("A device cannot be added to zone 0");
			}
			set(deviceParam(params), "zone", zoneId);
			return ok();

		case "/json/device/turnOn":
			setOutput(device, levelOffset(device), levelOffset(device) == 2 ? 65535 : 255);
			return ok();
		case "/json/device/turnOff":
			setOutput(device, levelOffset(device), 0);
			return ok();
		case "/json/device/setValue":
			setOutput(device, 0, intParam(params, "value"));
			return ok();
		case "/json/device/setOutputValue":
			setOutput(device, intParam(params, "offset"), intParam(params, "value"));
			return ok();
		case "/json/device/getOutputValue":
			String type = params.getOrDefault("type", "");
			String key = type.equals("angle") ? "angle" : type.equals("currentOutputMode") ? "outputMode" : outputKey(intParam(params, "offset"));
			return ok(obj("value", device.optInt(key)));
		case "/json/device/callScene":
			applyScene(device, longParam(params, "sceneNumber"));
			return ok();
		case "/json/device/setOutputMode":
			set(device, "outputMode", intParam(params, "modeID"));
			return ok();
		case "/json/device/setName":
			set(device, "name", need(params, "newName"));
			return ok();
		case "/json/device/blink":
			set(device, "blinks", device.optInt("blinks") + 1);
			return ok();
		case "/json/device/getSensorValue":
			int sensorIndex = intParam(params, "sensorIndex");
			if (sensorIndex == 2) {
				return ok(obj("sensorValue", devicePower(device)));
			}
			if (sensorIndex == 4) {
				return ok(obj("sensorValue", device.optInt("metering")));
			}
			return error("Unknown sensor index " + sensorIndex);
		case "/json/device/setOutputChannelValue":
			for (String channelValue : need(params, "channelvalues").split(";")) {
				int equals = channelValue.indexOf('=');
				String channel = channelValue.substring(0, Math.max(equals, 0));
				if (!CHANNELS.contains(channel)) {
					return error("Unknown channel value " + channelValue);
				}
				double value = Double.parseDouble(channelValue.substring(equals + 1));
				if (channel.equals("brightness")) {
					setOutput(device, 0, (int) Math.round(value * 2.55));
				}
				set(device, channel, value);
			}
			return ok();
		case "/json/device/getOutputChannelValue":
			JSONArray channels = new JSONArray();
			for (String channel : need(params, "channels").split(";")) {
				if (!CHANNELS.contains(channel)) {
					return error("Unknown channel " + channel);
				}
				channels.put(obj("channel", channel, "value", device.optDouble(channel, 0)));
			}
			return ok(obj("channels", channels));
		case "/json/device/getInfo":
			JSONObject info = device.optJSONObject("info");
			JSONObject result = new JSONObject();
			for (String section : new String[] { "standardActions", "customActions", "deviceActions", "stateDescriptions" }) {
				JSONObject content = info == null ? null : info.optJSONObject(section);
				set(result, section, content == null ? new JSONObject() : content);
			}
			return ok(result);
		case "/json/device/callAction":
			return callAction(device, need(params, "id"));
		case "/json/device/getInfoOperational":
			JSONObject states = new JSONObject();
			JSONObject current = device.optJSONObject("states");
			for (String state : keys(current)) {
				set(states, state, obj("value", current.optString(state)));
			}
			return ok(obj("states", states));

		case "/json/circuit/setName":
			set(meterParam(params), "name", need(params, "newName"));
			return ok();
		case "/json/circuit/getConsumption":
			return ok(obj("consumption", meterPower(meterParam(params))));
		default:
			return error("Unknown call " + path);
		}
	}

	private JSONObject query(String query) {
		JSONArray answer = new JSONArray();
		switch (query) {
		case QUERY_ACTIVITIES:
			for (JSONObject zone : list(zones)) {
				JSONArray groups = new JSONArray();
				for (JSONObject group : groups(zone)) {
					JSONArray scenes = new JSONArray();
					JSONObject names = group.optJSONObject("scenes");
					for (String scene : keys(names)) {
						scenes.put(obj("scene", Long.parseLong(scene), "name", names.optString(scene)));
					}
					groups.put(obj("group", group.optInt("group"), "lastCalledScene", group.optLong("lastCalledScene", -1), "scenes", scenes));
				}
				answer.put(obj("ZoneID", zone.optInt("id"), "groups", groups));
			}
			return obj("zones", answer);
		case QUERY_CONNECTED_DEVICES:
			for (JSONObject zone : list(zones)) {
				JSONArray groups = new JSONArray();
				for (JSONObject group : groups(zone)) {
					JSONArray connected = new JSONArray();
					List<JSONObject> members = zoneDevices(zone.optInt("id"), group.optInt("group"));
					for (JSONObject device : members) {
						JSONArray channels = new JSONArray();
						JSONArray channelIds = device.optJSONArray("outputChannels");
						for (int i = 0; channelIds != null && i < channelIds.length(); i++) {
							channels.put(obj("channelID", channelIds.optInt(i)));
						}
						JSONObject entry = copy(device, "id", "dSUID");
						set(entry, "dSID", entry.remove("id"));
						set(entry, "outputChannels", channels);
						connected.put(entry);
					}
					groups.put(obj("group", group.optInt("group"), "connectedDevices", members.size(), "devices", connected));
				}
				answer.put(obj("ZoneID", zone.optInt("id"), "groups", groups));
			}
			return obj("zones", answer);
		case QUERY_METERS:
			for (JSONObject meter : list(meters)) {
				meterPower(meter);
				answer.put(copy(meter, METER_KEYS));
			}
			return obj("dSMeters", answer);
		case QUERY_METER_CONSUMPTIONS:
			for (JSONObject meter : list(meters)) {
				answer.put(obj("powerConsumption", meterPower(meter), "dSUID", meter.optString("dSUID"), "dSID", meter.optString("dSID")));
			}
			return obj("dSMeters", answer);
		case QUERY_EVENTS:
			for (JSONObject event : list(events)) {
				answer.put(copy(event, "name", "id"));
			}
			return obj("events", answer);
		default:
			throw new IllegalArgumentException("Unknown query " + query);
		}
	}

	private JSONObject structure() {
		JSONArray answer = new JSONArray();
		for (JSONObject zone : list(zones)) {
			int zoneId = zone.optInt("id");
			JSONArray zoneDevices = new JSONArray();
			for (JSONObject device : zoneDevices(zoneId, 0)) {
				JSONObject entry = copy(device, DEVICE_KEYS);
				set(entry, "zoneID", device.optInt("zone"));
				zoneDevices.put(entry);
			}
			JSONArray groups = new JSONArray();
			for (JSONObject group : groups(zone)) {
				JSONArray ids = new JSONArray();
				for (JSONObject device : zoneDevices(zoneId, group.optInt("group"))) {
					ids.put(id(device));
				}
				JSONArray activeBasicScenes = group.optJSONArray("activeBasicScenes");
				groups.put(obj("id", group.optInt("group"), "name", "", "isPresent", true, "devices", ids,
						"activeBasicScenes", activeBasicScenes != null ? activeBasicScenes : new JSONArray(Arrays.asList(0, 5, 17, 18, 19))));
			}
			answer.put(obj("id", zoneId, "name", zone.optString("name"), "isPresent", true, "devices", zoneDevices, "groups", groups));
		}
		return obj("apartment", obj("zones", answer));
	}

	/**
	 * Zone 0 stands for the whole apartment, group 0 for all groups. A scene saved for the group
	 * is put back; otherwise 0 and 13 turn the devices off, 5 and 14 to full, 17-19 to 3/4, 1/2,
	 * 1/4, 11 and 12 step them down and up; other scenes leave the outputs alone.
	 */
	private void callScene(int zoneId, int groupId, long scene) {
		JSONObject group = group(zoneParam(zoneId), groupId, true);
		List<JSONObject> members = zoneDevices(zoneId, groupId);
		set(group, "undo", snapshot(members));
		JSONObject saved = group.optJSONObject("saved");
		if (saved != null && saved.has(String.valueOf(scene))) {
			restore(saved.optJSONObject(String.valueOf(scene)));
		}
		else {
			for (JSONObject device : members) {
				applyScene(device, scene);
			}
		}
		// dim steps are not recorded as the last called scene
		if (scene != 11 && scene != 12) {
			for (JSONObject called : sceneGroups(zoneId, groupId, scene)) {
				set(called, "previousScene", called.optLong("lastCalledScene", -1));
				set(called, "lastCalledScene", scene);
			}
		}
	}

	/**
	 * Only if the scene is still the last called one: puts the outputs back as they were before
	 * it and makes the scene called before it the last called one again.
	 */
	private void undoScene(int zoneId, int groupId, long scene) {
		JSONObject group = group(zoneParam(zoneId), groupId, false);
		if (group != null && group.optLong("lastCalledScene", -1) == scene) {
			restore(group.optJSONObject("undo"));
			group.remove("undo");
		}
		for (JSONObject called : sceneGroups(zoneId, groupId, scene)) {
			if (called.optLong("lastCalledScene", -1) == scene) {
				set(called, "lastCalledScene", called.optLong("previousScene", -1));
				called.remove("previousScene");
			}
		}
	}

	/**
	 * The groups whose last called scene a call sets: in zone 0 the group of every zone that has
	 * it, and for scene 72 there groups 1, 2 and 3.
	 */
	private List<JSONObject> sceneGroups(int zoneId, int groupId, long scene) {
		int[] groupIds = zoneId == 0 && scene == 72 ? new int[] { 1, 2, 3 } : new int[] { groupId };
		List<JSONObject> groups = new ArrayList<JSONObject>();
		for (JSONObject zone : list(zones)) {
			if (zoneId == 0 || zone.optInt("id") == zoneId) {
				for (int id : groupIds) {
					JSONObject group = group(zone, id, zone.optInt("id") == zoneId);
					if (group != null) {
						groups.add(group);
					}
				}
			}
		}
		return groups;
	}

	private void applyScene(JSONObject device, long scene) {
		int offset = levelOffset(device);
		int max = offset == 2 ? 65535 : 255;
		int level = device.optInt(outputKey(offset));
		if (scene == 0 || scene == 13) {
			level = 0;
		}
		else if (scene == 5 || scene == 14) {
			level = max;
		}
		else if (scene >= 17 && scene <= 19) {
			level = (int) (max * (20 - scene) / 4);
		}
		else if (scene == 11) {
			level -= max / 10;
		}
		else if (scene == 12) {
			level += max / 10;
		}
		else {
			return;
		}
		setOutput(device, offset, level);
	}

	/** Sets the output at offset 0, 2 or 4; the device's own level also sets "on" (and brightness). */
	private void setOutput(JSONObject device, int offset, int value) {
		value = Math.max(0, Math.min(offset == 2 ? 65535 : 255, value));
		set(device, outputKey(offset), value);
		if (offset == levelOffset(device)) {
			set(device, "on", value > 0);
			if (device.has("brightness")) {
				set(device, "brightness", Math.round(value * 1000 / 255.0) / 10.0);
			}
		}
	}

	private static String outputKey(int offset) {
		if (offset != 0 && offset != 2 && offset != 4) {
			throw new IllegalArgumentException("Unknown offset " + offset);
		}
		return offset == 0 ? "value" : offset == 2 ? "position" : "angle";
	}

	/** Shades (group 2) keep their level at offset 2, all others at offset 0. */
	private static int levelOffset(JSONObject device) {
		JSONArray groups = device.optJSONArray("groups");
		return groups != null && groups.optInt(0) == 2 ? 2 : 0;
	}

	private JSONObject callAction(JSONObject device, String action) {
		JSONObject info = device.optJSONObject("info");
		boolean known = false;
		for (String section : ACTION_SECTIONS) {
			known |= info != null && info.optJSONObject(section) != null && info.optJSONObject(section).has(action);
		}
		if (!known) {
			return error("Unknown action " + action);
		}
		JSONObject effects = device.optJSONObject("actionEffects");
		JSONObject effect = effects == null ? null : effects.optJSONObject(action);
		for (String state : keys(effect)) {
			set(child(device, "states"), state, effect.opt(state));
		}
		return ok();
	}

	/** Watts the device draws now: its power scaled by its level while on. */
	private static int devicePower(JSONObject device) {
		int max = levelOffset(device) == 2 ? 65535 : 255;
		int level = device.optInt(outputKey(levelOffset(device)), max);
		return device.optBoolean("on") ? (int) Math.round(device.optInt("power") * level / (double) max) : 0;
	}

	/** A meter draws its standby plus what its devices draw; the sum is kept as its powerConsumption. */
	private int meterPower(JSONObject meter) {
		int power = meter.optInt("standby");
		String dsuid = meter.optString("dSUID");
		String dsid = meter.optString("dSID");
		for (JSONObject device : list(devices)) {
			if ((!dsuid.isEmpty() && dsuid.equals(device.optString("meterDSUID"))) || (!dsid.isEmpty() && dsid.equals(device.optString("meterDSID")))) {
				power += devicePower(device);
			}
		}
		set(meter, "powerConsumption", power);
		return power;
	}

	/** The devices in the zone (zone 0: all) and group (group 0: all). */
	private List<JSONObject> zoneDevices(int zoneId, int groupId) {
		List<JSONObject> found = new ArrayList<JSONObject>();
		for (JSONObject device : list(devices)) {
			JSONArray groups = device.optJSONArray("groups");
			boolean inGroup = groupId == 0;
			for (int i = 0; groups != null && i < groups.length(); i++) {
				inGroup |= groups.optInt(i) == groupId;
			}
			if ((zoneId == 0 || device.optInt("zone") == zoneId) && inGroup) {
				found.add(device);
			}
		}
		return found;
	}

	/** The zone's groups, with one added for each group that a device in the zone belongs to. */
	private List<JSONObject> groups(JSONObject zone) {
		for (JSONObject device : zoneDevices(zone.optInt("id"), 0)) {
			JSONArray groups = device.optJSONArray("groups");
			for (int i = 0; groups != null && i < groups.length(); i++) {
				group(zone, groups.optInt(i), true);
			}
		}
		return list(zone.optJSONArray("groups"));
	}

	private JSONObject group(JSONObject zone, int groupId, boolean create) {
		if (zone.optJSONArray("groups") == null) {
			set(zone, "groups", new JSONArray());
		}
		for (JSONObject group : list(zone.optJSONArray("groups"))) {
			if (group.optInt("group") == groupId) {
				return group;
			}
		}
		if (!create) {
			return null;
		}
		JSONObject group = obj("group", groupId, "lastCalledScene", 0, "scenes", new JSONObject());
		zone.optJSONArray("groups").put(group);
		return group;
	}

	/** Device id -> output state, for the given devices. */
	private static JSONObject snapshot(List<JSONObject> members) {
		JSONObject snapshot = new JSONObject();
		for (JSONObject device : members) {
			set(snapshot, id(device), copy(device, OUTPUT_KEYS));
		}
		return snapshot;
	}

	private void restore(JSONObject snapshot) {
		for (String id : keys(snapshot)) {
			JSONObject device = device(id);
			JSONObject outputs = snapshot.optJSONObject(id);
			if (device != null) {
				for (String key : keys(outputs)) {
					set(device, key, outputs.opt(key));
				}
			}
		}
	}

	private String newSession() {
		String token = UUID.randomUUID().toString().replace("-", "");
		sessions.add(token);
		return token;
	}

	private JSONObject zoneParam(int zoneId) {
		return found(zone(zoneId), "Zone", zoneId);
	}

	private JSONObject deviceParam(Map<String, String> params) {
		String id = params.containsKey("dsuid") ? params.get("dsuid") : params.containsKey("dsid") ? params.get("dsid") : params.get("deviceID");
		return found(device(id), "Device", id);
	}

	private JSONObject meterParam(Map<String, String> params) {
		String id = params.containsKey("dsuid") ? params.get("dsuid") : params.get("id");
		return found(meter(id), "Meter", id);
	}

	private static JSONObject found(JSONObject object, String what, Object id) {
		if (object == null) {
			throw new IllegalArgumentException(what + " not found: " + id);
		}
		return object;
	}

	/** The object under the key, made empty first if there is none. */
	private static JSONObject child(JSONObject object, String key) {
		if (object.optJSONObject(key) == null) {
			set(object, key, new JSONObject());
		}
		return object.optJSONObject(key);
	}

	private static String need(Map<String, String> params, String name) {
		String value = params.get(name);
		if (value == null) {
			throw new IllegalArgumentException("Missing parameter " + name);
		}
		return value;
	}

	// A NumberFormatException is an IllegalArgumentException: a bad number answers ok:false
	private static int intParam(Map<String, String> params, String name) {
		return (int) Double.parseDouble(need(params, name).trim());
	}

	private static long longParam(Map<String, String> params, String name) {
		return Long.parseLong(need(params, name).trim());
	}

	/** The entry whose dSUID or dSID (under the given key) is the id; null if none is. */
	private static JSONObject find(JSONArray array, String id, String dsidKey) {
		for (JSONObject entry : list(array)) {
			if (id != null && !id.isEmpty() && (id.equalsIgnoreCase(entry.optString("dSUID")) || id.equalsIgnoreCase(entry.optString(dsidKey)))) {
				return entry;
			}
		}
		return null;
	}

	/** The id the app uses for a device: its dSUID when it has one, else its dSID. */
	private static String id(JSONObject device) {
		return device.optString("dSUID").isEmpty() ? device.optString("id") : device.optString("dSUID");
	}

	/** The given keys that the object has; an empty dSUID is left out. */
	private static JSONObject copy(JSONObject from, String... keys) {
		JSONObject to = new JSONObject();
		for (String key : keys) {
			if (from.has(key) && !(key.equals("dSUID") && from.optString(key).isEmpty())) {
				set(to, key, from.opt(key));
			}
		}
		return to;
	}

	private static JSONObject ok() {
		return obj("ok", true);
	}

	private static JSONObject ok(JSONObject result) {
		return obj("ok", true, "result", result);
	}

	private static JSONObject error(String message) {
		return obj("ok", false, "message", message);
	}

	static JSONObject obj(Object... keysAndValues) {
		JSONObject object = new JSONObject();
		for (int i = 0; i < keysAndValues.length; i += 2) {
			set(object, (String) keysAndValues[i], keysAndValues[i + 1]);
		}
		return object;
	}

	static void set(JSONObject object, String key, Object value) {
		try {
			object.put(key, value);
		}
		catch (JSONException e) {
			throw new IllegalArgumentException(e.getMessage(), e);
		}
	}

	static List<JSONObject> list(JSONArray array) {
		List<JSONObject> objects = new ArrayList<JSONObject>();
		for (int i = 0; array != null && i < array.length(); i++) {
			if (array.optJSONObject(i) != null) {
				objects.add(array.optJSONObject(i));
			}
		}
		return objects;
	}

	static List<String> keys(JSONObject object) {
		List<String> keys = new ArrayList<String>();
		if (object != null) {
			for (Iterator<String> it = object.keys(); it.hasNext();) {
				keys.add(it.next());
			}
		}
		return keys;
	}
}
