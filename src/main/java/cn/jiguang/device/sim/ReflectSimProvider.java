/*
 * Builds one SimInfo record per slot by calling int-argument TelephonyManager getters found by
 * name, with slot ids taken from findAvailableSlots. findAvailableSlots reads TelephonyManager's
 * declared fields of one type and numbers each non-null value as a slot, falling back to slots 0
 * and 1 if the scan throws. isSupported is true only when three of those getters exist and a
 * static boolean field on TelephonyManager reads true. Method, field and type names and log texts
 * come from STRINGS, which the static initializer fills when the class loads.
 */
package cn.jiguang.device.sim;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import cn.jiguang.device.sim.SimInfo;
import cn.jiguang.log.Logger;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;

/**
 * 通过反射获取双卡双待信息并做适配处理。
 */
public class ReflectSimProvider extends SimInfoSource {
    
    /**
     * Holds 21 names and log texts read by fixed index. The static initializer writes slots 0 to
     * 20 in order, and STRINGS[1] is the log tag for every log call here.
     */
    private static final String[] STRINGS = new String[21];
    
    @Override
    public final ArrayList<SimInfo> getSimInfos(Context context) {
        try {
            ArrayList<SimInfo> simInfos = new ArrayList<SimInfo>();
            // Lookups run against the declared class TelephonyManager, not the runtime class, and
            // without setAccessible. A missing getter throws and makes the whole method return
            // null.
            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(STRINGS[6]);
            Method methodGetSubscriberId = TelephonyManager.class.getDeclaredMethod(STRINGS[12],
                    new Class[]{int.class});
            Method methodGetDeviceId = TelephonyManager.class.getDeclaredMethod(STRINGS[7],
                    new Class[]{int.class});
            Method methodGetPhoneType = TelephonyManager.class.getDeclaredMethod(STRINGS[13],
                    new Class[]{int.class});
            Method methodGetNetworkOperator = TelephonyManager.class.getDeclaredMethod(STRINGS[14],
                    new Class[]{int.class});
            Method methodGetSimSerialNumber = TelephonyManager.class.getDeclaredMethod(STRINGS[5],
                    new Class[]{int.class});
            Method methodGetSimOperator = TelephonyManager.class.getDeclaredMethod(STRINGS[4],
                    new Class[]{int.class});
            // This uses the same name as methodGetDeviceId, so imei and deviceId receive the
            // result of the same getter.
            Method methodGetSimIMEI = TelephonyManager.class.getDeclaredMethod(STRINGS[7],
                    new Class[]{int.class});
            // The SIM state is only written to the log and is not stored in the record.
            Method methodGetSimState = TelephonyManager.class.getDeclaredMethod(STRINGS[11],
                    new Class[]{int.class});
            // Slot ids count up from 0. For example, two non-null matching fields give [0, 1], and
            // a failed scan also gives [0, 1].
            ArrayList<Integer> slotIds = findAvailableSlots(telephonyManager);
            for (int i = 0; i < slotIds.size(); i++) {
                SimInfo simInfo = new SimInfo();
                try {
                    // Every getter receives this same slotId, with no subscription id mapping.
                    // Fields fill in order, so a throwing call, or a null phone type failing to
                    // unbox, leaves earlier fields set and later ones at their defaults.
                    int slotId = slotIds.get(i);
                    simInfo.subscriberId = (String) methodGetSubscriberId.invoke(telephonyManager, new Object[]{slotId});
                    simInfo.deviceId = (String) methodGetDeviceId.invoke(telephonyManager, new Object[]{slotId});
                    simInfo.phoneType = (Integer) methodGetPhoneType.invoke(telephonyManager, new Object[]{slotId});
                    simInfo.networkOperatorName = (String) methodGetNetworkOperator.invoke(telephonyManager, new Object[]{slotId});
                    simInfo.simOperatorName = (String) methodGetSimOperator.invoke(telephonyManager, new Object[]{slotId});
                    simInfo.simSerialNumber = (String) methodGetSimSerialNumber.invoke(telephonyManager, new Object[]{slotId});
                    simInfo.imei = (String) methodGetSimIMEI.invoke(telephonyManager, new Object[]{slotId});
                    Logger.debug(STRINGS[1], new StringBuilder(STRINGS[16]).append(methodGetSimState.invoke(telephonyManager, new Object[]{slotId}))
                            .toString());
                } catch (Throwable e) {
                    Logger.warn(STRINGS[1], new StringBuilder(STRINGS[9]).append(i).append(STRINGS[15]).append(e).toString());
                }
                // Added even when the inner try failed, so the list has one entry per slot id.
                simInfos.add(simInfo);
                Logger.debug(STRINGS[1], new StringBuilder(STRINGS[17]).append(i).append("").append(simInfo).toString());
            }
            Logger.debug(STRINGS[1], new StringBuilder(STRINGS[8]).append(simInfos).toString());
            return simInfos;
        } catch (Throwable e) {
            Logger.warn(STRINGS[1], new StringBuilder(STRINGS[10]).append(e).toString());
        }
        // Any failure outside the per-slot try, such as a null context or a missing getter, ends
        // here with null rather than an empty list, so callers must handle null.
        return null;
    }
    
