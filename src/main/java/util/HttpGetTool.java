/*
 * Runs one HTTP GET in doInBackground and reads the whole body. onPostExecute then logs the status
 * code and body, tagged with the OS string and the package name. Only urls[0] is used; any
 * exception is logged and yields null.
 */
package util;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Sends one GET to the push server off the main thread and logs the answer.
 */
@SuppressWarnings("deprecation")
public class HttpGetTool extends AsyncTask<String, Void, String> {
	private static final String TAG = "HttpGetTool";
	private Context mContext;
	private String mOS;

	public HttpGetTool(Context context, String os) {
		mContext = context;
		mOS = os;
	}

	@Override
	protected String doInBackground(String... urls) {
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(urls[0]).openConnection();
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(10000);
			int code = conn.getResponseCode();
			// Codes of 400 and above read the error stream, which may be null; the loop then reads
			// nothing and the answer is the code followed by a space.
			InputStream in = code < 400 ? conn.getInputStream() : conn.getErrorStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[1024];
			for (int n; in != null && (n = in.read(buf)) > 0;)
				out.write(buf, 0, n);
			conn.disconnect();
			return code + " " + out.toString("UTF-8");
		} catch (Exception e) {
			Log.e(TAG, "GET failed: " + urls[0], e);
			return null;
		}
	}

	@Override
	protected void onPostExecute(String result) {
		// A failed request logs the answer as null.
		Log.i(TAG, "[" + mOS + "] " + mContext.getPackageName() + " answer: " + result);
	}
}
