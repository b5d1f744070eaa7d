/*
 * Keeps a JSON object of pending report records in memory (cachedJson) and mirrors it to a private
 * app file, then sends those records to a server in size-limited batches. Callers hand arrays to
 * enqueueCacheWrite, which queues a CacheWriteTask on a single-thread executor. saveAndSend merges
 * records into the cache, splits them by byte length, adds common fields, sends each batch through
 * ReportSender and rewrites the cache according to the result code. cachedJson is shared static
 * state that several methods replace, and every file write goes through writeCacheFile under one
 * lock. The class also builds server URLs and uid-based tokens from SharedCache values.
 */
package cn.jiguang.report.cache;

import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;

import cn.jiguang.api.SdkType;
import cn.jiguang.log.Logger;
import cn.jiguang.report.MainConfig;
import cn.jiguang.storage.DeviceInfo;
import cn.jiguang.storage.SharedCache;
import cn.jiguang.utils.CoreUtils;
import cn.jiguang.utils.StringUtils2;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.GZIPOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReportCache {

	/**
	 * Table of keys, charset names and log text, indexed by number throughout the class; filled
	 * once at class load.
	 */
	static final String[] strings;
	static final String logTag;
	/**
	 * Set lazily by buildServerUrl from the stored token; getCachedUrl refills it whenever it is
	 * empty.
	 */
	private static String cachedUrl;
	private static String hostPath;
	private static String pathSuffix;
	private static final String baseUrl;
	/**
	 * One worker thread, so queued cache writes run one at a time in submission order.
	 */
	private static ExecutorService writeExecutor; // 缓存写入串行执行队列
	/**
	 * In-memory copy of the main cache file; null means not loaded yet or cleared, and saveAndSend
	 * reloads from the file in that case.
	 */
	public static JSONObject cachedJson;
	private static Object lock; // 保留给 writeCacheFile 内部synchronized使用

	/* 发送相关 */
	private static final int maxReportLength = 200 * 1024; /* 最大200k */
	private static final int slipLength = 40 * 1024; /* 分割报文 40K */

	static {
		// All 65 entries must be filled before baseUrl below, which reads strings[8].
		String[] decoded = new String[65];
		for (int i = 0; i < decoded.length; i++) {
			decoded[i] = decode("");
		}
		strings = decoded;
		logTag = ReportCache.class.getSimpleName();
		cachedUrl = "";
		hostPath = decode("");
		pathSuffix = decode("");
		baseUrl = strings[8] + hostPath;
		writeExecutor = Executors.newSingleThreadExecutor();
		cachedJson = null;
		lock = new Object();
	}

	/* 字符串解码：逐字符按位置循环异或 */
	private static String decode(String value) {
		// Each char is XORed with a key picked by its position modulo 5, e.g. index 7 gives 7 % 5
		// = 2 and key 53; applying the same pass twice returns the input.
		char[] chars = value.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
				case 0:
					key = 62;
					break;
				case 1:
					key = 122;
					break;
				case 2:
					key = 53;
					break;
				case 3:
					key = 112;
					break;
				default:
					key = 91;
					break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		// intern() makes equal results share one String instance.
		return new String(chars).intern();
	}

	/**
	 * Empties the file named strings[43], clears memory and the main cache file, then writes the
	 * main file empty again.
	 */
	public static void resetCache(Context context) {
		Logger.debug(logTag, strings[42]);
		writeCacheFile(context, strings[43], null);
		clearCache(context);
		writeCacheFile(context, strings[3], null);
	}

	/**
	 * Makes room for len incoming bytes so that cache plus len stays within maxReportLength
	 * (204800 bytes); when len alone reaches that limit the whole cache is cleared instead.
	 */
	public static void trimCache(Context context, int len) {
		if (cachedJson != null) {
			JSONObject cache = ReportCache.cachedJson;
			if (len < maxReportLength) {
				int reportLength = 0;
				try {
					// Size in the charset named by strings[5]; if encoding fails it stays 0 and no
					// trimming happens.
					reportLength = cache.toString().getBytes(strings[5]).length;
				} catch (UnsupportedEncodingException e) {
				}
				if (len + reportLength > maxReportLength) {
					// Example: len 10000 and a cache of 200000 bytes give toDelLen 5200; with
					// 3000-byte records the first two are dropped (delLen reaches 6000) and the
					// rest kept.
					int toDelLen = len + reportLength - maxReportLength; int delLen = 0;
					JSONArray jsonArray = cache.optJSONArray(strings[4]);
					if (jsonArray == null || jsonArray.length() <= 0) {
						return;
					}
					try {
						JSONArray newReports = new JSONArray(); 
				        int length = jsonArray.length();
				        JSONObject reportObj; 
						for (int i = 0; i < length; i++) {
				        	reportObj = jsonArray.getJSONObject(i);
				            if (reportObj != null) {
				            	// The check runs before delLen grows, so records are dropped from
				            	// the front until their summed size reaches toDelLen.
				            	if (delLen >= toDelLen) {
				    				newReports.put(reportObj);
				            	}
				            	delLen += reportObj.toString().getBytes(strings[5]).length;
							}
						}
						// If every record was dropped, cachedJson becomes null and the file is
						// written empty.
						if (newReports.length() <= 0) {
							cache = null;
						} else {
							cache.put(strings[4], newReports);
						}
						ReportCache.cachedJson = cache; /* update */
						writeCacheFile(context, strings[3], cache);
					} catch (JSONException e) {
						return;
					} catch (UnsupportedEncodingException e) {
					}
				}
			} else {
				clearCache(context);
			}
		}
	}

	public static void reportData(Context appCtx, JSONArray toReport) {
		// Uses an empty source tag, so no per-source result line is logged.
		enqueueCacheWrite(appCtx, toReport, "");
	}

	/**
	 * Sends straight away on the calling thread without touching the cache; the callback gets 0
	 * only for a 200 result and -1 for bad input, missing uid or province, or any other result.
	 */
	public static void reportDataWithCallback(Context appCtx, JSONArray toReport, ResultCallback callback) {
		Logger.verbose(logTag, strings[13]);
		JSONObject reportObj = new JSONObject();
		if (appCtx == null || toReport == null || toReport.length() <= 0) {
    		Logger.warn(logTag, strings[10] + appCtx + strings[12] + toReport);
			if (callback != null) {
				callback.onResult(-1);
			}
    		return;
    	}
		try {
			Logger.debug(logTag, strings[14] + toReport.toString().getBytes(strings[5]).length);
		} catch (UnsupportedEncodingException e) {
		}
		try {
    		reportObj.put(strings[4], toReport);
    	} catch (JSONException e) {
    		Logger.debug(logTag, strings[15] + e);
			if (callback != null) {
				callback.onResult(-1);
			}
    		return;
    	}
		try {
	    	if (!fillReportFields(reportObj, appCtx)) {
				if (callback != null) {
					callback.onResult(-1);
				}
	    		return;
	    	}
		} catch (Exception e) {
    		Logger.debug(logTag, strings[9] + e);
			if (callback != null) {
				callback.onResult(-1);
			}
    		return;
		}
		try {
			Logger.detail(logTag, strings[11] + reportObj.toString(1));
		} catch (JSONException e) {
			Logger.detail(logTag, strings[11] + reportObj.toString());
		}
		int result = ReportSender.send(appCtx, reportObj, true);
		if (callback != null) {
			callback.onResult(result != 200 ? -1 : 0);
		}
	}

	/**
	 * A null context or an empty array is only logged; nothing is queued.
	 */
	public static void enqueueCacheWrite(Context appCtx, JSONArray reports, String from) {
		if (appCtx == null) {
    		Logger.debug(logTag, strings[61]);
    		return;
		}
    	if (reports == null || reports.length() <= 0) {
    		Logger.debug(logTag, strings[62]);
    		return;
    	}
    	
		/* 入队，排队执行，保持线程安全 */
		writeExecutor.execute(new CacheWriteTask(appCtx, reports, from));
	}

	public static void cacheData(Context appCtx, JSONObject toReport) {
		// Wraps the single object in a one-element array.
		enqueueCacheWrite(appCtx, new JSONArray().put(toReport), "");
	}

	public static void cacheDataWithTag(Context appCtx, JSONObject toReport, String from) {
		enqueueCacheWrite(appCtx, new JSONArray().put(toReport), from);
	}

	/**
	 * 将剩余缓存数据写回缓存并更新内存缓存
	 */
	private static void flushCachedLists(Context appCtx, JSONObject inputData, ArrayList<JSONArray> datalist) {
		// Merges every remaining batch back into one array and stores it, keeping unsent records
		// for a later try; with no batches left it clears the cache but still writes an object
		// holding an empty array.
		JSONArray data = new JSONArray();
		if (datalist.size() > 0) {
			for (int i = 0; i < datalist.size(); i++) {
				JSONArray temp = datalist.get(i);
				for (int j = 0; j < temp.length(); j++) {
					if (temp.optJSONObject(j) != null)
						data.put(temp.optJSONObject(j));
				}
			}
		} else {
			clearCache(appCtx);
		}
		try {
			inputData.put(strings[4], data);
		} catch (JSONException e) {
		}
		ReportCache.cachedJson = inputData;
		writeCacheFile(appCtx, strings[3], inputData);
	}

    /**
     * Removes the handled batch from remaining and rewrites the cache from what is left; with one
     * batch left the whole cache is cleared, and a null batch changes nothing.
     */
    static void dropBatch(final Context context, JSONObject inputData, JSONArray arrayToRemove,
			ArrayList<JSONArray> datalist) {
		if (datalist.size() == 1) {
			clearCache(context);
			return;
		}
		if (arrayToRemove != null) {
			if (datalist.size() > 1) {
				// Removal expects the batch instance taken from this same list.
				datalist.remove(arrayToRemove);

				JSONArray data = new JSONArray();

				for (int i = 0; i < datalist.size(); i++) {
					JSONArray temp = datalist.get(i);
					for (int j = 0; j < temp.length(); j++) {
						if (temp.optJSONObject(j) != null)
							data.put(temp.optJSONObject(j));
					}
				}

				try {
					inputData.put(strings[4], data);
				} catch (JSONException e) {
				}
				ReportCache.cachedJson = inputData;
				writeCacheFile(context, strings[3], inputData);

			}
		} else {
			return;
		}
	}

	/**
	 * Walks records from last to first, filling batches of at most slipLength bytes; a single
	 * record larger than that gets its own batch after an empty one is added. Example: 15000-byte
	 * records go two per batch (30000), since a third would give 45000 > 40960.
	 */
	private static ArrayList<JSONArray> splitByLength(JSONArray jsonArray,
			int sizeMax) {
		int length = 0;
		int totalLength = 0;
		int batchLength = 0;
		JSONArray batch = new JSONArray();
		ArrayList<JSONArray> fullList = new ArrayList<JSONArray>();
		if (jsonArray != null && jsonArray.length() > 0) {
			for (int i = jsonArray.length() - 1; i >= 0; i--) {
				JSONObject jsonObject = jsonArray.optJSONObject(i);
				if (jsonObject != null) {
					try {
						String json = jsonObject.toString();
						byte[] jsonBytes = json.getBytes(strings[0]);
						length = jsonBytes.length;
						totalLength += length;
						// Once the running total passes maxReportLength, the current record closes
						// the last batch and older records are left out of every batch, so later
						// rewrites built from the batches no longer store them.
						if (totalLength > maxReportLength) {
							batch.put(jsonObject);
							fullList.add(batch);
							return fullList;
						}
						if (batchLength + length <= slipLength) {
							batchLength += length;
							batch.put(jsonObject);
						} else {
							batchLength = length;
							fullList.add(batch);
							batch = new JSONArray();
							batch.put(jsonObject);
						}
					} catch (Exception e) {
						Logger.error(logTag, e.getMessage());
					}
				}
			}
		} else {
			return fullList;
		}

		if (batch.length() > 0) {
			fullList.add(batch);
		}
		return fullList;
	}

	/**
	 * Returns the parsed object, or null for an empty name, null context, missing file, read
	 * error, empty content or invalid JSON.
	 */
	public static JSONObject readCacheFile(final Context context, final String fileName) {
		if (fileName == null || fileName.length() <= 0) {
			Logger.debug(logTag, strings[33]);
			return null;
		}
		// The mapped name is used only in log messages; the file itself is opened by fileName.
		String name = getCacheFileName(fileName);
		byte[] data;
		if (context != null) {
			FileInputStream inputStream = null;
			try {
				inputStream = context.openFileInput(fileName);
				// Reads in a single call into a buffer one byte larger than available().
				data = new byte[inputStream.available() + 1];
				inputStream.read(data);
			} catch (FileNotFoundException e) {
    			Logger.debug(logTag, strings[38] + name + strings[32] + e.getMessage());
    			return null;
			} catch (IOException e) {
    			Logger.debug(logTag, strings[36] + name + strings[41] + e.getMessage());
				return null;
			} finally {
				closeQuietly(inputStream);
			}
		} else {
			Logger.debug(logTag, strings[39] + name);
			return null;
		}
		try {
			String jString = new String(data, strings[0]);
			if (!StringUtils2.isEmpty(jString)) {
				return new JSONObject(jString);
			} else {
				Logger.debug(logTag, name + strings[35]);
				return null;
			}
		} catch (UnsupportedEncodingException e) {
			Logger.debug(logTag, strings[37] + name + strings[41] + e.getMessage());
			return null;
		} catch (JSONException e) {
			Logger.debug(logTag, strings[34] + name + strings[40] + e.getMessage());
			return null;
		}
	}

	/**
	 * Maps the main cache key strings[3] to strings[63] and any other name to strings[64].
	 */
	private static String getCacheFileName(String fname) {
		if (StringUtils2.isEmpty(fname)) {
			Logger.debug(logTag, strings[45]);
			return null;
		}
		String name;
		if (!fname.equals(strings[3])) {
			name = strings[64];
		} else {
			name = strings[63];
		}
		return name;
	}


	/**
	 * Nulls the memory copy, then truncates the file; the file is deleted under its mapped name
	 * only when that write fails.
	 */
	private static void clearCache(Context context) {
		ReportCache.cachedJson = null;
		if (!writeCacheFile(context, strings[3], null)) {
			try {
				if (context.deleteFile(getCacheFileName(strings[3]))) {
					Logger.error(logTag, strings[60] + getCacheFileName(strings[3]));
				}
			} catch (IllegalArgumentException e) {
				Logger.error(logTag, strings[59] + e.getMessage());
			} catch (Exception e) {
				Logger.error(logTag, strings[59] + e.getMessage());
			}
		}
	}

	/**
	 * Loads the file on first use, then appends the new reports to the cached array in place.
	 */
	static void saveAndSend(Context context, JSONArray reports, String from) {
		String cacheName = strings[3];
		if (ReportCache.cachedJson == null) {
			ReportCache.cachedJson = readCacheFile(context, cacheName);
		}
		JSONObject cache = ReportCache.cachedJson;
		if (cache == null) {
			cache = new JSONObject();
		}
		JSONArray allReports = cache.optJSONArray(strings[4]);
		if (allReports == null) {
			allReports = new JSONArray();
		}
		try {
			if (reports != null && reports.length() > 0) {
				for (int i = 0; i < reports.length(); i++) {
					allReports.put(reports.get(i));
				}
			}
			/* 无网络时只写入缓存 */
			if (!CoreUtils.isNetworkConnected(context)) {
				cache.put(strings[4], allReports);
				writeCacheFile(context, strings[3], cache);
				return;
			}
		} catch (JSONException e) {
		}
		if (allReports.length() > 0) {
			/* 分批发送，按结果更新缓存 */
			ArrayList<JSONArray> batches = splitByLength(allReports, slipLength);
			ArrayList<JSONArray> remaining = new ArrayList<JSONArray>();
			remaining.addAll(batches);
			try {
				Logger.debug(logTag, strings[14] + allReports.toString().getBytes(strings[5]).length);
			} catch (UnsupportedEncodingException e) {
			}
			Logger.debug(logTag, strings[55] + batches.size() + strings[54]);
			boolean stopped = false;
			for (int i = 0; i < batches.size(); i++) {
				JSONArray batch = batches.get(i);
				if (stopped) {
					return;
				}
				if (batch.length() > 0) {
					try {
						// The cache object is reused as the request body with its report array
						// replaced by this batch; later rewrites rebuild that array from
						// remaining.
						cache.put(strings[4], batch);
					} catch (JSONException e) {
						Logger.debug(logTag, strings[15] + e);
						dropBatch(context, cache, batch, remaining);
						continue;
					}
					try {
						// Without a uid or province the whole remaining list is written back for a
						// later try.
						if (!fillReportFields(cache, context)) {
							flushCachedLists(context, cache, remaining);
							return;
						}
					} catch (Exception e) {
						Logger.debug(logTag, strings[9] + e);
						flushCachedLists(context, cache, remaining);
						return;
					}
					if (cache != null) {
						try {
							Logger.detail(logTag, strings[11] + cache.toString(1));
						} catch (JSONException e) {
							Logger.detail(logTag, strings[11] + cache.toString());
						}
					}
					int result = ReportSender.send(context, cache, true);
					if (!TextUtils.isEmpty(from) && from.equals(SdkType.JANALYTICS.name())) {
						Logger.info(logTag, from + strings[57] + (result != 200 ? strings[58] : strings[56]));
					}
					// -2 to -5 and 200 drop the batch; -1, 404, 429 and 500 write all remaining
					// batches back; 401 clears the cache and stops before the next batch; other
					// codes leave the cache as it is.
					switch (result) {
						case -5:
						case -4:
						case -3:
						case -2:
							dropBatch(context, cache, batch, remaining);
							break;
						case -1:
						case 404:
						case 429:
						case 500:
							flushCachedLists(context, cache, remaining);
							break;
						case 200:
							dropBatch(context, cache, batch, remaining);
							break;
						case 401:
							stopped = true;
							clearCache(context);
							break;
						default:
							break;
					}
				} else {
					// Empty batches, which splitByLength can produce, are removed without sending.
					remaining.remove(batch);
				}
			}
		}
	}

	/**
	 * Replaces memory and file together so the two stay in step.
	 */
	static void updateCache(final Context context, JSONObject newCache) {
		ReportCache.cachedJson = newCache; /* 变量内缓存update */
		writeCacheFile(context, strings[3], newCache);
	}

	/**
	 * A null object writes zero bytes, truncating the file; returns true only when the bytes were
	 * written.
	 */
	public static boolean writeCacheFile(final Context context, final String fileName, final JSONObject jsonObject) {
		if (StringUtils2.isEmpty(fileName)) {
			Logger.debug(logTag, strings[45]);
			return false;
		}
		String name = getCacheFileName(fileName);
		if (context != null) {
			// Holding the lock across serializing and writing keeps writes from different threads
			// from interleaving.
			synchronized(lock) {
				String jString = "";
				if (jsonObject != null) {
					jString = jsonObject.toString();

					if (fileName.equals(strings[3])) {
						try {
							Logger.verbose(logTag, strings[51] + jsonObject.toString(1));
						} catch (Exception e) {
							Logger.debug(logTag, strings[50], e);
						}
					}
				}

				FileOutputStream outputStream = null;
				try {
					outputStream = context.openFileOutput(fileName, Context.MODE_PRIVATE);
					outputStream.write(jString.getBytes(strings[0]));
					return true;
				} catch (FileNotFoundException e) {
	    			Logger.debug(logTag, strings[38] + name + strings[48] + e.getMessage());
					return false;
				} catch (UnsupportedEncodingException e) {
	    			Logger.debug(logTag, strings[37] + name + strings[52] + e.getMessage());
					return false;
				} catch (IOException e) {
	    			Logger.debug(logTag, strings[46] + name + strings[52] + e.getMessage());
					return false;
				} catch (NullPointerException e) {
	    			Logger.debug(logTag, strings[49] + name + strings[53] + e.getMessage());
					return false;
				} finally {
					closeQuietly(outputStream);
				}
			}
		} else {
			Logger.debug(logTag, strings[47] + name);
			return false;
		}
	}


	/**
	 * Close errors are swallowed so cleanup never masks the caller's result.
	 */
	public static void closeQuietly(final Closeable closeable) {
		if (closeable != null) {
			try {
				closeable.close();
			} catch (IOException e) {
			}
		}
	}

	/**
	 * False when either URL is empty; reading the cached URL may build it from the stored token
	 * first.
	 */
	public static boolean isCurrentUrl(final String url) {
		String lastUrl = getCachedUrl();
		if (StringUtils2.isEmpty(url) || StringUtils2.isEmpty(lastUrl)) {
			return false;
		} else {
			return url.equals(lastUrl);
		}
	}

	/**
	 * Gzips the encoded text and passes the bytes to CoreUtils.encodeBytes; returns null if
	 * encoding or compression fails.
	 */
	private static String gzipCompress(String text) {
		String encoded = null;
		try {
			byte[] b = text.getBytes(strings[0]);
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			GZIPOutputStream gzip = new GZIPOutputStream(bos);
			gzip.write(b);
			gzip.close();
			b = bos.toByteArray();
			bos.close();
			encoded = CoreUtils.encodeBytes(b); 
			return encoded;
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return encoded;
	}

	public static String base64Encode(String s) {
		String encoded = null;
		try {
			// getBytes() uses the platform default charset; output is URL-safe with no line
			// breaks, or null on any exception.
			encoded = Base64.encodeToString(s.getBytes(), Base64.URL_SAFE | Base64.NO_WRAP);
		} catch (Exception e) {
			Logger.error(strings[2], strings[1]);
		}
		return encoded;
	}

	public static String getServerUrl(int checkMessage) {
		String url;
		try {
			// A DNS lookup of strings[8] decides the URL; if it throws, the URL built from the
			// stored token is used.
			InetAddress.getByName(strings[8]);
			url = strings[7] + strings[8] + pathSuffix;
		} catch (Exception e) {
			Logger.debug(logTag, strings[6], e);
	    	url = getCachedUrl();
		}
		return url;
	}

	/** 压缩数据并生成签名 */
	public static String getSignedToken(String body, int checkMessage) {
		if (StringUtils2.isEmpty(body)) {
			Logger.debug(logTag, strings[17]);
			return null;
		}

		// The signature below covers the compressed text, not the raw body.
		body = ReportCache.gzipCompress(body);

		long uid = SharedCache.getUid(null);
		if (uid == 0) {
			Logger.debug(logTag, strings[16]);
			return null;
		}
		String session = SharedCache.getSession(null);
		// Token is hash(uid + hash(session) + body) prefixed with the uid digits, e.g. uid 123
		// gives "123" followed by the hash.
		String signature = CoreUtils.hash(uid + CoreUtils.hash(session) + body);
		if (!StringUtils2.isEmpty(signature)) {
			return uid + "" + signature;
		} else {
			return null;
		}
	}

	/**
	 * Same uid-prefixed scheme as getSignedToken but without a body; null when no uid is stored or
	 * hashing yields nothing.
	 */
	public static String getUid() {
		long uid = SharedCache.getUid(null);
		if (uid == 0) {
			Logger.debug(logTag, strings[44]);
			return null;
		}
		String session = SharedCache.getSession(null);
		String token = CoreUtils.hash(uid + CoreUtils.hash(session));
		if (!StringUtils2.isEmpty(token)) {
			return uid + "" + token;
		} else {
			return null;
		}
	}

	private static String getCachedUrl() {
		// Empty means not built yet, so the stored token is read and normalised once.
		if (StringUtils2.isEmpty(cachedUrl)) {
			buildServerUrl(SharedCache.getToken());
		}
		return cachedUrl;
	}

	/**
	 * Adds the strings[20] prefix and pathSuffix only when each is missing; an empty token returns
	 * "" and leaves cachedUrl unchanged.
	 */
	public static String buildServerUrl(final String strToken) {
    	if (!StringUtils2.isEmpty(strToken)) {
    		String url = strToken;
			if (!url.startsWith(strings[20])) {
				url = strings[20] + url;
			}
			if (!url.endsWith(pathSuffix)) {
				url = url + pathSuffix;
			}
    		cachedUrl = url;
    		Logger.verbose(logTag, strings[18] + cachedUrl);
    		return cachedUrl;
    	}
		Logger.warn(logTag, strings[19]);
		return "";
	}

	/** 拼接服务器地址，解析失败时使用缓存地址 */
	public static String buildUrl(String strToken) {
		// Like getServerUrl but appends the given path after the resolved host.
		String url;
		try {
			InetAddress.getByName(strings[8]);
			url = strings[7] + strings[8] + strToken;
		} catch (Exception e) {
	    	url = getCachedUrl();
		}
		return url;
	}

	/**
	 * Adds uid, province, common fields and fixed values to the request; returns false when uid is
	 * 0 or province is empty, with fields put before that point left in place.
	 */
	private static boolean fillReportFields(final JSONObject jsonObject,
			final Context context) throws JSONException {
		jsonObject.put(strings[31], "");
		String province;
		long uid = SharedCache.getUid(context);
		if (uid != 0) {
			jsonObject.put(strings[30], uid);
		} else {
			Logger.error(logTag, strings[22]);
			return false;
		}
		province = CoreUtils.getProvince(context);
		if (!StringUtils2.isEmpty(province)) {
			jsonObject.put(strings[21], province);
			// Common fields are added only after the province check passes.
			ReportManager.getInstance().addCommonFields(jsonObject);
		} else {
			Logger.error(logTag, strings[25]);
			return false;
		}
		jsonObject.put(strings[27], strings[24]);
		// IMSI and extraInfo are optional: when missing they are only logged and the report still
		// goes out.
		String imsi = DeviceInfo.getImsi("");
		if (StringUtils2.isEmpty(imsi)) {
			Logger.notice(logTag, strings[28]);
		} else {
			jsonObject.put(strings[26], imsi);
		}
		if (StringUtils2.isEmpty(MainConfig.extraInfo)) {
			Logger.notice(logTag, strings[29]);
		} else {
			jsonObject.put(strings[23], MainConfig.extraInfo);
		}
		return true;
	}

}
