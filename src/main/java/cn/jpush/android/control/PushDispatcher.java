/*
 * Routes push control calls (resume, stop, release, registration-ID refresh and delivery, and a
 * broadcast) from one process-wide singleton to a PushDelegate chosen by the channel type that
 * ChannelResolver reports for the context. Every public entry point first rejects a null context,
 * then calls ensureInitialized, which on first use resolves the channel type and builds the
 * delegate; a channel type of 0 makes every call stop there. Delegate calls and broadcasts run
 * inside catch-all Throwable handlers, so failures are only logged. Registration IDs reach
 * JCoreInterface.sendAction through sendRegistrationIdIfChanged, which skips the send when a
 * non-empty ID equals the one stored for the current channel type.
 */
package cn.jpush.android.control;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import cn.jiguang.api.JCoreInterface;
import cn.jiguang.api.MultiSpHelper;
import cn.jiguang.api.SdkType;
import cn.jpush.android.JPushConfig;
import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.service.PushReceiver;
import cn.jpush.android.util.Logger;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 推送分发器
 * 根据渠道类型分发到对应的实现类
 */
public class PushDispatcher {

    /**
     * Volatile so the double-checked locking in getInstance publishes a fully constructed instance
     * to other threads.
     */
    private volatile static PushDispatcher instance;
    /**
     * Built once in the static initializer. Index 0 is the tag passed as the first argument of
     * every Logger call in this class; the other entries serve as log messages, bundle keys, an
     * intent action and a preference-key prefix.
     */
    private static final String[] STRINGS;
    /**
     * Null until initDelegate maps a channel type of 1, 2 or 3 to an implementation; types 0, 4
     * and any other value leave it null, which every caller checks before use.
     */
    private PushDelegate delegate;
    /**
     * Set after the first initDelegate call so channel resolution normally happens once; only read
     * and written while holding this object's lock in ensureInitialized.
     */
    private AtomicBoolean initialized = new AtomicBoolean(false);
    /**
     * Holds the ChannelResolver result cast to a byte; a value of 0 makes ensureInitialized return
     * false.
     */
    private byte channelType = 0;

