/*
 * Fills SimInfo records (imei, deviceId, subscriberId, simSerialNumber, operator names, phoneType)
 * from a TelephonyManager, with one record per slot when the device reports a slot count.
 * getSimInfos asks readPhoneCount for that count. For each slot index it gets a subscription id
 * from resolveSubId and a slot id back from resolveSlotId, then calls int-argument getters found
 * by reflection. When the count is zero or below, or a getter lookup fails, it falls back to
 * readSimInfo, which uses the public single-SIM getters and returns one record. Every reflective
 * name and log text comes from STRINGS, which the static initializer fills once when the class
 * loads.
 */
package cn.jiguang.device.sim;

import android.content.Context;
import android.telephony.TelephonyManager;

import cn.jiguang.device.sim.SimInfo;
import cn.jiguang.log.Logger;

import java.lang.reflect.Method;
import java.util.ArrayList;

/**
 * Provide methods to get sim card info of dual-sim android devices
 * 双卡双待 android获取IMEI，IMSI，SIM卡运营商信息
 */
public final class MultiSimProvider extends SimInfoSource {
    
    /**
     * Holds method, class and service names and log texts, read by fixed index across the class.
     * The static initializer writes its 27 slots in order from 0 to 26, so every index used here
     * must stay below 27 and keep its position.
     */
    private static final String[] STRINGS = new String[27];
    
    @Override
    public final ArrayList<SimInfo> getSimInfos(Context context) {
        // Every path below either fills this list or clears it, and the list is returned even when
        // empty.
        ArrayList<SimInfo> simInfos = new ArrayList<SimInfo>();
        try {
            // A failure here, such as a null context, skips to the outer catch, which returns an
            // empty list.
            TelephonyManager telMgr = (TelephonyManager) context.getSystemService(STRINGS[22]);
            //read phone count
            int phoneCount = readPhoneCount(telMgr);
            // STRINGS[2] is the log tag shared by every log call in this class.
            Logger.debug(STRINGS[2], STRINGS[23]
                    + phoneCount);
            // readPhoneCount returns -1 on any reflection failure, so a count of zero or below
            // leads to a single record from the public getters. If telMgr is null, readSimInfo
            // returns null and the list then holds one null entry.
            if (phoneCount <= 0) {
                //read at least 1 infos
                simInfos.add(readSimInfo(telMgr));
            } else {
                try {
                    //reflect methods
                    Method imeiFunc = telMgr.getClass().getDeclaredMethod(STRINGS[18], int.class);
                    imeiFunc.setAccessible(true);
                    Method deviceIdFunc = telMgr.getClass().getDeclaredMethod(STRINGS[11], int.class);
                    deviceIdFunc.setAccessible(true);
                    Method netOperatorNameFunc = telMgr.getClass().getDeclaredMethod(STRINGS[15], int.class); //operator
                    netOperatorNameFunc.setAccessible(true);
                    Method simOperatorNameFunc = telMgr.getClass().getDeclaredMethod(STRINGS[17], int.class); //operator
                    simOperatorNameFunc.setAccessible(true);
                    Method simSerialNumFunc = telMgr.getClass().getDeclaredMethod(STRINGS[13], int.class);
                    simSerialNumFunc.setAccessible(true);
                    Method imsiFunc = telMgr.getClass().getDeclaredMethod(STRINGS[21], int.class);
                    imsiFunc.setAccessible(true);
                    Method phoneTypeFunc = telMgr.getClass().getDeclaredMethod(STRINGS[25], int.class);
                    phoneTypeFunc.setAccessible(true);
                    
                    // Slot indexes run from 0 to phoneCount - 1. For example, a count of 2 always
                    // builds two records, because nothing here checks whether a SIM is present.
                    for (int i = 0; i < phoneCount; i++) {
                        // Both helpers fall back to i when the subscription helper class cannot be
                        // used, so in that case subId and subSlotId both equal the loop index.
                        int subId = resolveSubId(i);
                        int subSlotId = resolveSlotId(i, subId);
                        SimInfo simInfo = new SimInfo();
                        try {
                            // The imei and deviceId getters take the raw slot index. The serial,
                            // network operator, phone type and subscriber getters take subId, and
                            // the SIM operator name getter takes the slot id resolved from subId.
                            // Fields fill in this order, so if one call throws, earlier fields
                            // keep their values and later ones stay at SimInfo defaults.
                            simInfo.imei = (String) imeiFunc.invoke(telMgr, i);
                            simInfo.deviceId = (String) deviceIdFunc.invoke(telMgr, i);
                            simInfo.simSerialNumber = (String) simSerialNumFunc.invoke(telMgr, subId);
                            simInfo.networkOperatorName = (String) netOperatorNameFunc.invoke(telMgr, subId);
                            simInfo.simOperatorName = (String) simOperatorNameFunc.invoke(telMgr, subSlotId);
                            // Unboxing throws if the getter returns null. The inner catch then
                            // leaves subscriberId unset.
                            simInfo.phoneType = ((Integer) phoneTypeFunc.invoke(telMgr, subId)).intValue();
                            simInfo.subscriberId = (String) imsiFunc.invoke(telMgr, subId);
                        } catch (Throwable e) {
                            Logger.warn(STRINGS[2], new StringBuilder(STRINGS[12]).append(e).toString());
                        }
                        Logger.debug(STRINGS[2], STRINGS[14] + i + STRINGS[24] + simInfo);
                        // The record is added whether or not the inner try finished, so this path
                        // gives exactly phoneCount entries.
                        simInfos.add(simInfo);
                    }
                } catch (Throwable e) {
                    Logger.warn(STRINGS[2],
                            new StringBuilder(STRINGS[20]).append(e).toString());
                    // Clearing discards any records built before the failure, so this fallback
                    // yields exactly one entry.
                    simInfos.clear();
                    simInfos.add(readSimInfo(telMgr));
                }
            }
        } catch (Throwable e) {
            Logger.warn(STRINGS[2], new StringBuilder(STRINGS[19]).append(e).toString());
            // An unexpected failure empties the list instead of returning partial data.
            simInfos.clear();
        }
        Logger.debug(STRINGS[2], STRINGS[16] + simInfos);
        return simInfos;
    }
    
