package com.dormedex.situo;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.UUID;

/**
 * The Parse server stand-in as the tests reach it: its REST API with the master key, and the
 * pushes its push adapter recorded.
 */
final class Server {

	static final String PASSWORD = "secreto";
	private static final String URL = "http://127.0.0.1:1337/parse/";
	private static final Path PUSHES = Paths.get("stubs/parse-server/pushes.log");

	record User(String id, String username, String name) {
	}

	private Server() {
	}

	static JSONObject call(String method, String path, JSONObject body) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(URL + path).openConnection();
		c.setRequestMethod(method);
		c.setRequestProperty("X-Parse-Application-Id", "situo-app-id");
		c.setRequestProperty("X-Parse-Master-Key", "situo-master-key");
		c.setRequestProperty("Content-Type", "application/json");
		if (body != null) {
			c.setDoOutput(true);
			c.getOutputStream().write(body.toString().getBytes(StandardCharsets.UTF_8));
		}
		try (InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()) {
			return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
		}
	}

	static JSONObject pointer(String className, String id) throws Exception {
		return new JSONObject().put("__type", "Pointer").put("className", className).put("objectId", id);
	}

	/** A new user with an installation of its own, as its phone would have. */
	static User user(String name) throws Exception {
		String username = name.toLowerCase() + "-" + UUID.randomUUID();
		JSONObject created = call("POST", "users", new JSONObject().put("username", username).put("password", PASSWORD)
				.put("name", name).put("email", username + "@situo.test").put("id_facebook", "fb-" + username));
		String id = created.getString("objectId");
		call("POST", "installations", new JSONObject().put("deviceType", "android")
				.put("installationId", UUID.randomUUID().toString()).put("user", pointer("_User", id)));
		return new User(id, username, name);
	}

	/** follower's Seguidores relation gets followed. */
	static void follow(User follower, User followed) throws Exception {
		call("PUT", "users/" + follower.id(), new JSONObject().put("Seguidores", new JSONObject().put("__op", "AddRelation")
				.put("objects", new JSONArray().put(pointer("_User", followed.id())))));
	}

	/** A report of user, as EnvioTramas saves one. */
	static void report(User user, double lat, double lon, String evento, int bateria, String direccion) throws Exception {
		call("PUT", "users/" + user.id(), new JSONObject()
				.put("location", new JSONObject().put("__type", "GeoPoint").put("latitude", lat).put("longitude", lon))
				.put("evento", evento).put("bateria", bateria).put("direccion", direccion));
	}

	/** A geofence of user's, saved as FragmentAddGeofence saves one; returns its objectId. */
	static String geofence(User user, String nombre, double lat, double lon, int radio) throws Exception {
		String id = call("POST", "classes/Geocercas", new JSONObject().put("usuario_id", user.id()).put("latitud", lat)
				.put("longitud", lon).put("radio", radio).put("nombre_geocerca", nombre)).getString("objectId");
		call("PUT", "users/" + user.id(), new JSONObject().put("Geocercas", new JSONObject().put("__op", "AddRelation")
				.put("objects", new JSONArray().put(pointer("Geocercas", id)))));
		return id;
	}

	/** Ends user's sessions, as when they expire: the phone's requests are refused from then on. */
	static void endSessions(User user) throws Exception {
		String where = java.net.URLEncoder.encode(new JSONObject().put("user", pointer("_User", user.id())).toString(), "UTF-8");
		JSONArray sessions = get("sessions?where=" + where).getJSONArray("results");
		for (int i = 0; i < sessions.length(); i++) {
			call("DELETE", "sessions/" + sessions.getJSONObject(i).getString("objectId"), null);
		}
	}

	/** Leaves path's object readable by all and writable by none but the master key. */
	static void readOnly(String path) throws Exception {
		call("PUT", path, new JSONObject().put("ACL", new JSONObject().put("*", new JSONObject().put("read", true))));
	}

	/** The users in user's Seguidores relation, as the JSON of the query's results. */
	static String followedBy(User user) throws Exception {
		String where = java.net.URLEncoder.encode(new JSONObject().put("$relatedTo", new JSONObject()
				.put("object", pointer("_User", user.id())).put("key", "Seguidores")).toString(), "UTF-8");
		return get("users?where=" + where).getJSONArray("results").toString();
	}

	static JSONObject get(String path) throws Exception {
		return call("GET", path, null);
	}

	/** The objects of className whose key equals value. */
	static JSONArray find(String className, String key, Object value) throws Exception {
		String where = java.net.URLEncoder.encode(new JSONObject().put(key, value).toString(), "UTF-8");
		return get("classes/" + className + "?where=" + where).getJSONArray("results");
	}

	/** Whether the push adapter recorded an alert starting with alert sent to user's installation, waiting for it a while. */
	static boolean pushed(String alert, User to) throws Exception {
		for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(200)) {
			if (Files.exists(PUSHES)) {
				for (String line : Files.readAllLines(PUSHES)) {
					JSONObject push = new JSONObject(line);
					if (push.getJSONObject("data").optString("alert").startsWith(alert)
							&& push.getJSONArray("installations").toString().contains("\"" + to.id() + "\"")) {
						return true;
					}
				}
			}
		}
		return false;
	}
}
