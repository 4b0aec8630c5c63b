/*
 * Performs one HTTP request on whatever thread runs it and reports the outcome to a
 * NetworkRunnableHandler; a later run with isLoaded set makes no request and hands the stored
 * result to a MASIListener. A fetch pass first checks for Wi-Fi or mobile connectivity. It then
 * adds getArgs as query parameters and sends GET or POST with gzip accepted, with the JSON
 * arguments as the POST body. With isBinary set it passes on the raw response stream; otherwise it
 * reads the body as UTF-8 and parses it into a JSONObject. Failures reach the handler as null,
 * with the exception kept in error, and responseObject and error carry state from the fetch pass
 * to the delivery pass.
 */
package com.solrito.slingshot.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.SocketTimeoutException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.HttpHostConnectException;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NetworkRunnable implements Runnable {
	public NetworkRunnableHandler handler;
	public String command;
	public JSONObject arguments = null;
	public JSONObject getArgs = null;
	public String httpMethod;
	/**
	 * Client supplied by the caller; the text path replaces its params with the timeouts built in
	 * run before executing.
	 */
	public DefaultHttpClient httpClient;
	/**
	 * Caller's label for this request, passed back unchanged with every handler and listener call;
	 * the Android Context used for the connectivity check is masiContext.
	 */
	public String context;
	public Context masiContext;
	public MASIListener listener;
	/**
	 * Holds the InputStream or JSONObject from a successful fetch pass so the delivery pass can
	 * hand it on; it stays null after any failure.
	 */
	private Object responseObject = null;
	/**
	 * Set on each reported failure, including the offline case, and passed to the listener
	 * alongside responseObject.
	 */
	private Exception error = null;

	/**
	 * Returns true when either Wi-Fi or mobile is in the CONNECTED state; any other transport, or
	 * a type the manager returns null for, counts as offline.
	 */
	private static boolean checkConnectivity(Context context) {
		boolean mobileConnected = false, wifiConnected = false, result = false;
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo wifi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		NetworkInfo mobile = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		if (mobile != null && mobile.getState() == NetworkInfo.State.CONNECTED)
			mobileConnected = true;
		if (wifi != null && wifi.getState() == NetworkInfo.State.CONNECTED)
			wifiConnected = true;
		result = mobileConnected || wifiConnected;
		return result;
	}

	/**
	 * Selects the pass that run performs: false fetches over the network, true only delivers the
	 * stored result to listener.
	 */
	public boolean isLoaded = false;
	/**
	 * When set, the response is handed on as an open stream instead of being read and parsed as
	 * JSON, and listener is cast to MASIBinListener on delivery.
	 */
	public boolean isBinary = false;
	private SSLContext sslContext;

	/**
	 * Initialising the factory with a null KeyStore selects the system trust store; the first
	 * X509TrustManager found is returned, and both setup errors and the case with none surface as
	 * CertificateException.
	 */
	private static X509TrustManager platformTrustManager() throws CertificateException {
		try {
			TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			tmf.init((KeyStore) null);
			for (TrustManager tm : tmf.getTrustManagers()) {
				if (tm instanceof X509TrustManager) {
					return (X509TrustManager) tm;
				}
			}
		} catch (GeneralSecurityException e) {
			throw new CertificateException(e);
		}
		throw new CertificateException("No default X509TrustManager available");
	}

	/**
	 * Each check delegates to a freshly built platform trust manager, so certificates are judged
	 * as the system store judges them; only getAcceptedIssuers absorbs a setup failure, returning
	 * an empty array.
	 */
	TrustManager[] trustAllCerts = new TrustManager[] { new X509TrustManager() {
		public java.security.cert.X509Certificate[] getAcceptedIssuers() {
			try {
				return platformTrustManager().getAcceptedIssuers();
			} catch (CertificateException e) {
				return new X509Certificate[0];
			}
		}

		public void checkClientTrusted(X509Certificate[] certs, String authType) throws java.security.cert.CertificateException {
			platformTrustManager().checkClientTrusted(certs, authType);
		}

		public void checkServerTrusted(X509Certificate[] certs, String authType) throws java.security.cert.CertificateException {
			platformTrustManager().checkServerTrusted(certs, authType);
		}
	} };

	@Override
	public void run() {
		if (checkConnectivity(masiContext)) {
			if (!isLoaded) {
				// Each getArgs entry becomes a query parameter through optString, so non-string
				// values are sent in string form; command is overwritten with the full URL, so a
				// second fetch pass on the same object would append them again.
				if (getArgs != null){
					Uri commandURI = Uri.parse(command);
					Uri.Builder builder = commandURI.buildUpon();
					JSONArray names = getArgs.names();
					for (int i = 0; names != null && i < names.length(); i++)
					{
						String key = names.optString(i);
						String value = getArgs.optString(key);
						builder.appendQueryParameter(key, value);
					}
					//get uri of url with parameters
					command = builder.build().toString();
				}
				// Both requests are built from the same URL but only one is executed, chosen by
				// httpMethod and the isBinary branch.
				HttpPost postMethod = new HttpPost(command);
				HttpGet getMethod = new HttpGet(command);
				BasicHttpParams httpParameters = new BasicHttpParams();
				// Set the timeout in milliseconds until a connection is
				// established.
				HttpConnectionParams.setConnectionTimeout(httpParameters, 5000);
				// Set the default socket timeout (SO_TIMEOUT)
				// in milliseconds which is the timeout for waiting for data.
				HttpConnectionParams.setSoTimeout(httpParameters, 50000);
				// httpMethod must be non-null because it is compared here, outside any try block;
				// a value other than GET or POST gets no gzip header.
				if (this.httpMethod.equalsIgnoreCase("POST")) {
					postMethod.addHeader("Accept-Encoding", "gzip");
					if (this.arguments != null) {
						try {
							postMethod.addHeader("Content-Type", "application/json");
							postMethod.getMethod();
							postMethod.setEntity(new StringEntity(this.arguments.toString()));
						} catch (UnsupportedEncodingException e1) {
							e1.printStackTrace();
							error = e1;
							handler.runnableReceivedResponse(this, null, context);
							return;
						}
					}
				} else if (this.httpMethod.equalsIgnoreCase("GET")) {
					getMethod.addHeader("Accept-Encoding", "gzip");
				}

				if (this.isBinary) {
					InputStream responseStream = null;
					try {
						// Any httpMethod other than GET runs the POST request here, while the text
						// branch runs GET for anything other than POST; for example PUT becomes a
						// POST here and a GET there.
						HttpResponse response = httpClient.execute(this.httpMethod.equalsIgnoreCase("GET") ? getMethod : postMethod);
						responseStream = response.getEntity().getContent();
						// find a content-encoding header matching gzip
						if (response.containsHeader("Content-Encoding") && "GZIP".equalsIgnoreCase(response.getHeaders("Content-Encoding")[0].getValue())) {
							responseStream = new GZIPInputStream(responseStream);
						}
					} catch (SocketTimeoutException e) {
						e.printStackTrace();
						error = e;
						this.handler.runnableReceivedResponse(this, null, this.context);
						return;
					} catch (IllegalStateException e) {
						e.printStackTrace();
						error = e;
						this.handler.runnableReceivedResponse(this, null, this.context);
						return;
					} catch (ClientProtocolException e) {
						e.printStackTrace();
						error = e;
						this.handler.runnableReceivedResponse(this, null, this.context);
						return;
					} catch (HttpHostConnectException e) {
						e.printStackTrace();
						error = e;
						this.handler.runnableReceivedResponse(this, null, this.context);
						return;
					} catch (IOException e) {
						e.printStackTrace();
						error = e;
						this.handler.runnableReceivedResponse(this, null, this.context);
						return;
					} catch (Exception e) {
						e.printStackTrace();
						error = e;
						this.handler.runnableReceivedResponse(this, null, this.context);
						return;
					}
					// The stream is left open and unread; whoever reads it from the handler or
					// listener is the only one left to close it.
					responseObject = responseStream;
					this.handler.runnableReceivedResponse(this, responseStream, this.context);
				} else {
					String result;
					try {
						if (this.httpMethod.equalsIgnoreCase("POST")) {
							// setParams replaces the client's parameters with the 5 s connect and
							// 50 s read timeouts before the request is executed.
							httpClient.setParams(httpParameters);
							HttpResponse response = httpClient.execute(postMethod);
							InputStream responseStream;
							responseStream = response.getEntity().getContent();
							if (response.containsHeader("Content-Encoding") && "GZIP".equalsIgnoreCase(response.getHeaders("Content-Encoding")[0].getValue())) { 
								responseStream = new GZIPInputStream(responseStream);
							}
							byte[] buf = new byte[1024];
							// The bytes are decoded once at the end, so a character split between
							// two reads stays whole.
							ByteArrayOutputStream strBuf = new ByteArrayOutputStream(buf.length);
							int read;
							while ((read = responseStream.read(buf, 0, buf.length)) != -1) {
								strBuf.write(buf, 0, read);
							}
							responseStream.close();
							// The body is decoded as UTF-8 whatever charset the response declares.
							result = strBuf.toString("utf-8");
						} else {
							httpClient.setParams(httpParameters);
							HttpResponse response = httpClient.execute(getMethod);
							InputStream responseStream;
							responseStream = response.getEntity().getContent();
							if (response.containsHeader("Content-Encoding") && "GZIP".equalsIgnoreCase(response.getHeaders("Content-Encoding")[0].getValue())) {
								responseStream = new GZIPInputStream(responseStream);
							}
							byte[] buf = new byte[1024];
							// The bytes are decoded once at the end, so a character split between
							// two reads stays whole.
							ByteArrayOutputStream strBuf = new ByteArrayOutputStream(buf.length);
							int read;
							while ((read = responseStream.read(buf, 0, buf.length)) != -1) {
								strBuf.write(buf, 0, read);
							}
							responseStream.close();
							result = strBuf.toString("utf-8");
						}
						
						
					} catch (IllegalStateException e) {
						e.printStackTrace();
						error = e;
						this.handler.runnableReceivedResponse(this, null, this.context);
						return;
					} catch (ClientProtocolException e) {
						e.printStackTrace();
						error = e;
						this.handler.runnableReceivedResponse(this, null, this.context);
						return;
					} catch (HttpHostConnectException e) {
						e.printStackTrace();
						error = e;
						this.handler.runnableReceivedResponse(this, null, this.context);
						return;
					} catch (IOException e) {
						e.printStackTrace();
						error = e;
						this.handler.runnableReceivedResponse(this, null, this.context);
						return;
					} catch (Exception e) {
						e.printStackTrace();
						error = e;
						this.handler.runnableReceivedResponse(this, null, this.context);
						return;
					}
					JSONObject json = null;
					try {
						// A body that is not a JSON object, such as an array or plain text, ends
						// in the catch below.
						json = new JSONObject(result);
					} catch (JSONException e) {
						e.printStackTrace();
						error = e;
						String exceptionString = e.getMessage();
						// Only a failure whose message is exactly this org.json text becomes a
						// reply: the handler gets a JSONObject with that message under exception,
						// while error stays set and responseObject stays null.
						if (exceptionString.equalsIgnoreCase("Value Unauthorized of type java.lang.String cannot be converted to JSONObject"))
						{
							JSONObject exception = new JSONObject();
							try {
								exception.put("exception", exceptionString);
								handler.runnableReceivedResponse(this, exception, this.context);
								return;
							} catch (JSONException e1) {
								e1.printStackTrace();
							}
						}
						// Reached for every other parse failure and when building the exception
						// object itself fails.
						this.handler.runnableReceivedResponse(this, null, this.context);
						return;
					}
					responseObject = json;
					this.handler.runnableReceivedResponse(this, responseObject, this.context);
				}
			} else {
				// Delivery pass: no request is made; the listener receives responseObject and
				// error as the earlier fetch pass on this object left them, both null if none ran.
				if (this.isBinary) {
					((MASIBinListener)this.listener).receivedResponse((InputStream)responseObject, this.context, error);
				}
				else {
					this.listener.receivedResponse((JSONObject)responseObject, this.context, error);
				}
			}
		} else {
			// A bare Exception with no message marks the offline case for the handler.
			error = new Exception();
			this.handler.runnableReceivedResponse(this, null, this.context);
		}
	};
}
