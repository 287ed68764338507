/*
 * Scans apps through a cloud service and fetches threat descriptions, with each request posted
 * through BaseEngine.postForm. scanApps sends the app list and decrypts the reply with the app
 * secret. applyScanResult then matches the JSON entries under response.data to apps by apk_md5 and
 * fills in each app's level, malware names and threat descriptions, and the updated apps are
 * written to the cache. queryThreats posts virus names, and parseThreats turns the top-level
 * "viruses" array into ThreatDes objects, caching each one. scanApps reports a failure as a
 * message of type 1 with a code and a cancellation as type 2 with 1007, and returns null in both
 * cases.
 */
package com.baidu.security.scansdk.net.engine;

import android.accounts.NetworkErrorException;
import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import com.baidu.security.scansdk.cache.CacheDatabase;
import com.baidu.security.scansdk.common.BlowfishJavaUtil;
import com.baidu.security.scansdk.common.CommonConst;
import com.baidu.security.scansdk.common.JsonUtil;
import com.baidu.security.scansdk.common.LoggerUtils;
import com.baidu.security.scansdk.model.AppInfo;
import com.baidu.security.scansdk.model.ThreatDes;
import com.baidu.security.scansdk.request.CloudRequestBuilder;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class CloudEngine extends BaseEngine {

	/**
	 * Shared instance that builds the {url, body} pairs that postForm requires to have exactly two
	 * elements.
	 */
	private CloudRequestBuilder requestBuilder;

	public CloudEngine(Context context, Handler handler) {
		super(context, handler);
		// 初始化数据请求类
		requestBuilder = CloudRequestBuilder.getInstance(context);
	}

	/**
	 * Fills in the list it is given and returns that same list, or null on any failure. It holds
	 * the list's lock for the whole request, so another thread that synchronizes on the list waits
	 * until the results are complete.
	 */
	public final List<AppInfo> scanApps(List<AppInfo> pkgs) {
		LoggerUtils.v("avscan", "cloudscan");
		synchronized (pkgs) {

			List<AppInfo> cloudAppInfoList = pkgs;
			String[] request;
			try {
				request = requestBuilder.buildScanParams(cloudAppInfoList);
			} catch (Exception e) {
				// A failure while building the request is reported as 1005, before any network
				// call.
				notifyError(1005);
				return null;
			}

			String result = null;
			try {
				if (CommonConst.DEBUG) {
					Log.i("avscan", "request ==== " + request[0] + request[1]);
				}
				String response = postForm(request);
				// The reply is turned into bytes with the platform charset, decrypted with the app
				// secret, and then trimmed.
				result = BlowfishJavaUtil.decrypt(CommonConst.getAppSecret(context), response.getBytes());
				if (result != null) {
					result = result.trim();
				}
				if (CommonConst.DEBUG) {
					Log.i("avscan", "response ==== " + result);
				}
			} catch (IOException e) {
				if (CommonConst.DEBUG) {
					Log.i("avscan", "IOException ==== " + e.toString());
				}
				notifyError(1004);
				return null;
			} catch (InterruptedException e) {
				if (CommonConst.DEBUG) {
					Log.i("avscan", "InterruptedException ==== " + e.toString());
				}
				// A cancellation goes out as message type 2 with 1007 rather than through
				// notifyError.
				notifyHandler(2, 1007);
				return null;
			} catch (NetworkErrorException e) {
				if (CommonConst.DEBUG) {
					Log.i("avscan", "NetworkErrorException ==== " + e.toString());
				}
				// The message holds the HTTP status set by HttpUtil.openStream; for example, a 404
				// reply calls notifyError(404). An unparsable message falls back to 1004.
				int statusCode = 1004;
				try {
					statusCode = Integer.parseInt(e.getMessage());
				} catch (Exception e1) {
				}
				notifyError(statusCode);
				return null;
			} catch (Exception e) {
				if (CommonConst.DEBUG) {
					Log.i("avscan", "Exception ==== " + e.toString());
				}
				notifyError(1004);
				return null;
			}

			// A null decrypt result returns null without notifying the handler.
			if (result == null) {
				cloudAppInfoList = null;
			} else {
				// Apps are cached only if the whole reply parsed; if one insert fails, that app is
				// skipped and the rest are still written.
				if (applyScanResult(result, cloudAppInfoList)) {
					if (CommonConst.DEBUG) {
						Log.i("avscan", "insertOrUpdateAppInfoCache listInfo size :  " + cloudAppInfoList.size());
					}
					for (AppInfo appInfo : cloudAppInfoList) {
						try {
							if (CommonConst.DEBUG) {
								Log.i("avscan", "insertOrUpdateAppInfoCache info :  " + appInfo.toString());
							}
							CacheDatabase.getInstance(context).insertOrUpdateAppInfo(appInfo);
						} catch (Exception e) {
							continue;
						}
					}
				} else {
					cloudAppInfoList = null;
				}
			}
			return cloudAppInfoList;
		}
	}

	/**
	 * Returns null on any failure or cancellation, and never notifies the handler. Unlike
	 * scanApps, this reply is parsed without decryption.
	 */
	public final List<ThreatDes> queryThreats(List<String> names) {
		List<ThreatDes> threats = null;
		String[] request;
		try {
			request = requestBuilder.buildVirusParams(names);
			if (CommonConst.DEBUG) {
				Log.i("avscan", "request ==== " + request[0] + request[1]);
			}
			String response = postForm(request);
			if (CommonConst.DEBUG) {
				Log.i("avscan", "response ==== " + response);
			}
			if (response == null) {
				return threats;
			}

			threats = parseThreats(response, names);
		} catch (NetworkErrorException e) {
			if (CommonConst.DEBUG) {
				Log.i("avscan", "Exception ==== " + e.getMessage());
				e.printStackTrace();
			}
		} catch (Exception e) {
			if (CommonConst.DEBUG) {
				Log.i("avscan", "Exception ==== " + e.getMessage());
				e.printStackTrace();
			}
		}
		return threats;
	}

	// 扫描结果返回解析
	private boolean applyScanResult(String result, List<AppInfo> cloudAppInfoList) {
		try {
			JSONObject response = (JSONObject) JsonUtil.getValByKey(result, "response");
			JSONArray data = JsonUtil.getJsonArray(response, "data");

			for (AppInfo appInfo : cloudAppInfoList) {
				appInfo.malwareList.clear();
				appInfo.malwareNames.clear();
			}

			// The cancel flag is checked at each loop level and at each risk and privacy string,
			// and each check clears the flag before returning.
			for (int i = 0; i < data.length(); i++) {
				JSONObject json = data.getJSONObject(i);
				if (CommonConst.CANCEL) {
					CommonConst.CANCEL = false;
					notifyHandler(2, 1007);
					return false;
				}

				String md5 = JsonUtil.getJsonStr(json, "apk_md5");

				String level = JsonUtil.getJsonStr(json, "level");
				int malwareLevel = 0;
				if (!TextUtils.isEmpty(level)) {
					// A missing or empty level gives 0; a non-numeric level throws, so the method
					// returns false.
					malwareLevel = Integer.parseInt(level);
				}

				// 病毒引擎名
				JSONArray names = JsonUtil.getJsonArray(json, "names");

				for (AppInfo appInfo : cloudAppInfoList) {
					if (CommonConst.CANCEL) {
						CommonConst.CANCEL = false;
						notifyHandler(2, 1007);
						return false;
					}
					// Every app with this md5 is updated, so apps that share an md5 all get the
					// same results.
					if (appInfo.md5.equals(md5)) {
						appInfo.appLevel = malwareLevel;
						for (int j = 0; j < names.length(); j++) {
							if (CommonConst.CANCEL) {
								CommonConst.CANCEL = false;
								notifyHandler(2, 1007);
								return false;
							}
							String name = names.getString(j);
							appInfo.malwareNames.add(name);
							// For each name, the "viruses" array under response is searched. If no
							// entry matches, the name is kept but no ThreatDes is added, and an
							// error here skips only this name.
							try {
								JSONArray viruses = JsonUtil.getJsonArray(response, "viruses");

								for (int k = 0; k < viruses.length(); k++) {
									if (CommonConst.CANCEL) {
										CommonConst.CANCEL = false;
										notifyHandler(2, 1007);
										return false;
									}
									JSONObject virus = viruses.getJSONObject(k);

									String virusName = JsonUtil.getJsonStr(virus, "name");
									if (virusName.equals(name)) {
										String virusDesc = JsonUtil.getJsonStr(virus, "description");
										String virusRate = JsonUtil.getJsonStr(virus, "rating");
										JSONArray riskArray = JsonUtil.getJsonArray(virus, "risk");
										JSONArray privacyArray = JsonUtil.getJsonArray(virus, "privacy");

										ThreatDes threatDes = new ThreatDes();
										threatDes.name = virusName;
										threatDes.description = virusDesc;
										threatDes.rating = virusRate;
										
										threatDes.risk.clear();
										for (int l = 0; l < riskArray.length(); l++) {
											if (CommonConst.CANCEL) {
												CommonConst.CANCEL = false;
												notifyHandler(2, 1007);
												return false;
											}
											threatDes.risk.add(riskArray.getString(l));
										}
										threatDes.privacy.clear();
										for (int m = 0; m < privacyArray.length(); m++) {
											if (CommonConst.CANCEL) {
												CommonConst.CANCEL = false;
												notifyHandler(2, 1007);
												return false;
											}
											threatDes.privacy.add(privacyArray.getString(m));
										}
										appInfo.malwareList.add(threatDes);
										// Only the first virus entry with a matching name is used.
										break;
									}
								}
							} catch (Exception e) {
								if (CommonConst.DEBUG) {
									e.printStackTrace();
								}
							}
						}
					}
				}
			}
		} catch (Exception e) {
			if (CommonConst.DEBUG) {
				e.printStackTrace();
			}
			return false;
		}

		return true;
	}

	/**
	 * For each requested name, every entry in the top-level "viruses" array with that name becomes
	 * a ThreatDes and is cached, so results follow the order of names. A malformed entry is
	 * skipped, and a missing array gives an empty list.
	 */
	private List<ThreatDes> parseThreats(String result, List<String> names) {
		List<ThreatDes> threatList = new ArrayList<ThreatDes>();
		try {
			JSONArray viruses = (JSONArray) JsonUtil.getValByKey(result, "viruses");
			for (String name : names) {
				for (int i = 0; i < viruses.length(); i++) {
					try {
						JSONObject virus = viruses.getJSONObject(i);

						String virusName = JsonUtil.getJsonStr(virus, "name");
						if (name.equals(virusName)) {
							ThreatDes threatDes = new ThreatDes();
							String virusDesc = JsonUtil.getJsonStr(virus, "description");
							String virusRate = JsonUtil.getJsonStr(virus, "rating");
							JSONArray riskArray = JsonUtil.getJsonArray(virus, "risk");
							JSONArray privacyArray = JsonUtil.getJsonArray(virus, "privacy");

							threatDes.name = virusName;
							threatDes.description = virusDesc;
							threatDes.rating = virusRate;
							threatDes.risk.clear();
							for (int l = 0; l < riskArray.length(); l++) {
								threatDes.risk.add(riskArray.getString(l));
							}
							threatDes.privacy.clear();
							for (int m = 0; m < privacyArray.length(); m++) {
								threatDes.privacy.add(privacyArray.getString(m));
							}
							threatList.add(threatDes);
							// 插入或更新病毒数据库
							try {
								CacheDatabase.getInstance(context).insertOrUpdateThreat(threatDes);
							} catch (Exception e) {
								// A failed cache write moves on to the next entry; the ThreatDes
								// is already in the list.
								continue;
							}
						}
					} catch (JSONException e) {
						if (CommonConst.DEBUG) {
							e.printStackTrace();
						}
					}
				}
			}
		} catch (Exception e) {
			if (CommonConst.DEBUG) {
				e.printStackTrace();
			}
		}
		return threatList;
	}
}