    // 解码字符串表
    static {
        // Twenty-four slots, filled in order by the state machine below.
        String[] decoded = new String[24];
        int index = 0;
        // Each pass transforms the current contents of this string, and the switch further down
        // replaces it before the next pass.
        String encoded = "";
        int state = -1;
        while (true) {
            char[] chars = encoded.toCharArray();
            int length = chars.length;
            int position = 0;
            int pending;
            if (length > 1) {
                pending = 0;
            } else {
                pending = 1;
            }
            outer:
            while (true) {
                if (pending != 0) {
                    int charIndex = position;
                    while (true) {
                        char ch = chars[charIndex];
                        int key;
                        // The key depends on the character position modulo 5, so the same five
                        // values repeat every five characters; XOR with the same key restores the
                        // input, so the transform is its own inverse.
                        switch (position % 5) {
                            case 0:
                                key = 122;
                                break;
                            case 1:
                                key = 99;
                                break;
                            case 2:
                                key = 43;
                                break;
                            case 3:
                                key = 63;
                                break;
                            default:
                                key = 124;
                                break;
                        }
                        chars[charIndex] = (char) (ch ^ key);
                        position++;
                        if (length != 0) {
                            pending = 0;
                            continue outer;
                        }
                        charIndex = length;
                    }
                }
                if (length <= position) {
                    break;
                }
                pending = 1;
            }
            String value = new String(chars).intern();
            // State starts at -1, so the default branch stores the first result at index 0 and
            // moves to state 0. Each following state stores at the next index, and state 22 writes
            // index 23 and leaves the loop, giving exactly 24 entries.
            switch (state) {
                case 0:
                    decoded[index] = value;
                    index = 2;
                    encoded = "";
                    state = 1;
                    continue;
                case 1:
                    decoded[index] = value;
                    index = 3;
                    encoded = "";
                    state = 2;
                    continue;
                case 2:
                    decoded[index] = value;
                    index = 4;
                    encoded = "";
                    state = 3;
                    continue;
                case 3:
                    decoded[index] = value;
                    index = 5;
                    encoded = "";
                    state = 4;
                    continue;
                case 4:
                    decoded[index] = value;
                    index = 6;
                    encoded = "";
                    state = 5;
                    continue;
                case 5:
                    decoded[index] = value;
                    index = 7;
                    encoded = "";
                    state = 6;
                    continue;
                case 6:
                    decoded[index] = value;
                    index = 8;
                    encoded = "";
                    state = 7;
                    continue;
                case 7:
                    decoded[index] = value;
                    index = 9;
                    encoded = "";
                    state = 8;
                    continue;
                case 8:
                    decoded[index] = value;
                    index = 10;
                    encoded = "";
                    state = 9;
                    continue;
                case 9:
                    decoded[index] = value;
                    index = 11;
                    encoded = "";
                    state = 10;
                    continue;
                case 10:
                    decoded[index] = value;
                    index = 12;
                    encoded = "";
                    state = 11;
                    continue;
                case 11:
                    decoded[index] = value;
                    index = 13;
                    encoded = "";
                    state = 12;
                    continue;
                case 12:
                    decoded[index] = value;
                    index = 14;
                    encoded = "";
                    state = 13;
                    continue;
                case 13:
                    decoded[index] = value;
                    index = 15;
                    encoded = "";
                    state = 14;
                    continue;
                case 14:
                    decoded[index] = value;
                    index = 16;
                    encoded = "";
                    state = 15;
                    continue;
                case 15:
                    decoded[index] = value;
                    index = 17;
                    encoded = "";
                    state = 16;
                    continue;
                case 16:
                    decoded[index] = value;
                    index = 18;
                    encoded = "";
                    state = 17;
                    continue;
                case 17:
                    decoded[index] = value;
                    index = 19;
                    encoded = "";
                    state = 18;
                    continue;
                case 18:
                    decoded[index] = value;
                    index = 20;
                    encoded = "";
                    state = 19;
                    continue;
                case 19:
                    decoded[index] = value;
                    index = 21;
                    encoded = "";
                    state = 20;
                    continue;
                case 20:
                    decoded[index] = value;
                    index = 22;
                    encoded = "";
                    state = 21;
                    continue;
                case 21:
                    decoded[index] = value;
                    index = 23;
                    encoded = "";
                    state = 22;
                    continue;
                case 22:
                    decoded[index] = value;
                    break;
                default:
                    decoded[index] = value;
                    index = 1;
                    encoded = "";
                    state = 0;
                    continue;
            }
            // Reached only from state 22, after the last slot is written.
            break;
        }
        STRINGS = decoded;
    }

    /**
     * Private so that getInstance is the only way to obtain the dispatcher.
     */
    private PushDispatcher() {}

    /**
     * The unsynchronized check avoids taking the class lock once the instance exists, and the
     * second check inside the lock stops two racing threads from each creating one.
     */
    public static PushDispatcher getInstance() {
        if (instance == null) {
            synchronized (PushDispatcher.class) {
                if (instance == null) {
                    instance = new PushDispatcher();
                }
            }
        }
        return instance;
    }

    // 懒初始化，首次使用时触发
    private boolean ensureInitialized(Context context) {
        // Synchronizing on the singleton serializes first-time resolution, so two threads cannot
        // both build a delegate and overwrite each other's channelType.
        synchronized (this) {
            if (context == null) {
                Logger.warn(STRINGS[0], STRINGS[2]);
                return false;
            }

            // Runs initDelegate only on the first call with a non-null context; later calls reuse
            // channelType and delegate.
            if (!initialized.get()) {
                initDelegate(context);
                initialized.set(true);
            }

            Logger.verbose(STRINGS[0], STRINGS[9] + channelType);
            // With type 0 this returns false, so every public caller logs STRINGS[3] and returns
            // without touching the delegate.
            if (channelType == 0) {
                return false;
            }

            // For a nonzero type without an implementation, such as 4, delegate stays null, so
            // this branch re-resolves the channel on every call. The method still returns true,
            // and callers then hit their own null-delegate check.
            if (delegate == null) {
                initDelegate(context);
            }

            return true;
        }
    }

