/*
 * Sends one HTTP request per post call and returns the response body as a string. post sets the
 * method and URL fields. openStream then calls openConnection, which builds a connection with
 * timeouts, identifying headers and, when wifi is not available, a system proxy. openStream writes
 * the body, requires a 200 status and records whether the reply is gzip. readResponse drains the
 * stream through readAll and decompresses it if needed. cancel runs from another thread: it raises
 * the static CommonConst.CANCEL flag and disconnects the stored connection, and each stage of a
 * request polls that flag, clears it and throws InterruptedException.
 */
package com.baidu.security.scansdk.net;

import android.accounts.NetworkErrorException;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.Proxy;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import com.baidu.security.scansdk.common.CommonConst;
import com.baidu.security.scansdk.common.DeviceUtil;
import com.baidu.security.scansdk.common.GZipUtil;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.Locale;

public final class HttpUtil {

	/**
	 * Used for the wifi check, the proxy lookup on older platforms, and the package and device
	 * details sent in the headers.
	 */
	private Context context;

	// The connection
	private HttpURLConnection connection;

	// The requestMethod
	private String requestMethod;

	// The urlString
	private String url;

	/**
	 * Chunk buffer for readAll, so a body is read at most 1024 bytes per call.
	 */
	byte[] readBuffer = new byte[1024 * 1];

	byte[] buffer = new byte[1024 * 8];

	/**
	 * Milliseconds, 120 * 1000 = 120000, so two minutes by default. openConnection reads it, so a
	 * change made through BaseEngine applies from the next request on.
	 */
	public int connectTimeout = 120 * 1000;

	public int readTimeout = 120 * 1000;

	/**
	 * Written by openStream from the Content-Encoding of a 200 reply and read afterwards by
	 * readResponse, so the two calls must stay in that order.
	 */
	private boolean gzipEncoded = false;

	private Handler handler;

	/**
	 * The HttpUtil Constructor.
	 * 
	 * @param context
	 *            Context
	 */
	public HttpUtil(Context context, Handler handler) {
		this.context = context;
		this.handler = handler;
	}

	/**
	 * Builds and configures the connection but does not connect. An empty method or URL throws
	 * IllegalArgumentException, and any method other than POST or GET becomes POST; for example
	 * "PUT" is sent as POST.
	 */
	private HttpURLConnection openConnection() throws IOException {
		int proxyPort = -1;
		String proxyHost = null;
		if (TextUtils.isEmpty(requestMethod) || TextUtils.isEmpty(url)) {
			throw new IllegalArgumentException();
		}
		if (!requestMethod.equals("POST") && !requestMethod.equals("GET")) {
			requestMethod = "POST";
		}
		URL url = new URL(this.url);
		boolean wifiAvailable = CommonConst.isWifiAvailable(context);
		// A proxy is looked up only when wifi is unavailable; on wifi the connection always goes
		// direct.
		if (!wifiAvailable) {
			// From API 13 on, the proxy comes from the JVM system properties; older releases use
			// android.net.Proxy. A missing or unparsable port leaves proxyPort at -1.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
				proxyHost = System.getProperties().getProperty("http.proxyHost");
				String port = System.getProperties().getProperty("http.proxyPort");
				if (!TextUtils.isEmpty(port)) {
					try {
						proxyPort = Integer.parseInt(port);
					} catch (Exception e) {
						// ignore
					}
				}
			} else {
				proxyHost = Proxy.getHost(context);
				proxyPort = Proxy.getPort(context);
			}
		}
		HttpURLConnection connection;
		// The proxy is used only with a host and a positive port, so a port of -1 or 0 falls back
		// to a direct connection.
		if (proxyHost != null && proxyPort > 0) {
			InetSocketAddress sockAddr = InetSocketAddress.createUnresolved(proxyHost, proxyPort);
			connection = (HttpURLConnection) url.openConnection(new java.net.Proxy(java.net.Proxy.Type.HTTP, sockAddr));
		} else {
			connection = (HttpURLConnection) url.openConnection();
		}
		connection.setRequestMethod(requestMethod);
		connection.setDoInput(true);
		if ("POST".equals(requestMethod)) {
			connection.setDoOutput(true);
		}
		connection.setInstanceFollowRedirects(true);
		connection.setConnectTimeout(connectTimeout);
		connection.setReadTimeout(readTimeout);