    @Override
    public final boolean isSupported(Context context) {
        try {
            // getMethod either returns a method or throws, so this is true exactly when the public
            // no-argument method that readPhoneCount calls exists. It checks the declared type
            // TelephonyManager, while readPhoneCount queries the runtime class.
            if (TelephonyManager.class.getMethod(STRINGS[1]) != null) {
                return true;
            }
        } catch (Throwable e) {
            Logger.warn(STRINGS[2], new StringBuilder(STRINGS[26]).append(e).toString());
        }
        return false;
        
    }
    
    /**
     * Builds one record from the public single-SIM getters, and never sets imei here. It returns
     * null only when telMgr is null. A throwing getter stops the sequence and leaves the later
     * fields at their defaults.
     */
    private static SimInfo readSimInfo(TelephonyManager telMgr) {
        SimInfo simInfo = null;
        if (telMgr != null) {
            simInfo = new SimInfo();
            try {
                simInfo.deviceId = telMgr.getDeviceId();
                simInfo.subscriberId = telMgr.getSubscriberId();
                simInfo.networkOperatorName = telMgr.getNetworkOperatorName();
                simInfo.simOperatorName = telMgr.getSimOperatorName();
                simInfo.phoneType = telMgr.getPhoneType();
                simInfo.simSerialNumber = telMgr.getSimSerialNumber();
            } catch (Throwable e) {
                Logger.warn(STRINGS[2], new StringBuilder(STRINGS[8]).append(e).toString());
            }
        } else {
            Logger.warn(STRINGS[2], STRINGS[7]);
        }
        return simInfo;
    }
    