    //初始化具体实现类
    private void initDelegate(Context context) {
        // The channel type is re-read from ChannelResolver on each call, so a later call can
        // replace both the type and the delegate.
        channelType = (byte) ChannelResolver.resolveChannelType(context);
        Logger.debug(STRINGS[0], STRINGS[1] + channelType);
        switch (channelType) {
            case 1:
                // Only types 1, 2 and 3 create a delegate; ServiceDelegate and ReceiverDelegate
                // receive the context passed here.
                this.delegate = new DefaultPushDelegate();
                break;
            case 2:
                this.delegate = new ServiceDelegate(context);
                break;
            case 3:
                this.delegate = new ReceiverDelegate(context);
                break;
            case 4:
            default:
                break;
        }
    }

    // 失败将不会返回异常
    public final void resumePush(Context context) {
        if (context == null) {
            Logger.error(STRINGS[0], STRINGS[2]);
            return;
        }

        if (!ensureInitialized(context)) {
            Logger.info(STRINGS[0], STRINGS[3]);
            return;
        }

        try {
            // Besides a missing delegate, resume is skipped when JPushInterface reports push as
            // stopped for the application context; stop and release have no such check.
            if (delegate == null || JPushInterface.isPushStopped(context.getApplicationContext())) {
                Logger.warn(STRINGS[0], STRINGS[6]);
                return;
            }

            delegate.resumePush(context);

        } catch (Throwable t) {
            // The log line starts with the channel type, for example 3 followed by the message and
            // the throwable, so a failure can be traced to its delegate.
            Logger.warn(STRINGS[0], channelType + STRINGS[5] + t);
        }
    }

    // 失败将不会返回异常
    public final void stopPush(Context context) {
        if (context == null) {
            Logger.error(STRINGS[0], STRINGS[2]);
            return;
        }

        if (!ensureInitialized(context)) {
            Logger.info(STRINGS[0], STRINGS[3]);
            return;
        }

        try {
            if (delegate == null) {
                Logger.warn(STRINGS[0], STRINGS[6]);
                return;
            }

            // Any Throwable from the delegate is logged and swallowed, so callers never see stop
            // failures.
            delegate.stopPush(context);
        } catch (Throwable t) {
            Logger.warn(STRINGS[0], channelType + STRINGS[8] + t);
        }
    }

    // 失败将不会返回异常
    public final void releasePush(Context context) {
        if (context == null) {
            Logger.error(STRINGS[0], STRINGS[2]);
            return;
        }

        if (!ensureInitialized(context)) {
            Logger.info(STRINGS[0], STRINGS[3]);
            return;
        }

        try {
            if (delegate == null) {
                Logger.warn(STRINGS[0], STRINGS[6]);
                return;
            }

            // As with stop, release errors are swallowed after logging.
            delegate.releasePush(context);
        } catch (Throwable t) {
            Logger.warn(STRINGS[0], channelType + STRINGS[7] + t);
        }
    }

    public final void onRegistrationId(Context context, String jpushRegistrationID) {
        if (context == null) {
            Logger.error(STRINGS[0], STRINGS[2]);
            return;
        }

        // The incoming ID is logged before initialization, so it appears even when the channel
        // type turns out to be 0.
        Logger.debug(STRINGS[0], STRINGS[4] + jpushRegistrationID);

        if (!ensureInitialized(context)) {
            Logger.info(STRINGS[0], STRINGS[3]);
            return;
        }

        // The ID passed in is compared against the stored value without asking the delegate,
        // unlike refreshRegistrationId.
        sendRegistrationIdIfChanged(context, jpushRegistrationID);
    }

