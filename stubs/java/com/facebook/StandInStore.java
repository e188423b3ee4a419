/*
 * Part of the stand-in for the Facebook Android SDK, which no registry here serves: the stand-in's
 * own data folder, which plays Facebook. It is the system property "facebook.standin.dir" when set,
 * else the folder "facebook" in the app's files dir. It holds friends.json (the answer to
 * /me/friends: {"data":[{"id":...,"name":...},...]}), token.json (the logged-in user's granted
 * permissions; no file = logged out) and one postN.json (+ postN.png) per post.
 */
package com.facebook;

import android.app.ActivityThread;
import android.os.Bundle;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class StandInStore {

	private StandInStore() {
	}

	public static synchronized File dir() {
		String path = System.getProperty("facebook.standin.dir");
		File dir = path != null ? new File(path) : new File(ActivityThread.currentApplication().getFilesDir(), "facebook");
		dir.mkdirs();
		return dir;
	}

	/** The granted permissions, or null when nobody is logged in. */
	static synchronized Set<String> permissions() {
		try {
			JSONArray arr = new JSONObject(read(new File(dir(), "token.json"))).getJSONArray("permissions");
			Set<String> set = new LinkedHashSet<>();
			for (int i = 0; i < arr.length(); i++)
				set.add(arr.getString(i));
			return set;
		} catch (IOException | JSONException e) {
			return null;
		}
	}

	/** Logs in (if needed) and grants the permissions asked for. */
	public static synchronized void grant(Collection<String> asked) {
		Set<String> set = permissions();
		if (set == null)
			set = new LinkedHashSet<>();
		set.addAll(asked);
		try {
			write(new File(dir(), "token.json"), new JSONObject().put("permissions", new JSONArray(set)).toString().getBytes(StandardCharsets.UTF_8));
		} catch (IOException | JSONException e) {
			throw new FacebookException();
		}
	}

	public static synchronized void logOut() {
		new File(dir(), "token.json").delete();
	}

	/** Answers one Graph request as Facebook would: a JSON body, {"error":{...}} on failure. */
	static synchronized JSONObject answer(AccessToken token, String path, Bundle params, HttpMethod method) {
		try {
			Set<String> granted = permissions();
			if (token == null || granted == null)
				return error("An active access token must be used to query information about the current user.");
			String[] parts = path.replaceFirst("^/", "").split("/");
			if (method == HttpMethod.GET && path.equals("/me/friends")) {
				if (!granted.contains("user_friends"))
					return error("Requires the user_friends permission.");
				File friends = new File(dir(), "friends.json");
				return friends.exists() ? new JSONObject(read(friends)) : new JSONObject().put("data", new JSONArray());
			}
			if (method == HttpMethod.POST && parts.length == 2 && (parts[1].equals("photos") || parts[1].equals("feed"))) {
				if (!granted.contains("publish_actions"))
					return error("Requires the publish_actions permission.");
				int n = 1;
				while (new File(dir(), "post" + n + ".json").exists())
					n++;
				JSONObject post = new JSONObject().put("to", parts[0]).put("edge", parts[1]);
				if (params != null && params.getString("caption") != null)
					post.put("caption", params.getString("caption"));
				if (params != null && params.getString("message") != null)
					post.put("message", params.getString("message"));
				if (params != null && params.getByteArray("picture") != null) {
					write(new File(dir(), "post" + n + ".png"), params.getByteArray("picture"));
					post.put("picture", "post" + n + ".png");
				}
				write(new File(dir(), "post" + n + ".json"), post.toString(2).getBytes(StandardCharsets.UTF_8));
				return new JSONObject().put("id", "post" + n);
			}
			return error("Unsupported request: " + method + " " + path);
		} catch (IOException | JSONException e) {
			try {
				return error(String.valueOf(e));
			} catch (JSONException e2) {
				return new JSONObject();
			}
		}
	}

	private static JSONObject error(String message) throws JSONException {
		return new JSONObject().put("error", new JSONObject().put("message", message));
	}

	private static String read(File f) throws IOException {
		return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
	}

	private static void write(File f, byte[] data) throws IOException {
		try (FileOutputStream out = new FileOutputStream(f)) {
			out.write(data);
		}
	}
}