    /**
     * Returns the count from a public no-argument method found by name. It returns -1 when the
     * lookup, the call or the unboxing fails, including when telMgr is null.
     */
    private static int readPhoneCount(TelephonyManager telMgr) {
        int phoneCount = -1;
        try {
            Method phoneCountFunc = telMgr.getClass().getMethod(STRINGS[1]);
            phoneCount = ((Integer) phoneCountFunc.invoke(telMgr)).intValue();
        } catch (Throwable e) {
            Logger.warn(STRINGS[2], new StringBuilder(STRINGS[0]).append(e).toString());
        }
        return phoneCount;
    }
    
    /**
     * Maps a slot index to a subscription id by calling a static int-to-int[] method on the class
     * named STRINGS[6], with a null receiver. Only the first element is used: slot 1 with result
     * {5, 7} yields 5. An empty array, a null result or any reflection error returns slotId
     * unchanged.
     */
    private static int resolveSubId(int slotId) {
        try {
            Class<?> subManageClz = Class.forName(STRINGS[6]);
            Method getSubIdFuc = subManageClz.getDeclaredMethod(STRINGS[3], int.class);
            getSubIdFuc.setAccessible(true);
            int[] result = (int[]) getSubIdFuc.invoke(null, slotId);
            if (result.length > 0) {
                Logger.debug(STRINGS[2], new StringBuilder(STRINGS[4]).append(result[0]).toString());
                return result[0];
            }
        } catch (Throwable e) {
            Logger.warn(STRINGS[2], new StringBuilder(STRINGS[5]).append(e).toString());
        }
        return slotId;
    }
    
    /**
     * Asks the same helper class which slot owns subId, through a static method named STRINGS[10].
     * On failure it returns the caller's slot index, not subId, so the record stays paired with
     * the loop index.
     */
    private static int resolveSlotId(int slotId, int subId) {
        try {
            Class<?> subManageClz = Class.forName(STRINGS[6]);
            Method getSlotIdFunc = subManageClz.getDeclaredMethod(STRINGS[10], int.class);
            getSlotIdFunc.setAccessible(true);
            int result = (Integer) getSlotIdFunc.invoke(null, subId);
            Logger.debug(STRINGS[2], new StringBuilder(STRINGS[9]).append(result).toString());
            return result;
        } catch (Throwable e) {
            Logger.warn(STRINGS[2], new StringBuilder(STRINGS[5]).append(e).toString());
        }
        return slotId;
    }
    
