/*
 * Keeps account and connection settings in one process-wide BasePrefs instance and exposes them
 * through static setters and getters keyed by the decoded strings table. Apart from init and
 * isReady, each accessor reaches ensureInit, either directly or, for isLoggedIn, through getUid
 * and getSerial. ensureInit creates the instance on demand from a context or from
 * CoreConfig.appContext. If neither is available, setters do nothing and getters return a fixed
 * default. setAccount, setAccountDetails and clearAccount also report the account change to
 * DeviceInfo, and isReady answers from a state provider or the push connection handle without
 * touching the cache.
 */
package cn.jiguang.storage;

import android.content.Context;

import cn.jiguang.android.ShareValues;
import cn.jiguang.core.CoreConfig;
import cn.jiguang.core.connection.ConnectionMode;
import cn.jiguang.connection.PushConnection;
import cn.jiguang.log.Logger;
import cn.jiguang.util.StringUtils2;

import java.io.Serializable;

public final class SharedCache extends cn.jiguang.util.prefs.BasePrefs {
    /**
     * Volatile so a thread calling ensureInit sees an instance set by init on another thread; each
     * init call replaces it wholesale.
     */
    private static volatile SharedCache instance;
    private static final String[] strings;

    static {
        // Same position-keyed transform as in DbOpenHelper, here filling all 15 slots in order 0
        // through 14 as state steps from -1 to 13.
        String[] decoded = new String[15];
        String text = "";
        int state = -1;
        int index = 0;
        outer:
        while (true) {
            char[] chars = text.toCharArray();
            int length = chars.length;
            boolean decode = length <= 1;
            int pos = 0;
            // XOR each character with a key picked by its position
            while (true) {
                if (decode) {
                    char c = chars[pos];
                    int key;
                    switch (pos % 5) {
                        case 0:
                            key = 15;
                            break;
                        case 1:
                            key = 14;
                            break;
                        case 2:
                            key = 88;
                            break;
                        case 3:
                            key = 7;
                            break;
                        default:
                            key = 57;
                            break;
                    }
                    chars[pos] = (char) (key ^ c);
                    pos++;
                    decode = false;
                }
                if (length <= pos) {
                    break;
                }
                decode = true;
            }
            text = new String(chars).intern();
            switch (state) {
                case 0:
                    decoded[index] = text;
                    index = 2;
                    text = "";
                    state = 1;
                    break;
                case 1:
                    decoded[index] = text;
                    index = 3;
                    text = "";
                    state = 2;
                    break;
                case 2:
                    decoded[index] = text;
                    index = 4;
                    text = "";
                    state = 3;
                    break;
                case 3:
                    decoded[index] = text;
                    index = 5;
                    text = "";
                    state = 4;
                    break;
                case 4:
                    decoded[index] = text;
                    index = 6;
                    text = "";
                    state = 5;
                    break;
                case 5:
                    decoded[index] = text;
                    index = 7;
                    text = "";
                    state = 6;
                    break;
                case 6:
                    decoded[index] = text;
                    index = 8;
                    text = "";
                    state = 7;
                    break;
                case 7:
                    decoded[index] = text;
                    index = 9;
                    text = "";
                    state = 8;
                    break;
                case 8:
                    decoded[index] = text;
                    index = 10;
                    text = "";
                    state = 9;
                    break;
                case 9:
                    decoded[index] = text;
                    index = 11;
                    text = "";
                    state = 10;
                    break;
                case 10:
                    decoded[index] = text;
                    index = 12;
                    text = "";
                    state = 11;
                    break;
                case 11:
                    decoded[index] = text;
                    index = 13;
                    text = "";
                    state = 12;
                    break;
                case 12:
                    decoded[index] = text;
                    index = 14;
                    text = "";
                    state = 13;
                    break;
                case 13:
                    decoded[index] = text;
                    break outer;
                default:
                    decoded[index] = text;
                    index = 1;
                    text = "";
                    state = 0;
                    break;
            }
        }
        strings = decoded;
    }

