/*
 * Handles the Play Store install-referrer broadcast. onReceive URL-decodes the referrer, splits it
 * into key/value pairs and, when a non-empty guid is found, passes it to sendData together with
 * the PendingResult from goAsync. sendData checks connectivity through isConnected, then
 * form-posts guid and a fixed sdkVersion on a background thread. The PendingResult is finished by
 * sendData directly when offline, otherwise by the thread's finally block once the request ends.
 */
package com.evlato.conversion;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;

public class TrackingReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		// The referrer is in the Intent.
		try {
			if (intent.getAction().equalsIgnoreCase(
					"com.android.vending.INSTALL_REFERRER")) {
				Bundle bundle = intent.getExtras();
				String referrer = bundle.getString("referrer");
				// This is only a quick substring filter: "xguid=1" passes here but yields no
				// "guid" key, so the map lookup below is still needed.
				if (referrer == null || referrer.equals("")
						|| !referrer.contains("guid")) {
					Log.i("TrackingReceiver", "Referrer is null.");
					return;
				}
				
				final Map<String, String> queryPairs = new HashMap<String, String>();
				// Decoding happens before splitting, so an encoded referrer such as
				// "guid%3Dabc%26src%3Dx" becomes "guid=abc&src=x" and yields guid "abc".
				referrer = URLDecoder.decode(referrer, "UTF-8");
				final String[] pairs = referrer.split("&");

				for (final String pair : pairs) {
					// Only the first two parts are kept, so "guid=a=b" stores "a". A key that
					// appears twice keeps its last value.
					final String[] pairSplit = pair.split("=");
					// Skip parameters without a value
					if (pairSplit.length > 1) {
						queryPairs.put(pairSplit[0], pairSplit[1]);
					}
				}

				String guid = queryPairs.get("guid");
				if (guid != null && !guid.equals("")) {
					// goAsync keeps the process alive until the post below has finished.
					sendData(context, guid, goAsync());
				}

			}
		} catch (Exception exception) {
			Log.e("TrackingReceiver", "Error: " + exception.getMessage());
			exception.printStackTrace();
		}
	}

	private static boolean isConnected(Context context) {
		try {
			boolean connected = false;
			ConnectivityManager conMgr = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			// With no ConnectivityManager the method reports not connected.
			if (conMgr != null
					&& conMgr.getActiveNetworkInfo().isConnected()) {
				connected = true;
			}
			return connected;
		} catch (Exception exception) {
			Log.e("TrackingReceiver", "Internet connection not available");
			return false;
		}
	}

	private static void sendData(final Context context, final String guid,
			final PendingResult result) {

		final List<NameValuePair> list = new ArrayList<NameValuePair>();
		list.add(new BasicNameValuePair("guid", guid));
		list.add(new BasicNameValuePair("sdkVersion", "1.1"));
		Log.i("TrackingReceiver", "Values: " + list);

		// Offline means no request is made, so the broadcast is ended here; the worker thread
		// never starts.
		if (!isConnected(context)) {
			result.finish();
			return;
		}

		final Thread thread = new Thread(new Runnable() {
			public void run() {
				HttpClient httpclient = new DefaultHttpClient();
				try {
					HttpPost httppost = new HttpPost(
							System.getProperty("tracking.url", "https://api.airpush.com/track/"));
					httppost.setEntity(new UrlEncodedFormEntity(list));
					BasicHttpParams myParams = new BasicHttpParams();
					httppost.setParams(myParams);
					// The timeouts still apply after setParams because the request holds the same
					// params object: 15 s to connect, 10 s per read.
					HttpConnectionParams.setConnectionTimeout(myParams, 15000);
					HttpConnectionParams.setSoTimeout(myParams, 10000);
					HttpResponse response = httpclient.execute(httppost);
					// A null response maps to status 0, which is not SC_OK, so no body is read.
					int status = (response == null) ? 0 : response
							.getStatusLine().getStatusCode();
					Log.i("TrackingReceiver", "Status code: " + status);
					if (status == HttpStatus.SC_OK) {
						String data = EntityUtils.toString(response
								.getEntity());
						Log.i("TrackingReceiver", "Data: " + data);
					}
				} catch (UnsupportedEncodingException exception) {
					Log.e("TrackingReceiver",
							"UnsupportedEncodingException: " + exception.getMessage());
				} catch (Exception exception) {
					Log.e("TrackingReceiver",
							"Exception: " + exception.getMessage());
					exception.printStackTrace();
				} finally {
					// Closes the connection, read or not, then ends the broadcast.
					httpclient.getConnectionManager().shutdown();
					result.finish();
				}
			}

		});
		thread.start();
	}

}