    // 广播失败将不会返回异常
    public final void sendPushBroadcast(Context context) {
        if (context == null) {
            Logger.error(STRINGS[0], STRINGS[2]);
            return;
        }

        if (!ensureInitialized(context)) {
            Logger.info(STRINGS[0], STRINGS[3]);
            return;
        }

        try {
            // An explicit intent aimed at PushReceiver, with its action taken from STRINGS[21] and
            // an extra under STRINGS[22] holding the name of SdkType.JPUSH.
            Intent pushIntent = new Intent(context, PushReceiver.class);
            pushIntent.setAction(STRINGS[21]);
            Bundle extra = new Bundle();
            extra.putString(STRINGS[22], SdkType.JPUSH.name());
            pushIntent.putExtras(extra);
            context.sendBroadcast(pushIntent);
        } catch (Throwable e) {
            Logger.error(STRINGS[0], STRINGS[23] + e);
        }
    }

    /**
     * 判断 registerId 是否变化，如果变化需要向接入层发送广播
     */
    private void sendRegistrationIdIfChanged(Context context, String registerId) {
        try {
            if (delegate == null) {
                Logger.warn(STRINGS[0], STRINGS[6]);
                return;
            }

            // Nothing is sent until JCoreInterface reports a valid registration.
            if (!JCoreInterface.isValidRegistered()) {
                Logger.warn(STRINGS[0], STRINGS[20]);
                return;
            }

            byte type = channelType;
            // The previous ID is stored per channel type: the key is the STRINGS[12] prefix with
            // the type appended, so type 1 and type 3 keep separate values. This method only reads
            // the value; nothing here writes the new ID.
            String previos = MultiSpHelper.getString(context,
                    STRINGS[12] + type,
                    null);
            Logger.debug(STRINGS[0], STRINGS[16] + registerId + STRINGS[19] + previos);

            // An ID counts as unchanged only when both values are non-empty and equal. For
            // example, stored "abc" and incoming "abc" skip the send, while a null stored value or
            // an empty incoming ID always sends, even when both are empty.
            boolean isSame = !TextUtils.isEmpty(previos) && (!TextUtils.isEmpty(registerId) && TextUtils.equals(registerId, previos));
            if (isSame) {
                Logger.debug(STRINGS[0], STRINGS[15]);
                return;
            }
            Logger.debug(STRINGS[0], STRINGS[18] + registerId);

            // The bundle carries STRINGS[21] (the same string used as the broadcast action), the
            // new ID and the channel type, and is handed to JCoreInterface under
            // JPushConfig.SDK_TYPE.
            Bundle bundle = new Bundle();
            bundle.putString(STRINGS[13], STRINGS[21]);
            bundle.putString(STRINGS[14], registerId);
            bundle.putByte(STRINGS[17], channelType);
            JCoreInterface.sendAction(context, JPushConfig.SDK_TYPE, bundle);

        } catch (Throwable e) {
            Logger.warn(STRINGS[0], channelType + STRINGS[11] + e);
        }
    }

    // 刷新失败将不会返回异常
    public final void refreshRegistrationId(Context context) {
        if (context == null) {
            Logger.error(STRINGS[0], STRINGS[2]);
            return;
        }

        Logger.debug(STRINGS[0], STRINGS[10]);

        if (!ensureInitialized(context)) {
            Logger.info(STRINGS[0], STRINGS[3]);
            return;
        }

        try {
            if (delegate == null) {
                Logger.warn(STRINGS[0], STRINGS[6]);
                return;
            }

            byte type = channelType;
            // For type 2 the delegate is asked for the ID, but its return value is not forwarded
            // from here; every other type passes the ID through the change check.
            if (type != 2) {
                String registrationID = delegate.getRegistrationId(context);
                sendRegistrationIdIfChanged(context, registrationID);
            } else {
                delegate.getRegistrationId(context);
            }
        } catch (Throwable t) {
            Logger.warn(STRINGS[0], channelType + STRINGS[11] + t);
        }
    }

    /**
     * 获取通道类型
     */
    public final byte getChannelType(Context context) {
        // The boolean result is ignored, so this returns 0 when the context is null before first
        // initialization or when the resolver yields 0, and otherwise the last resolved type.
        ensureInitialized(context);
        return channelType;
    }
}