    /**
     * Returns true once an instance exists. A given context is narrowed to its application
     * context, and a null context falls back to CoreConfig.appContext. For example, getSid()
     * passes null, so before any init it succeeds only if CoreConfig.appContext is set; otherwise
     * it warns and returns 0.
     */
    private static boolean ensureInit(Context context) {
        if (instance == null) {
            Context appContext;
            if (context == null) {
                appContext = CoreConfig.appContext;
            } else {
                appContext = context.getApplicationContext();
            }
            if (appContext != null) {
                init(appContext);
            }
            if (instance == null) {
                // Reached when no usable context was found. Nothing is cached on failure, so the
                // warning is logged again on every such call.
                Logger.warn(strings[11], strings[12]);
                return false;
            }
        }
        return true;
    }

    private SharedCache(Context context) {
        super(context, strings[13]);
    }

    /**
     * Builds a new instance on each call, replacing any previous one, and passes it to register;
     * ensureInit calls this only while instance is null.
     */
    public static void init(Context context) {
        instance = new SharedCache(context);
        register(instance);
    }

    public static void setSid(Context context, int sid) {
        if (ensureInit(context)) {
            // getSid reads this key with the same third argument, 3, and falls back to 0.
            instance.putValue(strings[9], Integer.valueOf(sid), 3);
        }
    }

    public static int getSid() {
        return !ensureInit(null) ? 0 : instance.getValue(strings[9], Integer.valueOf(0), 3).intValue();
    }

    public static void setTimestamp(Context context, long timestamp) {
        if (ensureInit(context)) {
            instance.putValue(strings[10], Long.valueOf(timestamp), 2);
        }
    }

    /**
     * Writes uid and session together in one putAll, then reports the stored account name, not the
     * uid, to DeviceInfo.onAccountChanged.
     */
    public static void setAccount(Context context, long uid, String session) {
        if (ensureInit(context)) {
            ShareValues values = new ShareValues().put(strings[14], Long.valueOf(uid)).putString(strings[6], session);
            instance.putAll(values, 3);
            DeviceInfo.onAccountChanged(getAccountName(context));
        }
    }

    public static void setAccountDetails(Context context, long uid, String session, String serial, String alias) {
        if (ensureInit(context)) {
            ShareValues values = new ShareValues().put(strings[14], Long.valueOf(uid)).putString(strings[6], session).putString(strings[7], serial);
            // An alias that StringUtils2.isEmpty rejects is left out of the batch, so any alias
            // stored earlier stays in place instead of being cleared.
            if (!StringUtils2.isEmpty(alias)) {
                values.putString(strings[5], alias);
            }
            instance.putAll(values, 3);
            DeviceInfo.onAccountChanged(getAccountName(context));
        }
    }

    public static void saveValues(Context context, ShareValues shareValues) {
        if (ensureInit(context)) {
            instance.putAll(shareValues, 2);
        }
    }

    public static void setMode(Context context, ConnectionMode mode) {
        if (ensureInit(context)) {
            instance.putValue(strings[3], mode.name(), 2);
        }
    }

    public static <T extends Serializable> void put(Context context, String key, T value) {
        if (ensureInit(context)) {
            instance.putValue(key, value, 2);
        }
    }

    /**
     * Prefixes the key with strings[1], so these entries live apart from those written by put.
     * They must be read back with getString, which adds the same prefix; get with the raw key will
     * not find them.
     */
    public static void putString(Context context, String key, String value) {
        if (ensureInit(context)) {
            instance.putValue(new StringBuilder(strings[1]).append(key).toString(), value, 2);
        }
    }

    /**
     * Unlike setAccount, this writes all five values as given, even empty ones, and does not
     * notify DeviceInfo.
     */
    public static void saveFields(Context context, String serial, String alias, String accountName, String token, String mode) {
        if (ensureInit(context)) {
            ShareValues values = new ShareValues().put(strings[7], serial).put(strings[5], alias).put(strings[0], accountName).put(strings[8], token).put(strings[3], mode);
            instance.putAll(values, 3);
        }
    }

    public static void setAllowed(Context context, boolean allowed) {
        if (ensureInit(context)) {
            instance.putValue(strings[4], Boolean.valueOf(allowed), 2);
        }
    }

    public static void setToken(String token) {
        if (ensureInit(null)) {
            instance.putValue(strings[8], token, 2);
        }
    }

    public static boolean tryStore(Context context, String alias) {
        // Returns putValue's own result, or false when the cache could not be initialized.
        return !ensureInit(context) ? false : instance.putValue(strings[5], alias, 3);
    }

