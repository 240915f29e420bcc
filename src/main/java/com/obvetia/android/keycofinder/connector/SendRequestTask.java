/*
 * Runs one HTTP request per AsyncTask execution and hands the response text back to the Context
 * that created the task. The caller sets the request type and an optional JSON body before calling
 * execute. onPreExecute may show a non-cancelable progress dialog, doInBackground sends the
 * request through makeServiceCall, and onPostExecute dismisses the dialog and calls the callback
 * that matches the request type. Each request carries the cookies that the WebView CookieManager
 * holds for its URL.
 */
package com.obvetia.android.keycofinder.connector;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.webkit.CookieManager;

import com.obvetia.android.keycofinder.utility.ThemedProgressDialog;
import com.obvetia.android.keycofinder.utility.Utils;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.client.HttpClient;
import cz.msebera.android.httpclient.client.methods.HttpDelete;
import cz.msebera.android.httpclient.client.methods.HttpGet;
import cz.msebera.android.httpclient.client.methods.HttpPost;
import cz.msebera.android.httpclient.client.methods.HttpPut;
import cz.msebera.android.httpclient.entity.StringEntity;
import cz.msebera.android.httpclient.impl.client.DefaultHttpClient;
import cz.msebera.android.httpclient.message.BasicHeader;
import cz.msebera.android.httpclient.params.BasicHttpParams;
import cz.msebera.android.httpclient.params.HttpConnectionParams;
import cz.msebera.android.httpclient.protocol.HTTP;
import cz.msebera.android.httpclient.util.EntityUtils;

import java.io.IOException;

import org.json.JSONObject;

public class SendRequestTask extends AsyncTask<String, Integer, String> {

	private static final String TAG = "SendRequestTask";
	private final Context context;
	/**
	 * Created in onPreExecute even when it is not shown, so onPostExecute can query isShowing
	 * without a null check.
	 */
	ProgressDialog dialog;
	private JSONObject jso = null;
	/**
	 * Reset to null at the start of makeServiceCall and set only once a Content-Type header has
	 * been read, so it stays null after an IOException or when the header is absent.
	 */
	String response = null;
	/**
	 * The process-wide WebView cookie store, whose cookies for each request URL are copied into
	 * the Cookie header.
	 */
	final CookieManager cookieManager = CookieManager.getInstance();
	String progressMsg;
    private final boolean showProgressDialog;

	//Request Types
	public final static String POST = "POST";
	public final static String DELETE = "DELETE";
	public final static String PUT = "PUT";
	public final static String GET = "GET";

	/**
	 * Must be set to one of the four constants before execute, because both makeServiceCall and
	 * onPostExecute call equals on it. With any other value no request is sent and no callback
	 * runs.
	 */
	private String requestType;
	private OnAsyncRequestComplete caller;

	public SendRequestTask(Context ctx, String progressMsg, boolean showProgressDialog) {
		super();
		this.progressMsg = progressMsg;
		this.context = ctx;
		// The context must implement OnAsyncRequestComplete, or construction fails with a
		// ClassCastException.
		caller = (OnAsyncRequestComplete) context;
		this.showProgressDialog = showProgressDialog;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		dialog = new ThemedProgressDialog(context, progressMsg);
		dialog.setCancelable(false);
		// The context must also be an Activity for this cast. Skipping a finishing activity avoids
		// showing a dialog on a window that is going away.
		if(showProgressDialog && !((Activity) context).isFinishing()) {
			dialog.show();
		}
	}

	public void setJSONObject(JSONObject json) {
		this.jso = json;
	}

	public void setRequestType(String requestType) {
		this.requestType = requestType;
	}

