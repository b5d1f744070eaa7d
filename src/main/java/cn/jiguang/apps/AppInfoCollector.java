/*
 * Gathers processes and apps seen on the device and stores them together as one JSON report.
 * reportApps is the entry point. When processMode is positive, it turns the rows that
 * getAppEntries parses from CoreUtils.runCommand output into a process array. When appMode is
 * positive, it builds app records with buildAppInfo from the PackageManager. On API 21 and later
 * the package names come from those parsed rows; below that, they come from ActivityManager's
 * running processes. An array that ends up empty is left out, and the report is cached only if at
 * least one array is present. Keys, the command, the service name and log texts are read from a
 * decoded static table.
 */
package cn.jiguang.apps;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.text.TextUtils;

import cn.jiguang.analytics.app.crash.LabelUtils;
import cn.jiguang.crash.SyncRecord;
import cn.jiguang.log.Logger;
import cn.jiguang.storage.DeviceInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public final class AppInfoCollector {
    /**
     * Decoded string table of 18 slots, filled once by the static initializer below.
     */
    private static final String[] strings;

    // Decodes the string table.
    static {
        // This uses the same state machine as AppEntry. State -1 writes slot 0, and each state k
        // writes slot k+1. State 16 writes slot 17 and publishes the table, and the break after
        // the switch then leaves the loop.
        String[] decoded = new String[18];
        int index = 0;
        String encoded = "";
        int state = -1;
        while (true) {
            char[] chars = encoded.toCharArray();
            int length = chars.length;
            int pos = 0;
            int decoding;
            if (length > 1) {
                decoding = 0;
            } else {
                decoding = 1;
            }
            nextChar: while (true) {
                if (decoding != 0) {
                    int target = pos;
                    while (true) {
                        char c = chars[target];
                        int key;
                        // The keys cycle by position modulo 5, using a different set of five keys
                        // from AppEntry's.
                        switch (pos % 5) {
                            case 0:
                                key = 92;
                                break;
                            case 1:
                                key = 34;
                                break;
                            case 2:
                                key = 93;
                                break;
                            case 3:
                                key = 1;
                                break;
                            default:
                                key = 99;
                                break;
                        }
                        chars[target] = (char) (c ^ key);
                        pos++;
                        if (length != 0) {
                            decoding = 0;
                            continue nextChar;
                        }
                        target = length;
                    }
                }
                if (length <= pos) {
                    break;
                }
                decoding = 1;
            }
            String value = new String(chars).intern();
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
                    strings = decoded;
                    break;
                default:
                    decoded[index] = value;
                    index = 1;
                    encoded = "";
                    state = 0;
                    continue;
            }
            break;
        }
    }

    // -1 on error, 1 system app, 2 updated system app, 0 app under its own package dir, 3 otherwise.
    public static int getAppType(ApplicationInfo info) {
        try {
            if (info == null) {
                return -1;
            } else {
                // FLAG_SYSTEM is checked first, so an updated system app gives 2 whatever its
                // sourceDir is. A non-system app whose sourceDir starts with the prefix in slot 10
                // gives 3 even if the path contains its package name. Otherwise, it gives 0 only
                // when the path contains the package name.
                boolean isSystem = (info.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
                if (!isSystem) {
                    String sourceDir = info.sourceDir;
                    if (TextUtils.isEmpty(sourceDir)) {
                        return -1;
                    } else {
                        return sourceDir.startsWith(strings[10]) ? 3 : (info.sourceDir.contains(info.packageName) ? 0 : 3);
                    }
                } else {
                    boolean isUpdated = (info.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0;
                    return isUpdated ? 2 : 1;
                }
            }
        } catch (Throwable t) {
            Logger.log(strings[2], strings[11] + t.getMessage());
            return -1;
        }
    }

    public static ApplicationInfo getApplicationInfo(Context context, String packageName) {
        try {
            // Flags 0 request no extra data. Any failure, including a missing package, ends in
            // null.
            return context.getPackageManager().getApplicationInfo(packageName, 0);
        } catch (Throwable t) {
            return null;
        }
    }

    private static List<AppEntry> getAppEntries(int mode) {
        // Runs the command held in slot 3 and parses its output lines. The first line is taken as
        // the header and removed before the rows are parsed.
        List<String> lines = CoreUtils.runCommand(new String[]{strings[3]});
        List<AppEntry> entries = new ArrayList<>();
        if (lines == null || lines.isEmpty()) {
            return entries;
        }
        HashSet<String> ancestorPids = new HashSet<>();
        Map<String, Integer> columns = AppEntry.buildIndexMap(lines.remove(0));
        for (String line : lines) {
            AppEntry entry = AppEntry.parse(line, columns);
            if (entry == null) {
                continue;
            }
            // In mode 3 every parsed row is kept. In other modes only rows that are not flagged by
            // isSystemPackage are kept. A kept row whose package name equals the command string
            // itself is dropped.
            if (mode == 3 || !entry.isSystemPackage()) {
                if (strings[3].equals(entry.packageName)) {
                    continue;
                }
                entries.add(entry);
                continue;
            }
            // Flagged rows are never returned. Their pids are remembered only when their package
            // name matches the pattern, and they become roots for the mode 1 filter.
            if (!entry.matchesPackage()) {
                continue;
            }
            ancestorPids.add(entry.pid);
        }
        // Mode 1 keeps only descendants of the remembered pids. In mode 1 with no remembered pids,
        // and in every other mode, all kept rows are returned unfiltered.
        if (mode == 1 && !ancestorPids.isEmpty()) {
            List<AppEntry> selected = new ArrayList<>();
            boolean done = false;
            // Repeats until no further entry links to an already selected one.
            while (!done) {
                // Several passes are needed because a child can come before its parent in the
                // list. For example, root pid 100, row B (pid 300, parent 200) listed before row A
                // (pid 200, parent 100): pass 1 picks A and adds 200, pass 2 picks B, and pass 3
                // finds nothing and stops.
                done = true;
                Iterator<AppEntry> iterator = entries.iterator();
                while (iterator.hasNext()) {
                    AppEntry entry = iterator.next();
                    if (!ancestorPids.contains(entry.parentPid)) {
                        continue;
                    }
                    selected.add(entry);
                    ancestorPids.add(entry.pid);
                    // Removing a picked row stops it from being selected twice. Every pass that
                    // clears done has removed at least one row, so the loop ends.
                    iterator.remove();
                    done = false;
                }
            }
            return selected;
        }
        return entries;
    }

    private static List<SyncRecord> collectProcessListApps(Context context) {
        // Keyed by package name, so several processes of one app give a single record, with the
        // last one written winning. The order of the returned list follows HashMap iteration
        // order.
        HashMap<String, SyncRecord> byPackage = new HashMap<>();
        List<AppEntry> entries = getAppEntries(1);
        Iterator<AppEntry> iterator = entries.iterator();

        while(iterator.hasNext()) {
            AppEntry entry = iterator.next();
            SyncRecord record = buildAppInfo(context, entry.packageName);
            if (record != null) {
                byPackage.put(record.packageName, record);
            }
        }

        return new ArrayList<>(byPackage.values());
    }

    /**
     * The package name is cut to 128 characters. A record that fails to serialize is logged and
     * skipped, and the remaining records are still added.
     */
    private static JSONArray toJsonArray(List<SyncRecord> records) {
        JSONArray array = new JSONArray();
        Iterator<SyncRecord> iterator = records.iterator();

        while(iterator.hasNext()) {
            SyncRecord record = iterator.next();

            try {
                JSONObject object = new JSONObject();
                object.put(strings[4], record.label);
                object.put(strings[8], StringUtils2.truncate(record.packageName, 128));
                object.put(strings[9], record.versionName);
                object.put(strings[6], record.versionCode);
                object.put(strings[5], record.appType);
                array.put(object);
            } catch (Throwable t) {
                Logger.e(strings[2], strings[7] + t.getMessage());
            }
        }

        return array;
    }

    /**
     * processMode is passed straight to getAppEntries as its mode, while appMode is only tested
     * for being positive. Any throwable is logged, and in that case nothing is cached.
     */
    public static void reportApps(Context context, int appMode, int processMode) {
        try {
            JSONArray processArray = null;
            JSONArray appArray = null;
            if (processMode > 0) {
                processArray = new JSONArray();
                List<AppEntry> entries = getAppEntries(processMode);
                Iterator<AppEntry> iterator = entries.iterator();

                while(iterator.hasNext()) {
                    AppEntry entry = iterator.next();
                    JSONObject entryJson = entry.toJson(128);
                    if (entryJson != null) {
                        processArray.put(entryJson);
                    }
                }
            }

            if (appMode > 0) {
                // The choice follows the API level: Lollipop (21) and later use the process
                // listing, and earlier levels use ActivityManager.
                List<SyncRecord> records = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? collectProcessListApps(context) : collectRunningApps(context);
                appArray = toJsonArray(records);
            }

            JSONObject report = new JSONObject();
            if (appArray != null && appArray.length() > 0) {
                report.put(strings[17], appArray);
            }

            if (processArray != null && processArray.length() > 0) {
                report.put(strings[16], processArray);
            }

            // The header value and the fixed value from slot 14 are added only when there is data,
            // and the finished object is then handed to ReportCache.cacheData.
            if (report.length() > 0) {
                report.put(strings[12], DeviceInfo.getHeaderValue());
                report.put(strings[13], strings[14]);
                cn.jiguang.report.cache.ReportCache.cacheData(context, report);
            }
        } catch (Throwable t) {
            Logger.e(strings[2], strings[15] + t.getMessage());
        }

    }

    /**
     * Returns null when no PackageInfo is found or any step throws. The label is loaded from the
     * PackageManager and passed through LabelUtils.sanitizeLabel with a limit of 30.
     */
    private static SyncRecord buildAppInfo(Context context, String packageName) {
        try {
            PackageInfo packageInfo = getPackageInfoSafe(context, packageName);
            if (packageInfo != null) {
                String label = packageInfo.applicationInfo.loadLabel(context.getPackageManager()).toString();
                SyncRecord record = new SyncRecord();
                record.label = LabelUtils.sanitizeLabel(label, 30);
                record.packageName = packageInfo.packageName;
                record.versionCode = packageInfo.versionCode;
                record.versionName = packageInfo.versionName;
                record.appType = getAppType(packageInfo.applicationInfo);
                return record;
            }
        } catch (Throwable t) {
            Logger.e(strings[2], strings[1] + t.getMessage());
        }

        return null;
    }

    private static List<SyncRecord> collectRunningApps(Context context) {
        List<SyncRecord> records = new ArrayList<>();
        // The service name comes from slot 0, and the result is cast to ActivityManager.
        ActivityManager activityManager = (ActivityManager)context.getSystemService(strings[0]);
        List<ActivityManager.RunningAppProcessInfo> processes = activityManager.getRunningAppProcesses();
        // A set gathers the package names, so a package shared by several processes is looked up
        // only once.
        HashSet<String> packageNames = new HashSet<>();

        for (ActivityManager.RunningAppProcessInfo process : processes) {
            String[] pkgList = process.pkgList;
            // Processes with a null or empty package list add nothing.
            if (pkgList != null && pkgList.length > 0) {
                Collections.addAll(packageNames, pkgList);
            }
        }
        for (String packageName : packageNames) {
            SyncRecord record = buildAppInfo(context, packageName);
            if (record != null) {
                records.add(record);
            }
        }
        return records;
    }

    private static PackageInfo getPackageInfoSafe(Context context, String packageName) {
        // Looks up the exact name first. If that throws, a shortened name is tried, and null comes
        // back when both attempts fail.
        try {
            return context.getPackageManager().getPackageInfo(packageName, 0);
        } catch (Throwable t) {
            try {
                // Falls back to the name part before the separator.
                int separatorIndex = packageName.indexOf("");
                // An index of -1 (not found) or 0 leaves no usable base name, so the second lookup
                // runs only for a positive index.
                if (separatorIndex > 0) {
                    String baseName = packageName.substring(0, separatorIndex);
                    return context.getPackageManager().getPackageInfo(baseName, 0);
                }

                return null;
            } catch (Throwable t2) {
                return null;
            }
        }
    }
}
