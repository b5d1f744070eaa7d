/*
 * Tracks which companion SDKs are bundled with the app by probing for their classes once, at
 * construction, and reports each SDK's configured value to the server only when it differs from
 * the last acknowledged value. reportSdkStatus reads values through readSdkValue, and sendReport
 * encodes one packet per changed SDK, recording its request id in pendingSdkNames. handleAck,
 * handleAckError and onTimeout later remove that id; only handleAck saves the value to SharedCache
 * so it is not sent again. After each outcome the sender is stopped once nothing keeps it needed.
 * The flag getters turn the presence booleans into bit masks for other callers.
 */
package cn.jiguang.report.cache;

import android.content.Context;
import android.text.TextUtils;

import cn.jiguang.api.SdkType;
import cn.jiguang.api.utils.OutputDataUtil;
import cn.jiguang.log.Logger;
import cn.jiguang.report.connection.ReportSender;
import cn.jiguang.storage.DeviceInfo;
import cn.jiguang.storage.SharedCache;

import java.util.HashMap;
import java.util.Map;

/**
 * Process-wide singleton. The four presence flags are set once in the constructor and never change
 * afterwards, so every flag getter returns the same mask for the life of the instance.
 */
public final class SdkReportManager {
    private boolean analyticsAvailable;
    private boolean messageAvailable;
    private boolean pushAvailable;
    /**
     * Maps the request id of each sent, unanswered report to the SDK name it carried. An entry is
     * removed on ack, ack error or timeout, whichever arrives first for that id.
     */
    private Map<Long, String> pendingSdkNames;
    private boolean shareAvailable;
    
    private static volatile SdkReportManager instance;
    
    private static final Object lock;
    private static final String[] strings;
    
    private SdkReportManager () {
        this.pushAvailable = false;
        this.messageAvailable = false;
        this.analyticsAvailable = false;
        this.shareAvailable = false;
        this.pendingSdkNames = new HashMap<>();
        // Presence comes from Class.forName probes run only here. A library that becomes loadable
        // after the singleton is built is never seen.
        this.pushAvailable = isPushClassPresent();
        this.messageAvailable = isMessageClassPresent();
        this.analyticsAvailable = isAnalyticsClassPresent();
        this.shareAvailable = isShareClassPresent();
    }
    
    /**
     * Double-checked locking. The field is volatile, so a thread that sees it non-null also sees
     * the fully constructed object. The lock object exists by then because the static initializer
     * finishes before this method can run.
     */
    public static SdkReportManager getInstance() {
        if (instance == null) {
            synchronized (lock) {
                if (instance == null) {
                    instance = new SdkReportManager();
                }
            }
        }
        return instance;
    }
    
    /**
     * Returns the value ReportManager holds under sdkName only if it is non-empty and differs from
     * the copy saved in SharedCache; otherwise returns the empty string. Example: report value "b"
     * and cached "a" gives "b", so a report is due; report "a" and cached "a" gives "", so nothing
     * is resent until the value changes.
     */
    private static String readSdkValue ( Context context, String sdkName ) {
        String reportValue = ReportManager.getInstance().getString(sdkName, "");
        String cachedValue = SharedCache.getString(context, sdkName);
        if (TextUtils.isEmpty(reportValue) || reportValue.equals(cachedValue)) {
            Logger.debug(strings[3], new StringBuilder(strings[5]).append(sdkName).append(strings[7]).append(!TextUtils.isEmpty(reportValue) ? reportValue : strings[6]).toString());
            return "";
        }
        return reportValue;
    }
    