		PackageManager pm = context.getPackageManager();
		String packageName = context.getPackageName();
		// Stays empty if the package cannot be found, which gives a User-Agent ending in "/".
		String versionName = "";
		String deviceId = DeviceUtil.getDeviceID(context);
		try {
			versionName = pm.getPackageInfo(packageName, 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		// The User-Agent is built as "<sdk version>;<package>/<version name>".
		connection.setRequestProperty("User-Agent", CommonConst.getSDKVersion(context) + ";" + packageName + "/"
				+ versionName);
		connection.setRequestProperty("x-device-id", deviceId);

		connection.setRequestProperty("Pragma", "no-cache");

		connection.setRequestProperty("Accept", "*/*");

		connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

		// Because this header is set explicitly, the body arrives still compressed, which is why
		// gzipEncoded is tracked and readResponse decompresses it.
		connection.setRequestProperty("Accept-Encoding", "gzip");
		// Language and country joined by "-", e.g. "en-US"; an empty country gives "en-".
		connection.setRequestProperty("Accept-Language", Locale.getDefault().getLanguage() + "-"
				+ Locale.getDefault().getCountry());
		return connection;
	}

	/**
	 * Stores the connection in the field before using it, so that cancel can disconnect it. A null
	 * request only reads the reply. A non-200 status throws NetworkErrorException carrying the
	 * numeric code as its message, and CloudEngine parses that code back out.
	 * NetworkErrorException is not an IOException, so the catch below lets it through unchanged.
	 */
	private InputStream openStream(String request) throws NetworkErrorException, IOException, InterruptedException {
		InputStream inputStream = null;

		// 建立HttpURLConnection连接
		connection = openConnection();

		try {
			if (request == null) {
				int responseCode = connection.getResponseCode();
				if (responseCode == HttpURLConnection.HTTP_OK) {
					if ("gzip".equalsIgnoreCase(connection.getContentEncoding())) {
						gzipEncoded = true;
					} else {
						gzipEncoded = false;
					}
					inputStream = connection.getInputStream();
				} else {
					throw new NetworkErrorException(String.valueOf(responseCode));
				}
			} else {
				// POST请求。首先写请求内容
				BufferedOutputStream outStream = new BufferedOutputStream(connection.getOutputStream());
				// The body is encoded with the platform default charset.
				outStream.write(request.getBytes());
				outStream.flush();
				outStream.close();
				// Blocks until the response headers arrive, so this is where a disconnect from
				// cancel usually shows up as an exception.
				int responseCode = connection.getResponseCode();
				if (responseCode == HttpURLConnection.HTTP_OK) {
					if ("gzip".equalsIgnoreCase(connection.getContentEncoding())) {
						gzipEncoded = true;
					} else {
						gzipEncoded = false;
					}
					inputStream = connection.getInputStream();
				} else {
					throw new NetworkErrorException(String.valueOf(responseCode));
				}
			}

		} catch (IOException | RuntimeException e) {
			e.printStackTrace();
			// When cancel() disconnects, the waiting call fails with an IOException here (on the
			// JVM's HttpURLConnection sometimes a RuntimeException, from its nulled client). The
			// CANCEL flag tells the two cases apart and is cleared so it aborts only one request.
			if (CommonConst.CANCEL) {
				CommonConst.CANCEL = false;
				throw new InterruptedException();
			} else {
				throw new IOException();
			}
		}
		return inputStream;
	}

	/**
	 * A null stream or any failure while reading or decompressing becomes a plain IOException,
	 * unless it comes from a cancel, which is an InterruptedException as in openStream. Bytes are
	 * decoded with the platform default charset.
	 */
	private String readResponse(InputStream inputStream) throws IOException, InterruptedException {
		String result = null;
		if (inputStream == null) {
			throw new IOException();
		} else {
			byte[] resultBytes = null;
			try {
				resultBytes = readAll(inputStream);
				if (resultBytes == null) {
					throw new IOException();
				}
				if (gzipEncoded) {
					resultBytes = GZipUtil.decompress(resultBytes);
				}
				if (resultBytes == null) {
					throw new IOException();
				}
				result = new String(resultBytes);
			} catch (InterruptedException e) {
				// Rethrown as it is, so the generic catch below cannot turn a cancellation from
				// readAll into an IOException.
				throw e;
			} catch (Exception e) {
				if (CommonConst.CANCEL) {
					CommonConst.CANCEL = false;
					throw new InterruptedException();
				}
				throw new IOException();
			}
		}

		return result;
	}

	/**
	 * Post the request.
	 * 
	 * @param url
	 *            String
	 * @param request
	 *            String
	 * @return String
	 * @throws NetworkErrorException
	 * @throws IOException
	 */
	public final String post(String url, String request) throws NetworkErrorException, IOException, InterruptedException {
		// The flag is checked before the fields are set, after they are set and after the stream
		// opens, so a cancel that arrives between stages aborts at the next check. Each check
		// clears the flag, so it stops only one request.
		if (CommonConst.CANCEL) {
			CommonConst.CANCEL = false;
			throw new InterruptedException();
		}
		// openConnection reads these fields, and each call to post overwrites them.
		requestMethod = "POST";
		this.url = url;
		if (CommonConst.DEBUG) {
			Log.i("HttpUtil", "initParameters urlStr : " + this.url);
		}
		if (CommonConst.CANCEL) {
			CommonConst.CANCEL = false;
			throw new InterruptedException();
		}
		InputStream in = null;
		try {
			// 连接并发送HttpPost请求
			in = openStream(request);
			if (CommonConst.CANCEL) {
				CommonConst.CANCEL = false;
				throw new InterruptedException();
			}
			// 读取内容
			return readResponse(in);
		} finally {
			// Runs on every exit, including exceptions, so the stream is closed and the connection
			// released. Nulling the field leaves nothing for a later cancel to disconnect.
			if (in != null) {
				in.close();
			}
			// Under cancel()'s lock, so it can't null the field between the check and the use.
			synchronized (this) {
				if (connection != null) {
					connection.disconnect();
					connection = null;
				}
			}
		}
	}

	/**
	 * Reads until read returns -1; for example, a 2500-byte body comes in as 1024, 1024 and 452
	 * bytes. The cancel flag is checked after each non-empty chunk and once more at the end.
	 */
	private byte[] readAll(InputStream stream) throws IOException, InterruptedException {
		ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
		while (true) {
			int n = stream.read(readBuffer);
			if (n == -1) {
				break;
			} else {
				if (CommonConst.CANCEL) {
					CommonConst.CANCEL = false;
					throw new InterruptedException();
				}
				outputStream.write(readBuffer, 0, n);
			}
		}
		if (CommonConst.CANCEL) {
			CommonConst.CANCEL = false;
			throw new InterruptedException();
		}
		byte[] result = outputStream.toByteArray();
		outputStream.close();
		return result;
	}

	/**
	 * Abort the connection.
	 */
	public final synchronized void cancel() {
		try {
			CommonConst.CANCEL = true;
			if (connection != null) {
				connection.disconnect();
				connection = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