    public static ShareValues getValues(Context context, ShareValues shareValues) {
        // Hands back the caller's ShareValues unchanged when uninitialized; otherwise returns the
        // result of getAll.
        return !ensureInit(context) ? shareValues : instance.getAll(shareValues, 2);
    }

    public static <T extends Serializable> T get(Context context, String key, T defaultValue) {
        return !ensureInit(context) ? defaultValue : instance.getValue(key, defaultValue, 2);
    }

    public static void clear(Context context) {
        if (ensureInit(context)) {
            instance.reset(context);
        }
    }

    public static void setAccountName(Context context, String accountName) {
        if (ensureInit(context)) {
            instance.putValue(strings[0], accountName, 3);
        }
    }

    public static void setStopped(Context context, boolean stopped) {
        if (ensureInit(context)) {
            instance.putValue(strings[2], Boolean.valueOf(stopped), 3);
        }
    }

    public static boolean isAllowed() {
        // The two defaults differ: a missing entry reads as true, but an uninitialized cache gives
        // false.
        return !ensureInit(null) ? false : instance.getValue(strings[4], Boolean.valueOf(true), 2).booleanValue();
    }

    public static String getToken() {
        return !ensureInit(null) ? "" : instance.getValue(strings[8], "", 2);
    }

    public static String getSerial(Context context) {
        return !ensureInit(context) ? "" : instance.getValue(strings[7], "", 3);
    }

    public static String getString(Context context, String key) {
        return !ensureInit(context) ? "" : instance.getValue(new StringBuilder(strings[1]).append(key).toString(), "", 2);
    }

    public static String getAlias(Context context) {
        return !ensureInit(context) ? "" : instance.getValue(strings[5], "", 3);
    }

    /**
     * Uses the state provider's isConnected when one exists. If there is none, or it throws, a
     * nonzero connection handle counts as ready.
     */
    public static boolean isReady() {
        if (cn.jiguang.util.prefs.StateProvider.get() != null) {
            try {
                return cn.jiguang.util.prefs.StateProvider.get().isConnected();
            } catch (Exception e) {
                // fall back to the connection handle
            }
        }
        return PushConnection.connectionHandle.get() != 0;
    }

    public static long getUid(Context context) {
        return !ensureInit(context) ? 0 : instance.getValue(strings[14], Long.valueOf(0), 3).longValue();
    }

    /**
     * Both conditions must hold: uid 12 with an empty serial gives false, and so does a serial
     * with uid 0. An uninitialized cache gives false, since getUid then returns 0.
     */
    public static boolean isLoggedIn(Context context) {
        long uid = getUid(context);
        String serial = getSerial(context);
        return uid > 0 && !StringUtils2.isEmpty(serial);
    }

    public static String getSession(Context context) {
        return !ensureInit(context) ? "" : instance.getValue(strings[6], "", 3);
    }

    /**
     * Resets uid to 0 and session, serial and alias to empty strings in one putAll, then reports
     * null to DeviceInfo. Other keys, such as the one setAccountName writes, are kept.
     */
    public static void clearAccount(Context context) {
        if (ensureInit(context)) {
            ShareValues values = new ShareValues().put(strings[14], Long.valueOf(0)).putString(strings[6], "").putString(strings[7], "").putString(strings[5], "");
            instance.putAll(values, 3);
            DeviceInfo.onAccountChanged(null);
        }
    }

    public static String getAccountName(Context context) {
        return !ensureInit(context) ? "" : instance.getValue(strings[0], "", 3);
    }

    public static ConnectionMode getMode(Context context) {
        // Stores the constant's name and parses it back with valueOf, which throws
        // IllegalArgumentException if the stored text names no ConnectionMode constant.
        // ConnectionMode.b is the result both when uninitialized and when nothing is stored.
        return !ensureInit(context) ? ConnectionMode.b : ConnectionMode.valueOf(instance.getValue(strings[3], ConnectionMode.b.name(), 2));
    }

    public static boolean isStopped(Context context) {
        return !ensureInit(context) ? false : instance.getValue(strings[2], Boolean.valueOf(false), 3).booleanValue();
    }

    public static long getTimestamp(Context context) {
        // -1 comes back both when uninitialized and when no timestamp has been stored, so callers
        // cannot tell the two cases apart.
        return !ensureInit(context) ? -1 : instance.getValue(strings[10], -1L, 2).longValue();
    }
}