    /**
     * Builds one binary report for a single SDK, hands it to ReportSender and remembers the
     * request id so the later ack, error or timeout can be matched back to sdkName.
     */
    private void sendReport ( short sdkType, String sdkValue, String sdkName ) {
        Logger.info(strings[3], new StringBuilder(strings[15]).append(sdkName).append(strings[16]).append(sdkType).append(strings[17]).append(sdkValue).toString());
        long uid = SharedCache.getUid(null);
        int sid = SharedCache.getSid();
        long requestId = DeviceInfo.getRequestId();
        // Buffer capacity of 20480 bytes; the fixed header is 26 bytes, and the rest is the
        // length-prefixed value.
        OutputDataUtil output = new OutputDataUtil(20480);
        // Layout: u16 total length (patched below), u8 0, u8 26, u64 request id, u32 sid, u64 uid,
        // u8 SDK type code, u8 1, then the value bytes with their length. The value uses the
        // platform default charset from getBytes().
        output.writeU16(0);
        output.writeU8(0);
        output.writeU8(26);
        output.writeU64(requestId);
        output.writeU32(sid);
        output.writeU64(uid);
        output.writeU8(sdkType);
        output.writeU8(1);
        output.writeByteArrayincludeLength(sdkValue.getBytes());
        // The total length is only known after all fields are written, so it is written back into
        // the two-byte slot reserved at offset 0.
        output.writeU16At(output.current(), 0);
        ReportSender.getInstance().send(output.toByteArray(), SdkType.JCORE.name(), 0);
        // Recorded after the send call. Any code path that reads pendingSdkNames for this id
        // before this line runs will not find it.
        this.pendingSdkNames.put(requestId, sdkName);
    }
    
    public static boolean isSdkEnabled() {
        return ReportManager.getInstance().isEnabled(0);
    }
    
    /**
     * Each of the four probes returns true unless Class.forName throws ClassNotFoundException.
     * Other loading errors, such as a LinkageError, are not caught and propagate to the
     * constructor. Both outcomes are logged.
     */
    private static boolean isPushClassPresent() {
        boolean hasPush = true;
        try {
            Class.forName(strings[20]);
        } catch (ClassNotFoundException e) {
            hasPush = false;
            Logger.debug(strings[3], new StringBuilder(strings[19]).append(e.getMessage()).toString());
        }
        Logger.debug(strings[3], new StringBuilder(strings[19]).append(hasPush).toString());
        return hasPush;
    }
    
    private static boolean isMessageClassPresent() {
        boolean hasMessage = true;
        try {
            Class.forName(strings[26]);
        } catch (ClassNotFoundException e) {
            hasMessage = false;
            Logger.debug(strings[3], new StringBuilder(strings[27]).append(e.getMessage()).toString());
        }
        Logger.debug(strings[3], new StringBuilder(strings[27]).append(hasMessage).toString());
        return hasMessage;
    }
    
    private static boolean isAnalyticsClassPresent() {
        boolean hasAnalytics = true;
        try {
            Class.forName(strings[14]);
        } catch (ClassNotFoundException e) {
            hasAnalytics = false;
            Logger.debug(strings[3], new StringBuilder(strings[13]).append(e.getMessage()).toString());
        }
        Logger.debug(strings[3], new StringBuilder(strings[13]).append(hasAnalytics).toString());
        return hasAnalytics;
    }
    
    private static boolean isShareClassPresent() {
        boolean hasShare = true;
        try {
            Class.forName(strings[25]);
        } catch (ClassNotFoundException e) {
            hasShare = false;
            Logger.debug(strings[3], new StringBuilder(strings[24]).append(e.getMessage()).toString());
        }
        Logger.debug(strings[3], new StringBuilder(strings[24]).append(hasShare).toString());
        return hasShare;
    }
    
    /**
     * Sends at most four reports, one per SDK whose value is pending, with type codes 1 push, 2
     * message, 4 analytics and 5 share. Whether a report goes out depends only on readSdkValue,
     * not on the presence flags. All four values are read before any is sent. A null context only
     * logs a warning.
     */
    public final void reportSdkStatus ( Context context ) {
        if (context != null) {
            String pushValue = readSdkValue(context, SdkType.JPUSH.name());
            String messageValue = readSdkValue(context, SdkType.JMESSAGE.name());
            String analyticsValue = readSdkValue(context, SdkType.JANALYTICS.name());
            String shareValue = readSdkValue(context, SdkType.JSHARE.name());
            if (!TextUtils.isEmpty(pushValue)) {
                sendReport((short) 1, pushValue, SdkType.JPUSH.name());
            }
            if (!TextUtils.isEmpty(messageValue)) {
                sendReport((short) 2, messageValue, SdkType.JMESSAGE.name());
            }
            if (!TextUtils.isEmpty(analyticsValue)) {
                sendReport((short) 4, analyticsValue, SdkType.JANALYTICS.name());
            }
            if (!TextUtils.isEmpty(shareValue)) {
                sendReport((short) 5, shareValue, SdkType.JSHARE.name());
                return;
            }
            return;
        }
        Logger.warn(strings[3], strings[18]);
    }
    
