package com.baidu.security.scansdk.net.engine;

import android.accounts.NetworkErrorException;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.baidu.security.scansdk.common.CommonConst;
import com.baidu.security.scansdk.net.HttpUtil;

import java.io.IOException;

/**
 * Base for engines that post forms through one HttpUtil and report status to an optional Handler.
 */
public class BaseEngine {

	protected Context context;

	// The handler.
	private Handler handler;

	protected HttpUtil http;

	public BaseEngine(Context context, Handler handler) {
		// The http.
		http = new HttpUtil(context, handler);
		// The context.
		this.context = context;
		// The handler.
		this.handler = handler;
	}

	/**
	 * 取消通信.
	 */
	public final void cancel() {
		// CommonConst.CANCEL is static, so the first check of it anywhere consumes the cancel.
		http.cancel();
	}

	/**
	 * set connect timeout in ms
	 * 
	 * @param ms
	 */
	public final void setConnectTimeout(int ms) {
		// Applies from the next request, since HttpUtil reads it when opening a connection.
		http.connectTimeout = ms;
	}

	/**
	 * set read timeout in ms
	 * 
	 * @param ms
	 */
	public final void setReadTimeout(int ms) {
		http.readTimeout = ms;
	}

	/**
	 * Post Form to server.
	 * 
	 * @param request
	 *            String[]
	 * @return String
	 * @throws IOException
	 *             IOException
	 */
	protected final String postForm(String[] request) throws NetworkErrorException, IOException, InterruptedException {
		// Element 0 is the URL and element 1 the form body; exactly two are required.
		if (request == null || request.length != 2) {
			throw new IllegalArgumentException();
		}
		if (CommonConst.DEBUG) {
			Log.i("BaseEngine", "postToServerForm request[0] : " + request[0] + " ; request[1] : "
					+ request[1]);
		}
		return http.post(request[0], request[1]);
	}

	/**
	 * Notify statuses.
	 * 
	 * @param type
	 *            int
	 * @param code
	 *            int
	 */
	protected final void notifyHandler(int type, int code) {
		// With a null handler, notifications are dropped. what carries the type, arg1 the code.
		if (handler != null) {
			Message message = new Message();
			message.what = type;
			message.arg1 = code;
			handler.sendMessage(message);
		}
	}

	/**
	 * Notify error.
	 * 
	 * @param errorCode
	 *            int
	 */
	protected final void notifyError(int errorCode) {
		// message type 1 carries an error code
		notifyHandler(1, errorCode);
	}
}
