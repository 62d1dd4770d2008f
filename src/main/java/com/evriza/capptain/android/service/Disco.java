/*
 * Builds the disco URL from the stored discoUrl setting and the URL-encoded device id, package and
 * signature. It makes one HTTP GET and reads appId and the optional disabled and hardDisabled
 * flags from the JSON body into a Result.
 */
package com.evriza.capptain.android.service;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/** Asks the back end, over HTTP, which app a package is and whether it is disabled. */
public final class Disco {

	/**
	 * Filled one field at a time; on failure, error holds the cause and appId may still be null,
	 * so callers check error first.
	 */
	public static final class Result {
		public String appId;
		public boolean disabled;
		public boolean hardDisabled;
		public Exception error;
	}

	/** Failures are returned in error, never thrown. */
	public static Result discover(String deviceId, String packageName, String signature) {
		Result result = new Result();
		try {
			// Device d, package a.b and signature s give
			// <discoUrl>?deviceid=d&package=a.b&signature=s; the default base points to a local
			// server on port 5280.
			String url = ServiceContext.getContext().getSharedPreferences("capptain.settings", 0)
					.getString("discoUrl", "http://localhost:5280/disco")
					+ "?deviceid=" + URLEncoder.encode(deviceId, "UTF-8")
					+ "&package=" + URLEncoder.encode(packageName, "UTF-8")
					+ "&signature=" + URLEncoder.encode(signature, "UTF-8");
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			try {
				// Any status other than 200 becomes an IOException, which the outer catch stores
				// in error, as it does network and JSON failures.
				if (connection.getResponseCode() != 200) {
					throw new IOException("Disco answered " + connection.getResponseCode());
				}
				try (InputStream in = connection.getInputStream()) {
					JSONObject json = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
					// getString throws when appId is absent, while the two flags default to false
					// when absent.
					result.appId = json.getString("appId");
					result.disabled = json.optBoolean("disabled");
					result.hardDisabled = json.optBoolean("hardDisabled");
				}
			} finally {
				// disconnect runs on every way out, whether the body was read or an exception was
				// thrown.
				connection.disconnect();
			}
		} catch (Exception e) {
			result.error = e;
		}
		return result;
	}
}