    /**
     * On success the value is re-read from ReportManager at ack time, not taken from the packet,
     * and stored in SharedCache. From then on readSdkValue returns "" for that SDK until the value
     * changes. An unknown or already-removed id is only logged.
     */
    public final void handleAck ( Context context, long sequenceId ) {
        String sdkName = this.pendingSdkNames.remove(sequenceId);
        if (TextUtils.isEmpty(sdkName)) {
            Logger.info(strings[3], new StringBuilder(strings[4]).append(sequenceId).toString());
        } else {
            Logger.info(strings[3], new StringBuilder(strings[0]).append(sequenceId).append(strings[2]).append(sdkName).toString());
            String value = ReportManager.getInstance().getString(sdkName, "");
            if (TextUtils.isEmpty(value)) {
                Logger.info(strings[3], new StringBuilder(strings[1]).append(sdkName).toString());
            } else {
                SharedCache.putString(context, sdkName, value);
            }
        }
        // The sender keeps running while push or message is bundled, or while analytics or share
        // still has an unsent value; otherwise it is stopped.
        if (!hasAvailableSdk(context)) {
            ReportSender.getInstance().stop();
        }
    }
    
    /**
     * Removes the pending entry and logs the error code, but does not update SharedCache. The
     * value therefore stays pending and is sent again on the next reportSdkStatus.
     */
    public final void handleAckError ( Context context, long sequenceId, int errorCode ) {
        String sdkName = this.pendingSdkNames.remove(sequenceId);
        if (TextUtils.isEmpty(sdkName)) {
            Logger.info(strings[3], new StringBuilder(strings[9]).append(sequenceId).toString());
        } else {
            Logger.info(strings[3], new StringBuilder(strings[11]).append(sequenceId).append(strings[2]).append(sdkName).append(strings[8]).append(errorCode).toString());
            String value = ReportManager.getInstance().getString(sdkName, "");
            if (TextUtils.isEmpty(value)) {
                Logger.info(strings[3], new StringBuilder(strings[10]).append(sdkName).toString());
            }
        }
        // Stops the sender only when no report is still awaiting an answer and neither the message
        // nor the push SDK is present.
        if ((this.pendingSdkNames == null || this.pendingSdkNames.isEmpty()) && !this.messageAvailable && !this.pushAvailable) {
            ReportSender.getInstance().stop();
        }
    }
    
    /**
     * Chooses between two fixed table entries by whether the message SDK's class was found.
     */
    public final String getMessageStatus() {
        return this.messageAvailable ? strings[22] : strings[23];
    }
    
    /**
     * A timed-out report is dropped like an error. Its value stays unsent in SharedCache, so a
     * later reportSdkStatus will try again.
     */
    public final void onTimeout ( Context context, long sequenceId ) {
        Logger.info(strings[3], new StringBuilder(strings[12]).append(sequenceId).toString());
        this.pendingSdkNames.remove(sequenceId);
        if ((this.pendingSdkNames == null || this.pendingSdkNames.isEmpty()) && !this.messageAvailable && !this.pushAvailable) {
            ReportSender.getInstance().stop();
        }
    }
    