    // decodes the string table with a rotating xor key
    static {
        // index is the STRINGS slot written next, and state picks the next step. Starting at -1
        // sends the first value through the default branch into slot 0.
        int index = 0;
        String encoded = "";
        int state = -1;
        while (true) {
            char[] chars = encoded.toCharArray();
            int length = chars.length;
            int pos = 0;
            int decode;
            // Strings longer than one character start in the length-check phase, while shorter
            // ones start by transforming position 0 directly.
            if (length > 1) {
                decode = 0;
            } else {
                decode = 1;
            }
            decodeLoop:
            while (true) {
                // Each pass XORs the single character at pos, advances pos and returns to the
                // length check, so every character is transformed exactly once, left to right.
                if (decode != 0) {
                    int at = pos;
                    while (true) {
                        char ch = chars[at];
                        int key;
                        // The key repeats every five positions. For example, position 7 gives 7 %
                        // 5 = 2 and so key 60, the same key as position 2.
                        switch (pos % 5) {
                            case 0:
                                key = 105;
                                break;
                            case 1:
                                key = 48;
                                break;
                            case 2:
                                key = 60;
                                break;
                            case 3:
                                key = 74;
                                break;
                            default:
                                key = 79;
                                break;
                        }
                        chars[at] = (char) (ch ^ key);
                        pos++;
                        if (length != 0) {
                            decode = 0;
                            continue decodeLoop;
                        }
                        at = length;
                    }
                }
                // Ends the character loop once pos reaches the string length.
                if (length <= pos) {
                    break;
                }
                decode = 1;
            }
            // Interning makes each result share the JVM string pool entry, so equal values compare
            // identical by reference.
            String value = new String(chars).intern();
            // Each branch stores the value, then moves index and state one step on: default fills
            // slot 0, case n fills slot n + 1, and case 25 fills slot 26 and stops. All 27 slots
            // are therefore written once in ascending order, and adding an entry means growing the
            // array and adding a case before the last one.
            switch (state) {
                case 0:
                    STRINGS[index] = value;
                    index = 2;
                    encoded = "";
                    state = 1;
                    continue;
                case 1:
                    STRINGS[index] = value;
                    index = 3;
                    encoded = "";
                    state = 2;
                    continue;
                case 2:
                    STRINGS[index] = value;
                    index = 4;
                    encoded = "";
                    state = 3;
                    continue;
                case 3:
                    STRINGS[index] = value;
                    index = 5;
                    encoded = "";
                    state = 4;
                    continue;
                case 4:
                    STRINGS[index] = value;
                    index = 6;
                    encoded = "";
                    state = 5;
                    continue;
                case 5:
                    STRINGS[index] = value;
                    index = 7;
                    encoded = "";
                    state = 6;
                    continue;
                case 6:
                    STRINGS[index] = value;
                    index = 8;
                    encoded = "";
                    state = 7;
                    continue;
                case 7:
                    STRINGS[index] = value;
                    index = 9;
                    encoded = "";
                    state = 8;
                    continue;
                case 8:
                    STRINGS[index] = value;
                    index = 10;
                    encoded = "";
                    state = 9;
                    continue;
                case 9:
                    STRINGS[index] = value;
                    index = 11;
                    encoded = "";
                    state = 10;
                    continue;
                case 10:
                    STRINGS[index] = value;
                    index = 12;
                    encoded = "";
                    state = 11;
                    continue;
                case 11:
                    STRINGS[index] = value;
                    index = 13;
                    encoded = "";
                    state = 12;
                    continue;
                case 12:
                    STRINGS[index] = value;
                    index = 14;
                    encoded = "";
                    state = 13;
                    continue;
                case 13:
                    STRINGS[index] = value;
                    index = 15;
                    encoded = "";
                    state = 14;
                    continue;
                case 14:
                    STRINGS[index] = value;
                    index = 16;
                    encoded = "";
                    state = 15;
                    continue;
                case 15:
                    STRINGS[index] = value;
                    index = 17;
                    encoded = "";
                    state = 16;
                    continue;
                case 16:
                    STRINGS[index] = value;
                    index = 18;
                    encoded = "";
                    state = 17;
                    continue;
                case 17:
                    STRINGS[index] = value;
                    index = 19;
                    encoded = "";
                    state = 18;
                    continue;
                case 18:
                    STRINGS[index] = value;
                    index = 20;
                    encoded = "";
                    state = 19;
                    continue;
                case 19:
                    STRINGS[index] = value;
                    index = 21;
                    encoded = "";
                    state = 20;
                    continue;
                case 20:
                    STRINGS[index] = value;
                    index = 22;
                    encoded = "";
                    state = 21;
                    continue;
                case 21:
                    STRINGS[index] = value;
                    index = 23;
                    encoded = "";
                    state = 22;
                    continue;
                case 22:
                    STRINGS[index] = value;
                    index = 24;
                    encoded = "";
                    state = 23;
                    continue;
                case 23:
                    STRINGS[index] = value;
                    index = 25;
                    encoded = "";
                    state = 24;
                    continue;
                case 24:
                    STRINGS[index] = value;
                    index = 26;
                    encoded = "";
                    state = 25;
                    continue;
                case 25:
                    STRINGS[index] = value;
                    // Falling out of the switch reaches the break below, which leaves the outer
                    // loop.
                    break;
                default:
                    STRINGS[index] = value;
                    index = 1;
                    encoded = "";
                    state = 0;
                    continue;
            }
            break;
        }
    }
}
