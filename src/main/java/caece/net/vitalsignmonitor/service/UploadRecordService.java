/*
 * Runs as a started Android service whose single background thread, every 3000 ms, asks
 * DataManager for pending records and, if any exist, POSTs them as a JSON array over HTTPS to the
 * stored server IP and port, with a fresh token in the Authorization header. On HTTP 200 the
 * response body, a JSON array of uuid/status objects, goes to saveResult, which sets each matching
 * record's upload flag to 1 or 0 and saves it. The thread stops when onDestroy clears the volatile
 * RUN_THREAD flag and interrupts it. START_STICKY asks the system to recreate the service if it is
 * killed.
 */
package caece.net.vitalsignmonitor.service;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import caece.net.vitalsignmonitor.dao.DataManager;
import caece.net.vitalsignmonitor.entity.Eventpool;
import caece.net.vitalsignmonitor.entity.Record;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

@SuppressLint("NewApi")
public class UploadRecordService extends Service {
	private static final String TAG = "UploadRecordService";
	Context context = this;

	Thread thread;
	/**
	 * Volatile so the upload thread's loop sees the false written by onDestroy on the main thread.
	 */
	volatile boolean RUN_THREAD = true;
	DataManager dataManager = new DataManager(context);

	/**
	 * Pause in milliseconds between upload cycles, taken whether or not anything was sent.
	 */
	int polling = 3000;
	Eventpool eventpool;
	Record record;

	public void saveResult(String result) {
		try {
			JSONArray ja = new JSONArray(result);
			Log.d(TAG, "saveResult ja.length()=" + ja.length());
			for (int i = 0; i < ja.length(); i++) {
				JSONObject object = ja.getJSONObject(i);
				String uuid = object.get("uuid").toString();
				String status = object.get("status").toString();
				Log.d(TAG, "statusCode object uuid=" + uuid + "---status="
						+ status);
				record = dataManager.getRecordByUUId(uuid);
				Log.d(TAG, "statusCode saveResult record.id=" + record.getId());
				// Mark the record as uploaded only when the server accepted it
				if (Boolean.valueOf(status)) {
					record.setUploadFlag(1);
					Log.d(TAG, "statusCode saveResult success true");
				} else {
					record.setUploadFlag(0);
					Log.d(TAG, "statusCode saveResult success false");
				}
				// The record is saved in both branches, so a rejected record gets flag 0 written
				// back to the store.
				dataManager.saveRecord(record);
			}
		} catch (Exception e) {
			Log.d(TAG, "saveResult err=" + e.toString());
		}

	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		Log.i("mylog", "onCreate()");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.i("mylog", "onStartCommand()");
		context = this;
		// Repeated startService calls reuse the running thread instead of starting a second
		// uploader.
		if (thread == null) {
			thread = new Thread(new Upload());
			thread.start();
		}
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		Log.d("mylog", "onDestroy()");
		RUN_THREAD = false;
		// Interrupting wakes Thread.sleep; the outer catch logs the InterruptedException and the
		// loop then exits on the cleared flag.
		thread.interrupt();
		thread = null;
		super.onDestroy();
	}

	private class Upload implements Runnable {

		@Override
		public void run() {
			while (RUN_THREAD) {
				try {
					ArrayList<Record> records = dataManager
							.fetchUploadRecords(null, "time");
					if (records.size() > 0) {
						String recordsJSON = dataManager
								.fetchUploadRecordsJSON(records);
						String serverUrl = "https://"
								+ dataManager.getServerIP() + ":"
								+ dataManager.getServerPort()
								+ "/api/myvitalsign/devices/app";
						Log.d(TAG, "serverUrl=" + serverUrl);
						Log.d(TAG, "records.size=" + records.size());
						Log.d(TAG, "recordsJSON=" + recordsJSON);
						Log.d(TAG, "upload ServerIP=" + dataManager.getServerIP());
						try {
							// Authorization runs before getToken so the header carries the token
							// that call produces.
							dataManager.userAuthorization();
							JSONArray json = new JSONArray(recordsJSON);
							byte[] postData = json.toString().getBytes(
									StandardCharsets.UTF_8);
							// Content-Length counts UTF-8 bytes, not characters, so non-ASCII text
							// still gets the right length.
							int postDataLength = postData.length;
							String token = dataManager.getToken();

							HttpURLConnection conn = (HttpURLConnection) new URL(
									serverUrl).openConnection();
							conn.setRequestProperty("Content-Type",
									"application/json");
							conn.setRequestProperty("Authorization", token);
							conn.setRequestMethod("POST");
							conn.setRequestProperty("Content-Length",
									Integer.toString(postDataLength));
							conn.setDoOutput(true);
							DataOutputStream wr = new DataOutputStream(
									conn.getOutputStream());
							wr.write(postData);
							wr.close();

							int statusCode = conn.getResponseCode();
							Log.d(TAG, "ResponseCode=" + conn.getResponseCode());
							// HttpURLConnection throws on getInputStream for error statuses, which
							// the catch below handles, so saveResult is never reached for them.
							BufferedReader in = new BufferedReader(
									new InputStreamReader(
											conn.getInputStream()));
							String inputLine;
							StringBuffer response = new StringBuffer();

							while ((inputLine = in.readLine()) != null) {
								response.append(inputLine);
							}
							in.close();
							conn.disconnect();
							if (statusCode == HttpURLConnection.HTTP_OK) {
								Log.d(TAG, "ResponseCode return=" + response);
								saveResult(response.toString());
							}

						} catch (Exception ex) {
							Log.d(TAG, "post err=" + ex.toString());
						}
					}
					// Sleeping outside the inner try keeps the pause even after a failed post.
					Thread.sleep(polling);

				} catch (Exception e) {
					Log.d(TAG, "upload err=" + e.toString());
				}
			}

		}
	}
}