    /**
     * Returns true at once if push or message is present, whatever the context. Otherwise it
     * checks analytics, then share, and is true only if that SDK is present and readSdkValue
     * returns a non-empty value for it. A null context logs an error and yields false.
     */
    public final boolean hasAvailableSdk ( Context context ) {
        if (this.messageAvailable || this.pushAvailable) {
            return true;
        }
        boolean available = false;
        if (context != null) {
            if (this.analyticsAvailable && !TextUtils.isEmpty(readSdkValue(context, SdkType.JANALYTICS.name()))) {
                available = true;
            } else if (this.shareAvailable && !TextUtils.isEmpty(readSdkValue(context, SdkType.JSHARE.name()))) {
                available = true;
            } else if (this.pushAvailable && !TextUtils.isEmpty(readSdkValue(context, SdkType.JPUSH.name()))) {
                available = true;
            } else if (this.messageAvailable && !TextUtils.isEmpty(readSdkValue(context, SdkType.JMESSAGE.name()))) {
                available = true;
            }
        } else {
            Logger.error(strings[3], strings[21]);
        }
        if (!available) {
            return false;
        }
        return true;
    }
    
    /**
     * Mask of push and message only: bit 1 for push, and for message either 32 (when the message
     * mode is at least 0 or has been set) or 64 (otherwise). Example: push and message present,
     * mode -1 and never set, gives 1 | 64 = 65.
     */
    public final short getBaseFlags() {
        int bit = 0;
        if (this.pushAvailable) {
            bit |= 1;
        }
        if (this.messageAvailable) {
            if (DeviceInfo.getMessageMode() >= 0 || DeviceInfo.isMessageModeSet()) {
                bit |= 32;
            } else {
                bit |= 64;
            }
        }
        return (short) bit;
    }
    
    /**
     * Mask of all four presence flags with no mode check: 1 push, 4 analytics, 8 share, 32
     * message. Example: all four present gives 1 | 4 | 8 | 32 = 45.
     */
    public final short getSdkFlags() {
        int bit = 0;
        if (this.pushAvailable) {
            bit |= 1;
        }
        if (this.analyticsAvailable) {
            bit |= 4;
        }
        if (this.shareAvailable) {
            bit |= 8;
        }
        if (this.messageAvailable) {
            return (short) (bit | 32);
        }
        return (short) bit;
    }
    
    /**
     * Combines both masks: the push and mode-dependent message bits from getBaseFlags plus 4 for
     * analytics and 8 for share. Example: push, message with mode 2, analytics and no share gives
     * 1 | 32 | 4 = 37.
     */
    public final short getAllFlags() {
        int bit = 0;
        if (this.pushAvailable) {
            bit |= 1;
        }
        if (this.messageAvailable) {
            if (DeviceInfo.getMessageMode() >= 0 || DeviceInfo.isMessageModeSet()) {
                bit |= 32;
            } else {
                bit |= 64;
            }
        }
        if (this.analyticsAvailable) {
            bit |= 4;
        }
        if (this.shareAvailable) {
            return (short) (bit | 8);
        }
        return (short) bit;
    }
    
    /**
     * The same push-or-message test that keeps the sender running in handleAckError, onTimeout and
     * hasAvailableSdk.
     */
    public final boolean isPushOrMessageActive() {
        return this.messageAvailable || this.pushAvailable;
    }
    
