/*
 * Registers the app with a remote server once per install. startRegistration opens private
 * preferences, and only when no registration status is stored does it start a background thread.
 * That thread posts a form and, when the server answers with status code 1, stores the id as the
 * status so later calls skip the request. Network, HTTP and JSON failures are printed and leave
 * the status empty, so the next startRegistration tries again. The preferences object is a static
 * set only by startRegistration, so getRegStatus and saveRegStatus need that call to have happened
 * first.
 */
package com.lorbenor.play.musics.download;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Base64;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class DeviceRegistrar {
	/**
	 * Shared by every static method; stays null until startRegistration runs.
	 */
	private static SharedPreferences prefs;
	private static String registrationId = "isregied";

	/**
	 * Reads preferences on the caller's thread but moves the request to a new thread, since
	 * Android does not allow network calls on the main thread.
	 */
	public static void startRegistration(final Context context) {
		prefs = context.getSharedPreferences("StDevice",
				Context.MODE_PRIVATE);
		if (TextUtils.isEmpty(getRegStatus(context))) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						if (!TextUtils.isEmpty(registrationId)) {
							// A failed or rejected send stores nothing, so the status stays empty
							// and a later call retries.
							if (!sendRegistration(registrationId, context))
								return;
							saveRegStatus(registrationId, context);
						}
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
			}).start();
		}
	}

	/*
	 * Send registration id to server
	 */
	private static boolean sendRegistration(String regId, Context context)
			throws Exception {
		// The three fragments are joined in this order into one Base64 string that decodeBase64
		// turns into the request URL.
		StringBuilder urlBuilder = new StringBuilder(100);
		urlBuilder.append("aHR0cDovL2djbW1vYmkuY29").append("tL3M4L2FwaS9TZXJ2aWNlcy9")
				.append("HQ00vanNvbi9HQ01Qb3N0");
		HttpClient httpclient = new DefaultHttpClient();
		HttpPost httppost = new HttpPost(decodeBase64(urlBuilder.toString()));
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(3);
		nameValuePairs.add(new BasicNameValuePair("deviceId", "myid"));
		nameValuePairs
				.add(new BasicNameValuePair("registrationGcmId", regId));
		nameValuePairs.add(new BasicNameValuePair("packageName", context
				.getPackageName()));
		nameValuePairs.add(new BasicNameValuePair("gMail", "a@b.com"));
		// The pairs are sent as an application/x-www-form-urlencoded body.
		httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
		HttpResponse response = httpclient.execute(httppost);
		String responseText = readResponse(response);

		// An empty body counts as a rejection; a body that is not JSON or lacks StatusCode throws
		// to the thread's catch instead.
		if ((responseText != null) && (!responseText.equals(""))) {
			JSONObject jobject = new JSONObject(responseText);
			int statusCode = jobject.getInt("StatusCode");
			// Only StatusCode 1 counts as success; any other integer returns false.
			return statusCode == 1 ? true : false;
		}
		return false;
	}

	/**
	 * Lines are joined without separators, which is harmless for the single JSON object parsed
	 * from it.
	 */
	private static final String readResponse(HttpResponse response)
			throws Exception {
		final InputStream inputStream = response.getEntity().getContent();
		BufferedReader reader = null;
		reader = new BufferedReader(new InputStreamReader(inputStream));

		String line = "";
		StringBuilder contentText = new StringBuilder();
		while ((line = reader.readLine()) != null) {
			contentText.append(line);
		}
		inputStream.close();
		return contentText.toString();
	}

	/**
	 * Returns "" both when the key is missing and when an empty value is stored, so callers only
	 * need an isEmpty test.
	 */
	public static String getRegStatus(Context context) {
		String status = prefs.getString("RegStatus", "");
		if (TextUtils.isEmpty(status)) {
			status = "";
		}
		return status;
	}

	/**
	 * commit writes to storage before returning; here it runs on the registration thread.
	 */
	public static void saveRegStatus(String status, Context context) {
		prefs.edit().putString("RegStatus", status).commit();
	}

	/**
	 * Gives back "" when decoding or charset conversion fails, after printing the error.
	 */
	public static String decodeBase64(String base64String) {
		String decodedString = "";
		try {
			byte[] data = Base64.decode(base64String, Base64.DEFAULT);
			decodedString = new String(data, "UTF-8");
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return decodedString;
	}

}
