/*
 * Performs blocking HTTP GET requests and returns the response body as text. requestGet appends a
 * query string from buildQueryString, then executeRequest sends it on a new client with 20 s
 * connect and socket timeouts, reads the body through readStream and shuts the client down. I/O
 * errors propagate to the caller; only an unsupported encoding is swallowed, per parameter.
 */
package com.lorbenor.play.musics.download;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class HttpServiceHelper {
	public static String requestGet(String serviceUrl,
			List<NameValuePair> parames) throws IOException {
		String resultString = null;
		// A null list sends the URL unchanged; an empty list adds nothing because buildQueryString
		// returns "".
		if (parames != null) {
			String paramsString = buildQueryString(parames);
			serviceUrl = new StringBuilder(String.valueOf(serviceUrl))
					.append(paramsString).toString();
		}

		HttpGet httpGet = new HttpGet(serviceUrl);
		resultString = executeRequest(httpGet);
		return resultString;
	}

	/**
	 * Only values are URL-encoded, names are used as given; for [q="a b", limit="10"] the result
	 * is "?q=a+b&limit=10".
	 */
	public static String buildQueryString(List<NameValuePair> params) {
		String paramsString = "";

		if (!params.isEmpty()) {
			paramsString = new StringBuilder(String.valueOf(paramsString))
					.append("?").toString();
			for (NameValuePair nameValuePair : params) {
				String para = "";
				try {
					para = new StringBuilder(String.valueOf(para)).append(
							nameValuePair.getName()).append("=").toString();
					para = new StringBuilder(String.valueOf(para)).append(
							URLEncoder.encode(nameValuePair.getValue(), "UTF-8"))
							.toString();
				} catch (UnsupportedEncodingException ex) {
					ex.printStackTrace();
					// An encoding failure turns that pair into an empty string.
					para = "";
				}
				// Length above 1 means a pair already follows the "?", so this one needs a "&"
				// separator.
				if (paramsString.length() > 1) {
					paramsString = new StringBuilder(String
							.valueOf(paramsString)).append("&").append(para)
							.toString();
				} else {
					paramsString = new StringBuilder(String
							.valueOf(paramsString)).append(para).toString();
				}
			}
		}

		return paramsString;
	}

	private static String executeRequest(HttpRequestBase httpRequest)
			throws IOException {
		String resultString = null;
		HttpParams httpParameters = new BasicHttpParams();
		// Both timeouts are 20 s; exceeding them throws an IOException out of requestGet.
		int connectTimeoutInMilliSeconds = 20000;
		HttpConnectionParams.setConnectionTimeout(httpParameters,
				connectTimeoutInMilliSeconds);
		int socketTimeoutInMilliSeconds = 20000;
		HttpConnectionParams.setSoTimeout(httpParameters,
				socketTimeoutInMilliSeconds);
		HttpClient httpClient = new DefaultHttpClient(httpParameters);
		try {
			HttpResponse httpResponse = httpClient.execute(httpRequest);
			HttpEntity httpEntity = httpResponse.getEntity();
			InputStream inputStream = httpEntity.getContent();

			resultString = readStream(inputStream);
			inputStream.close();
			// The full body is logged at error level on every request.
			Log.e("ServiceHelper",
					new StringBuilder(
							"getResultFromService()----> result: ")
							.append(resultString).toString());
		} finally {
			// Each request has its own client, so its connections end with the request.
			httpClient.getConnectionManager().shutdown();
		}
		return resultString;
	}

	/**
	 * Each line gets a trailing "\n", so a non-empty body always ends with a newline even if the
	 * server sent none.
	 */
	private static String readStream(InputStream is) throws IOException {
		StringBuilder sb = new StringBuilder();
		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(
					is, "UTF-8"));
			String line = null;
			while ((line = reader.readLine()) != null) {
				sb.append(new StringBuilder(String.valueOf(line)).append("\n")
						.toString());
			}
		} catch (IOException e) {
			e.printStackTrace();
			// A body cut short is a failed request, not a complete result.
			throw e;
		} finally {
			try {
				// The stream is closed whether reading succeeded or not.
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return sb.toString();
	}

}