	@Override
	protected String doInBackground(String... uri) {
		// Only the first URL argument is used, and any extra arguments are ignored.
		Utils.printLog(TAG,"URL > " + uri[0]);
		if (jso != null) {
			Utils.printLog(TAG, "Request > " + jso.toString());
		}
		String response = makeServiceCall(uri[0], jso);
		Utils.printLog(TAG, "Response > " + response);
		if (response == null) {
			Utils.printLog(TAG, "Couldn't connect to url");
		}
		return response;
	}

	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);
		// The dialog is never shown when showProgressDialog is false, so this check makes
		// dismissal conditional.
		if (dialog.isShowing()) {
			dialog.dismiss();
		}
		// The result may be null after a connection failure or a missing Content-Type, so each
		// callback must accept null.
		if (requestType.equals(POST)){
			caller.asyncResponsePost(result);
		}else if (requestType.equals(DELETE)){
			caller.asyncResponseDelete(result);
		}else if (requestType.equals(PUT)){
			caller.asyncResponsePut(result);
		}else if (requestType.equals(GET)){
			caller.asyncResponseGet(result);
		}
	}

	/**
	 * Implemented by the creating context. onPostExecute calls exactly one of these methods on the
	 * UI thread, and each receives the response text or null.
	 */
	public interface OnAsyncRequestComplete {
		void asyncResponsePost(String response);
		void asyncResponseDelete(String response);
		void asyncResponsePut(String response);
		void asyncResponseGet(String response);
	}

	public String makeServiceCall(String url, JSONObject json) {

		// A fresh client is built for every call and shut down before returning, so no connections
		// are reused between tasks.
		HttpClient httpClient = new DefaultHttpClient(getHttpParams());
		HttpResponse httpResponse = null;
		response = null;

			try {

				if (requestType.equals(POST)){

					HttpPost post = new HttpPost(url);

					Utils.printLog("Cookie"," "+ cookieManager.getCookie(url));
					post.setHeader("Cookie",cookieManager.getCookie(url));

					// A null JSON object sends the POST with no body.
					if (json != null) {
						StringEntity se = new StringEntity(json.toString(),
								"UTF-8");
						se.setContentType("application/json;charset=UTF-8");
						se.setContentEncoding(new BasicHeader(
								HTTP.CONTENT_TYPE,
								"application/json;charset=UTF-8"));
						post.setEntity(se);
					}else {
						Utils.printLog(TAG,"JSON is Null");
					}

					Utils.printLog(TAG,"POST > " + post.getRequestLine());

					httpResponse = httpClient.execute(post);
				}

				else if (requestType.equals(DELETE)){

					HttpDelete delete = new HttpDelete(url);

					Utils.printLog("Cookie"," "+ cookieManager.getCookie(url));
					delete.setHeader("Cookie",cookieManager.getCookie(url));

					if (json != null) {
						StringEntity se = new StringEntity(json.toString(), "UTF-8");
						se.setContentType("application/json;charset=UTF-8");
						se.setContentEncoding(new BasicHeader(HTTP.CONTENT_TYPE,"application/json;charset=UTF-8"));
					}else {
						Utils.printLog(TAG,"JSON is Null");
					}
					
					Utils.printLog(TAG,"DELETE > " + delete.getRequestLine());

					httpResponse = httpClient.execute(delete);
				}

				else if (requestType.equals(PUT)){

					HttpPut put = new HttpPut(url);

					Utils.printLog("Cookie"," "+ cookieManager.getCookie(url));
					put.setHeader("Cookie",cookieManager.getCookie(url));

					if (json != null) {
						StringEntity se = new StringEntity(json.toString(), "UTF-8");
						se.setContentType("application/json;charset=UTF-8");
						se.setContentEncoding(new BasicHeader(HTTP.CONTENT_TYPE,"application/json;charset=UTF-8"));
						put.setEntity(se);
					}else {
						Utils.printLog(TAG,"JSON is Null");
					}

					Utils.printLog(TAG,"PUT > " + put.getRequestLine());

					httpResponse = httpClient.execute(put);
				}

				else if (requestType.equals(GET)){

					HttpGet get = new HttpGet(url);

					Utils.printLog("Cookie"," "+ cookieManager.getCookie(url));
					get.setHeader("Cookie",cookieManager.getCookie(url));

					if (json != null) {
						StringEntity se = new StringEntity(json.toString(), "UTF-8");
						se.setContentType("application/json;charset=UTF-8");
						se.setContentEncoding(new BasicHeader(HTTP.CONTENT_TYPE,"application/json;charset=UTF-8"));
					}else {
						Utils.printLog(TAG,"JSON is Null");
					}

					Utils.printLog(TAG,"GET > " + get.getRequestLine());
					httpResponse = httpClient.execute(get);
				}


				// Only the media type before the first ';' is checked, and the HTTP status code is
				// never inspected. For example, "text/html; charset=UTF-8" becomes "text/html",
				// and the result is a synthetic {"status": "Not Found"} built from the reason
				// phrase. Any other type returns the whole entity body as a string.
				if (httpResponse != null){
					Header firstHeader= httpResponse.getFirstHeader("Content-Type");

					if (firstHeader != null) {
						// remove charset=utf-8 (just to be sure)
						String headerValue = firstHeader.getValue();
						if (headerValue != null) {
							String mime = headerValue.split(";")[0];
							if (mime != null) {
								if (mime.equalsIgnoreCase("text/html")) {
									Utils.printError(TAG,"mime is text");
									response = "{\"status\": \"" + httpResponse.getStatusLine().getReasonPhrase() + "\"}";
								} else {
									Utils.printError(TAG,"mime is not text");
									response = EntityUtils.toString(httpResponse.getEntity());
								}
							}else {
								Utils.printError(TAG,"mime is null");
							}
						}else {
							Utils.printError(TAG,"headerValue is null");
						}
					}else {
						Utils.printError(TAG,"firstHeader is null");
					}
				}else {
					Utils.printError(TAG,"httpResponse is null");
				}

			} catch (IOException e) {
				e.printStackTrace();
			}
		// Runs after both success and a caught IOException, releasing the client's connections.
		httpClient.getConnectionManager().shutdown();

		return response;
	}

	private BasicHttpParams getHttpParams() {
		// Both values are in milliseconds, so connecting and waiting for data each time out after
		// 30 seconds.
		int SOCKET_TIMEOUT = 30000;
		int CONN_TIMEOUT = 30000;
		BasicHttpParams httpParams = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(httpParams, CONN_TIMEOUT);
		HttpConnectionParams.setSoTimeout(httpParams, SOCKET_TIMEOUT);
		return httpParams;
	}
}