    static {
        // Fills the 28-entry string table used for log tags and messages and for the class names
        // probed at construction.
        String[] array = new String[28];
        int slot = 0;
        String s = "";
        int state = -1;
        while (true) {
            char[] charArray = s.toCharArray();
            int length = charArray.length;
            int position = 0;
            int decode;
            // Each character at position p is XORed with one of five fixed values chosen by p % 5.
            // The decode flag alternates so that every character is transformed exactly once
            // before the inner loop exits.
            if (length > 1) {
                decode = 0;
            } else {
                decode = 1;
            }
            decoding:
            while (true) {
                if (decode != 0) {
                    int index = position;
                    while (true) {
                        char c = charArray[index];
                        int key;
                        switch (position % 5) {
                            case 0: {
                                key = 72;
                                break;
                            }
                            case 1: {
                                key = 119;
                                break;
                            }
                            case 2: {
                                key = 33;
                                break;
                            }
                            case 3: {
                                key = 68;
                                break;
                            }
                            default: {
                                key = 127;
                                break;
                            }
                        }
                        charArray[index] = (char) (c ^ key);
                        position++;
                        if (length != 0) {
                            decode = 0;
                            continue decoding;
                        }
                        index = length;
                    }
                }
                if (length <= position) {
                    break;
                }
                decode = 1;
            }
            // Interned, so table entries with equal text share a single String instance.
            s = new String(charArray).intern();
            // State -1 stores slot 0 and moves to slot 1. Each state n from 0 to 25 stores its
            // slot and moves to slot n + 2. State 26 stores slot 27 and leaves the loop, so every
            // index 0 to 27 is written once, in order.
            switch (state) {
                case 0: {
                    array[slot] = s;
                    slot = 2;
                    s = "";
                    state = 1;
                    continue;
                }
                case 1: {
                    array[slot] = s;
                    slot = 3;
                    s = "";
                    state = 2;
                    continue;
                }
                case 2: {
                    array[slot] = s;
                    slot = 4;
                    s = "";
                    state = 3;
                    continue;
                }
                case 3: {
                    array[slot] = s;
                    slot = 5;
                    s = "";
                    state = 4;
                    continue;
                }
                case 4: {
                    array[slot] = s;
                    slot = 6;
                    s = "";
                    state = 5;
                    continue;
                }
                case 5: {
                    array[slot] = s;
                    slot = 7;
                    s = "";
                    state = 6;
                    continue;
                }
                case 6: {
                    array[slot] = s;
                    slot = 8;
                    s = "";
                    state = 7;
                    continue;
                }
                case 7: {
                    array[slot] = s;
                    slot = 9;
                    s = "";
                    state = 8;
                    continue;
                }
                case 8: {
                    array[slot] = s;
                    slot = 10;
                    s = "";
                    state = 9;
                    continue;
                }
                case 9: {
                    array[slot] = s;
                    slot = 11;
                    s = "";
                    state = 10;
                    continue;
                }
                case 10: {
                    array[slot] = s;
                    slot = 12;
                    s = "";
                    state = 11;
                    continue;
                }
                case 11: {
                    array[slot] = s;
                    slot = 13;
                    s = "";
                    state = 12;
                    continue;
                }
                case 12: {
                    array[slot] = s;
                    slot = 14;
                    s = "";
                    state = 13;
                    continue;
                }
                case 13: {
                    array[slot] = s;
                    slot = 15;
                    s = "";
                    state = 14;
                    continue;
                }
                case 14: {
                    array[slot] = s;
                    slot = 16;
                    s = "";
                    state = 15;
                    continue;
                }
                case 15: {
                    array[slot] = s;
                    slot = 17;
                    s = "";
                    state = 16;
                    continue;
                }
                case 16: {
                    array[slot] = s;
                    slot = 18;
                    s = "";
                    state = 17;
                    continue;
                }
                case 17: {
                    array[slot] = s;
                    slot = 19;
                    s = "";
                    state = 18;
                    continue;
                }
                case 18: {
                    array[slot] = s;
                    slot = 20;
                    s = "";
                    state = 19;
                    continue;
                }
                case 19: {
                    array[slot] = s;
                    slot = 21;
                    s = "";
                    state = 20;
                    continue;
                }
                case 20: {
                    array[slot] = s;
                    slot = 22;
                    s = "";
                    state = 21;
                    continue;
                }
                case 21: {
                    array[slot] = s;
                    slot = 23;
                    s = "";
                    state = 22;
                    continue;
                }
                case 22: {
                    array[slot] = s;
                    slot = 24;
                    s = "";
                    state = 23;
                    continue;
                }
                case 23: {
                    array[slot] = s;
                    slot = 25;
                    s = "";
                    state = 24;
                    continue;
                }
                case 24: {
                    array[slot] = s;
                    slot = 26;
                    s = "";
                    state = 25;
                    continue;
                }
                case 25: {
                    array[slot] = s;
                    slot = 27;
                    s = "";
                    state = 26;
                    continue;
                }
                case 26: {
                    array[slot] = s;
                    break;
                }
                default: {
                    array[slot] = s;
                    slot = 1;
                    s = "";
                    state = 0;
                    continue;
                }
            }
            break;
        }
        strings = array;
        // Assigned last in the static initializer. Class initialization completes before
        // getInstance can run, so the lock is never null when the method synchronizes on it.
        lock = new Object();
    }
}