    @Override
    public final boolean isSupported(Context context) {
        try {
            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(STRINGS[6]);
            findAvailableSlots(telephonyManager);
            Method subscriberIdMethod = TelephonyManager.class.getDeclaredMethod(STRINGS[12],
                    new Class[]{int.class});
            Method deviceIdMethod = TelephonyManager.class.getDeclaredMethod(STRINGS[7], new Class[]{
                    int.class});
            Method phoneTypeMethod = TelephonyManager.class.getDeclaredMethod(STRINGS[13], new Class[]{
                    int.class});
            // getDeclaredMethod and getDeclaredField throw instead of returning null, so any
            // missing member lands in the catch and yields false.
            Field field = TelephonyManager.class.getDeclaredField(STRINGS[20]);
            if (field != null && subscriberIdMethod != null && deviceIdMethod != null && phoneTypeMethod != null) {
                field.setAccessible(true);
                // get(null) reads the field as static, and the result is cast and unboxed, so an
                // instance field or a non-boolean field throws and yields false.
                boolean isMulti = ((Boolean) field.get(null)).booleanValue();
                Logger.debug(STRINGS[1], new StringBuilder(STRINGS[18]).append(isMulti).toString());
                if (isMulti) {
                    return true;
                }
            }
            return false;
        } catch (Throwable e) {
            Logger.warn(STRINGS[1], new StringBuilder(STRINGS[19]).append(e).toString());
        }
        return false;
    }
    
    /**
     * Reads every declared TelephonyManager field whose type name equals STRINGS[0] from the given
     * instance and gives each non-null value the next id from 0. Ids are counts, not field
     * positions: the values non-null, null, non-null give [0, 1]. getDeclaredFields has no
     * guaranteed order, which affects only the log lines, since ids depend on the count alone.
     */
    private static ArrayList<Integer> findAvailableSlots(TelephonyManager telephonyManager) {
        ArrayList<Integer> slotIds = new ArrayList<Integer>();
        try {
            int slotId = 0;
            Class<TelephonyManager> clazz = TelephonyManager.class;
            Field[] fields = clazz.getDeclaredFields();
            for (Field field : fields) {
                // This is needed to read non-public fields; if it is refused, it throws and
                // triggers the fallback.
                field.setAccessible(true);
                String name = field.getType().getName();
                if (TextUtils.equals(name, STRINGS[0])) {
                    // With a null telephonyManager, reading an instance field throws and also
                    // triggers the fallback.
                    Object object = field.get(telephonyManager);
                    Logger.warn(STRINGS[1], field.getName() + STRINGS[2]
                            + object);
                    if (object != null) {
                        slotIds.add(slotId++);
                    }
                }
            }
        } catch (Throwable e) {
            Logger.warn(STRINGS[1], new StringBuilder(STRINGS[3]).append(e).toString());
            // Clears any ids found before the failure, so this path always returns exactly [0, 1].
            slotIds.clear();
            slotIds.add(0);
            slotIds.add(1);
        }
        return slotIds;
    }
    
    // decodes the string table with a rotating xor key
    static {
        // index is the STRINGS slot written next, and state picks the next step. Starting at -1
        // sends the first value through default into slot 0.
        int index = 0;
        String encoded = "";
        int state = -1;
        while (true) {
            char[] chars = encoded.toCharArray();
            int length = chars.length;
            int pos = 0;
            int decode;
            // Strings longer than one character start in the length-check phase, while shorter
            // ones start by transforming position 0.
            if (length > 1) {
                decode = 0;
            } else {
                decode = 1;
            }
            decodeLoop:
            while (true) {
                // Each pass XORs the single character at pos, then returns to the length check, so
                // every character is transformed exactly once, left to right.
                if (decode != 0) {
                    int at = pos;
                    while (true) {
                        char ch = chars[at];
                        int key;
                        // The key cycles with period five over 9, 84, 76, 72 and 70. For example,
                        // position 6 gives 6 % 5 = 1 and so key 84.
                        switch (pos % 5) {
                            case 0:
                                key = 9;
                                break;
                            case 1:
                                key = 84;
                                break;
                            case 2:
                                key = 76;
                                break;
                            case 3:
                                key = 72;
                                break;
                            default:
                                key = 70;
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
                if (length <= pos) {
                    break;
                }
                decode = 1;
            }
            // Interning makes each result share the JVM string pool entry.
            String value = new String(chars).intern();
            // default fills slot 0, case n fills slot n + 1, and case 19 fills slot 20 and stops,
            // so all 21 slots are written once in order. The array length and the last case must
            // change together.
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
                    // Falling out of the switch reaches the break below, which ends
                    // initialization.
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
