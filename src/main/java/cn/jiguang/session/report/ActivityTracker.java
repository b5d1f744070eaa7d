/*
 * Measures how long each activity or named page stays in the foreground and turns those times into
 * session reports. Resume calls stamp a start time and set the running flag. Pause and stop calls
 * compute whole seconds since that start, append a UsageRecord, and hand a task to a single
 * background thread. reportSessionStart compares the gap between the last end and the new start
 * with intervalSeconds to decide whether a new session begins; if one does, it sends a fresh start
 * report together with the previous session's cached report. saveSessionEnd persists end times and
 * writes the accumulated records into the report cache, holding lock while it touches the records
 * and the cached report.
 */
package cn.jiguang.session.report;

import android.app.Application;
import android.content.Context;

import cn.jiguang.analytics.config.ConfigStore;
import cn.jiguang.apps.CoreUtils;
import cn.jiguang.apps.StringUtils2;
import cn.jiguang.report.cache.ReportCache;
import cn.jiguang.storage.DeviceInfo;
import cn.jiguang.storage.SharedCache;
import cn.jiguang.core.task.ProcessUtils;
import cn.jiguang.log.Logger;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivityTracker {
    /**
     * Declared volatile so that the double-checked locking in getInstance never hands another
     * thread a reference to a half-built tracker.
     */
    private volatile static ActivityTracker instance = null;
    /**
     * A single thread, so submitted tasks run one at a time in the order they were submitted.
     */
    private ExecutorService executor = Executors.newSingleThreadExecutor();
    private String currentPage = null;
    String sessionKey = null;
    ArrayList<UsageRecord> records = new ArrayList<>();
    /**
     * The session gap in seconds; it is multiplied by 1000 before being compared with millisecond
     * timestamps, so 30 becomes 30000 ms.
     */
    long intervalSeconds = 30;
    long startTime = 0; // when tracking of the current page started
    /**
     * Milliseconds at which the last tracked page stopped; reportSessionStart compares the next
     * startTime against it.
     */
    long endTime = 0;
    /**
     * Set by reportSessionStart; when it is false, saveSessionEnd may merge previously cached
     * records into the list.
     */
    boolean shouldReport = false;
    /**
     * Stays true until the first logged-in reportSessionStart, which compares against the
     * persisted end time instead of endTime.
     */
    boolean firstRun = true;
    /**
     * Cleared by the first saveSessionEnd, so cached records are merged at most once per instance.
     */
    boolean pendingRestore = true;
    /**
     * Pairs resume with pause: while it is set, further resume calls are ignored.
     */
    private boolean running = false;
    private boolean enabled=true;
    /**
     * The start time of the last paused activity, set only by onPause; saveSessionEnd falls back
     * to it when no start time was persisted.
     */
    long lastReportTime = 0;
    private WeakReference<JSONObject> cachedJson = null;
    /**
     * In-memory copy of the cache file, loaded lazily by getCachedReport and cleared once it has
     * been sent.
     */
    JSONObject report = null;
    /**
     * Set after a resume or pause passes checkContext, and never reset here.
     */
    public static boolean started = false;
    public static boolean stopped = false;

    /**
     * Guards the records and the cached report.
     */
    final Object lock = new Object();

    private ActivityTracker() {
    }

    /**
     * Returns the singleton instance of this class, creating it on first use.
     */
    public static ActivityTracker getInstance() {
        // The first check skips locking once the instance exists; the second stops two threads
        // that both saw null from each creating one.
        if (null == instance) {
            synchronized (ActivityTracker.class) {
                if (null == instance) {
                    instance = new ActivityTracker();
                }
            }
        }
        return instance;
    }

    /**
     * Builds an instance of {@link JSONObject} that holds basic information,
     * keyed by a session key made from the device identifiers and the given
     * time stamp. Returns null when the check in {@link SharedCache} fails or
     * on a JSON error.
     */
    private JSONObject buildReport(Context context, long currentTimeStamp) {
        // Persists the start time so that saveSessionEnd can later compute the session duration
        // from it.
        ConfigStore.getInstance().putLong(context, str(14), startTime);
        // The key source joins the IMEI and the device id when they are non-empty, then the
        // timestamp, so the same device gets a different hashed key for each start time.
        StringBuilder keySource=new StringBuilder();
        String imei= CoreUtils.getImei(context);
        if(!StringUtils2.isEmpty(imei)){
            keySource.append(imei);
        }
        String deviceID=CoreUtils.getDeviceId(context);
        if(!StringUtils2.isEmpty(deviceID)){
            keySource.append(deviceID);
        }

        keySource.append(currentTimeStamp);
        this.sessionKey = CoreUtils.hash(keySource.toString());
        // Persisted so that a continuing session can reuse this key in reportSessionStart.
        ConfigStore.getInstance().putString(context, str(4), this.sessionKey);

        JSONObject baseInfo = new JSONObject();
        try {
            // When the user is not logged in the method returns null, but the new session key has
            // already been stored above.
            if(SharedCache.isLoggedIn(context)){
                putProcessInfo(baseInfo);
                baseInfo.put(str(2), DeviceInfo.getReportId());
                baseInfo.put(str(4), sessionKey);
                baseInfo.put(str(3), str(24));
            }else {
                Logger.info(str(5),str(25));
                return null;
            }
        } catch (JSONException e) {
            // On a JSON error the result is null, and the caller then leaves the start report out
            // of the batch.
            baseInfo = null;
        }

        return baseInfo;
    }

    /**
     * Decides whether a new session starts and, if so, sends the start report
     * together with the report cached by the previous session.
     */
    static void reportSessionStart(ActivityTracker tracker, Context context) {
        // When the user is not logged in, nothing is sent and firstRun stays true.
        if (!SharedCache.isLoggedIn(context)) {
            Logger.info(str(5), str(8));
            return;
        }
        boolean newSession = true;
        // A new session starts only if the gap strictly exceeds the interval: with endTime 100000
        // and interval 30, a start at 125000 gives 25000 and continues the session, while a start
        // at 131000 gives 31000 and begins a new one.
        if (!tracker.firstRun) {
            if (!(tracker.startTime - tracker.endTime > tracker.intervalSeconds * 1000L)) {
                newSession = false;
            }
        } else {
            tracker.firstRun = false;
            Logger.debug(str(5), str(9));
            // On the first run the gap is measured from the end time that saveSessionEnd
            // persisted; -1 means none was stored, which counts as a new session.
            long lastEnd = ConfigStore.getInstance().getLong(context, str(0), -1L);
            long gap = tracker.startTime - lastEnd;
            if (lastEnd != -1L && !(gap > tracker.intervalSeconds * 1000L)) {
                newSession = false;
            }
        }
        tracker.shouldReport = newSession;
        if (!tracker.shouldReport) {
            // A continuing session reuses the persisted key instead of building a new one.
            tracker.sessionKey = ConfigStore.getInstance().getString(context, str(4), null);
            return;
        }
        Logger.debug(str(5), str(1));
        JSONArray array = new JSONArray();
        JSONObject startReport = tracker.buildReport(context, tracker.startTime);
        if (startReport != null) {
            array.put(startReport);
        }
        JSONObject cached;
        // Under the lock, the previous report is tagged, the cache file is cleared, and both the
        // in-memory report and the records are reset so they cannot be sent twice; the local
        // reference keeps the object for sending.
        synchronized (tracker.lock) {
            cached = tracker.getCachedReport(context);
            if (cached != null && cached.length() > 0) {
                try {
                    cached.put(str(3), str(6));
                    cached.put(str(2), DeviceInfo.getReportId());
                } catch (Exception e) {
                }
                ReportCache.writeCacheFile(context, str(7), null);
                tracker.report = null;
                tracker.records = new ArrayList<>();
            }
        }
        // The array can be empty when both parts are missing, and it is sent anyway.
        if (cached != null && cached.length() > 0) {
            array.put(cached);
        }
        ReportCache.sendReport(context, array);
    }

    private static void putProcessInfo(JSONObject baseInfo) throws JSONException {
        String processInfo = ProcessUtils.getProcessInfo();
        // The process name is taken from the first piece of the split and the id from the second.
        String[] parts=processInfo.split("");
        String processName=parts[0];
        String processID=parts[1];
        baseInfo.put(str(22), processName);
        baseInfo.put(str(23), processID);
    }

    /**
     * Stores the end time and the recorded page durations in the report cache.
     */
    static void saveSessionEnd(ActivityTracker tracker, Context context) {
        // A null context returns before anything is written.
        if (context == null) {
            return;
        }
        synchronized (tracker.lock) {
            // The same end time is stored under two keys; the first of them is the one
            // reportSessionStart reads on its first run.
            ConfigStore.getInstance().putLong(context, str(0), tracker.endTime);
            ConfigStore.getInstance().putLong(context, str(10), tracker.endTime);
            if (tracker.pendingRestore) {
                tracker.pendingRestore = false;
                JSONArray cachedRecords;
                // When this run continues the previous session, the cached page entries are
                // restored; each entry is a single-key object mapping a page name to seconds, and
                // entries that are not objects or fail to parse are skipped.
                if (!tracker.shouldReport && tracker.getCachedReport(context) != null
                        && (cachedRecords = tracker.getCachedReport(context).optJSONArray(str(12))) != null) {
                    ArrayList<UsageRecord> restored = new ArrayList<>();
                    for (int i = 0; i < cachedRecords.length(); i++) {
                        try {
                            JSONObject entry = cachedRecords.optJSONObject(i);
                            if (entry != null) {
                                Iterator<String> keys = entry.keys();
                                if (keys.hasNext()) {
                                    String name = keys.next();
                                    long duration = entry.getLong(name);
                                    restored.add(new UsageRecord(name, duration));
                                }
                            }
                        } catch (Exception e) {
                            Logger.error(str(5), e.getMessage());
                        }
                    }
                    // Restored entries go first so the list stays in time order: cached [A:5] plus
                    // in-memory [B:3] gives [A:5, B:3].
                    restored.addAll(tracker.records);
                    tracker.records = new ArrayList<>();
                    tracker.records.addAll(restored);
                }
            }
            JSONObject cachedReport = tracker.getCachedReport(context);
            if (cachedReport == null) {
                cachedReport = new JSONObject();
            }
            // Every record is rebuilt into a new array that replaces the report's page array;
            // because restored entries are already in records, nothing is duplicated.
            JSONArray array = new JSONArray();
            for (int i = 0; i < tracker.records.size(); i++) {
                UsageRecord record = tracker.records.get(i);
                JSONObject entry = new JSONObject();
                try {
                    entry.put(record.pageName, record.durationSeconds);
                    array.put(entry);
                } catch (JSONException e) {
                }
            }
            // When there are no records, any page array already in the report is left unchanged.
            if (array.length() > 0) {
                try {
                    cachedReport.put(str(12), array);
                } catch (JSONException e) {
                }
            }
            if (cachedReport.length() > 0) {
                try {
                    // The duration in seconds comes from the persisted start when there is one: a
                    // start of 100000 and an end of 160000 give 60. Otherwise it is measured from
                    // lastReportTime, defaults to 10 when the elapsed time is not positive, and
                    // lastReportTime is then persisted as the start.
                    long savedStart = ConfigStore.getInstance().getLong(context, str(14), 0L);
                    long duration = 10L;
                    if (savedStart == 0L) {
                        long elapsed = tracker.endTime - tracker.lastReportTime;
                        if (elapsed > 0L) {
                            duration = elapsed / 1000L;
                        }
                        ConfigStore.getInstance().putLong(context, str(14), tracker.lastReportTime);
                    } else {
                        duration = (tracker.endTime - savedStart) / 1000L;
                    }
                    cachedReport.put(str(13), duration);
                    cachedReport.put(str(2), DeviceInfo.getReportId());
                    cachedReport.put(str(4), tracker.sessionKey);
                    putProcessInfo(cachedReport);
                } catch (Exception e) {
                }
                // The report is cached even if a put above failed part-way.
                tracker.report = cachedReport;
                if (tracker.report != null) {
                    try {
                        // Records the byte size of the serialized report before the cache file is
                        // written.
                        ReportCache.recordCacheSize(context, tracker.report.toString().getBytes(str(11)).length);
                    } catch (UnsupportedEncodingException e) {
                    } catch (Exception e) {
                        Logger.error(str(5), e.getMessage());
                    }
                }
                ReportCache.writeCacheFile(context, str(7), cachedReport);
            }
        }
    }

    /**
     * Starts tracking current activity.
     * <p>
     * Every call to this method needs to match with a call to {@link
     * #onPause(Context)}.
     * </p>
     *
     */
    public final void onResume(Context context) {
        // Rejects the call when tracking is disabled, the context is null, or the context is the
        // Application.
        if (!checkContext(context, str(28))) {
            return;
        }
        started = true;

        // A second resume without a pause is ignored and keeps the original start time.
        if (this.running) {
            Logger.debug(str(5),str(29));
            return;
        }
        this.running = true;
        this.startTime = System.currentTimeMillis();
        // The class name becomes the page name, and onPause compares against it.
        this.currentPage = context.getClass().getName();
        try {
            // Any exception from execute is swallowed; the fields above have already been updated.
            executor.execute(new ResumeTask(this, context));
        } catch (Exception e) {

        }

    }


     /**
     * Starts tracking the named page.
     * <p>
     * Every call to this method needs to match with a call to {@link
     * #onPausePage(Context, String)}.
     *
     */
    public final void onResumePage(Context context, String pageName) {
        // Unlike onResume, this skips checkContext, so it runs even when tracking is disabled or
        // the context is null.
        if (this.running) {
            Logger.debug(str(5),str(15));
            return;
        }
        this.running = true;
        this.currentPage = pageName;
        this.startTime = System.currentTimeMillis();
        try {
            executor.execute(new PageResumeTask(this,context));
        } catch (Exception e) {

        }

    }

    /**
     * Stops tracking the current activity and stores the time spent on it.
     * The stored data is reported when a later call to {@link
     * #onResume(Context)} starts a new session.
     *
     * @param context the enclosing context
     */
    public final void onPause(Context context) {
        if (!checkContext(context, str(19))) {
            return;
        }
        stopped = true;

        // A pause without a matching resume is ignored.
        if (!this.running) {
            Logger.debug(str(5),str(20));
            return;
        }
        // Running is cleared before the class check, so a mismatched pause ends tracking without
        // recording anything.
        this.running = false;
        if (this.currentPage == null || !this.currentPage.equals(context.getClass().getName())) {
            Logger.warn(str(5),str(21));
            return;
        }
        this.endTime = System.currentTimeMillis();
        // Truncates to whole seconds, so 2999 ms gives 2.
        long duration = (this.endTime - this.startTime) / 1000L;
        UsageRecord usageRecord = new UsageRecord(this.currentPage, duration);
        this.records.add(usageRecord);
        // Only activity pauses update this field; page pauses leave it unchanged.
        lastReportTime = this.startTime;
        try {
            executor.execute(new PauseTask(this,context));
        } catch (Exception e) {

        }
    }


     /**
     * Stops tracking the named page and stores the time spent on it.
     *
     * @param context the enclosing context
     */
    public final void onPausePage(Context context, String pageName) {
        if (!this.running) {
            Logger.debug(str(5),str(27));
            return;
        }
        this.running = false;
        // A page name that does not match ends tracking without adding a record.
        if (this.currentPage == null || !this.currentPage.equals(pageName)) {
            Logger.verbose(str(5),str(26));
            return;
        }
        this.endTime = System.currentTimeMillis();
        long duration = (this.endTime - this.startTime) / 1000L;
        UsageRecord usageRecord = new UsageRecord(this.currentPage, duration);
        this.records.add(usageRecord);
        try {
            executor.execute(new PagePauseTask(this,context));
        } catch (Exception e) {

        }
    }


     /**
     * Records the time spent on the current page if it is still being
     * tracked.
     *
     * @param context the enclosing context
     */
    public final void onStop(Context context) {
        try {
            // Records only when a page is still running, and leaves the running flag set.
            if (this.currentPage != null
                    && this.running) {
                this.endTime = System.currentTimeMillis();
                long duration = (this.endTime - this.startTime) / 1000L;
                UsageRecord usageRecord = new UsageRecord(this.currentPage, duration);
                this.records.add(usageRecord);
                try {
                    executor.execute(new StopTask(this,context));
                } catch (Exception e) {

                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Checks whether tracking has been enabled, and whether the context
     * instance is present and not the Application.
     */
    private boolean checkContext(Context context, String operation) {
        // Checked in this order: the enabled flag, then null, then Application.
        if (!this.enabled) {
            Logger.warn(str(5),str(18));
            return false;
        }
        if (null == context) {
            Logger.warn(str(5),str(17));
            return false;
        }
        if (context instanceof Application) {
            Logger.verbose(str(5),(new StringBuilder(str(16))).append(operation).toString());
            return false;
        }
        return true;
    }

    /**
     * Reads the cache file only while the report is null, so a failed read is retried on the next
     * call.
     */
    final JSONObject getCachedReport(Context context) {
        if (report == null) {
            report = ReportCache.readCacheFile(context, str(7));
        }
        return report;
    }


    /**
     * Built once by the static initializer and read through str.
     */
    static final String[] STRINGS;

    static {
        String[] encoded = {
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", ""
        };
        String[] table = new String[encoded.length];
        for (int index = 0; index < encoded.length; index++) {
            table[index] = decode(encoded[index]);
        }
        STRINGS = table;
    }

    // XORs each char with a repeating five-value mask
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        int position = 0;
        do {
            int mask;
            // The mask is chosen by position modulo 5, so positions 0 and 5 use the same value.
            switch (position % 5) {
                case 0:
                    mask = 75;
                    break;
                case 1:
                    mask = 121;
                    break;
                case 2:
                    mask = 88;
                    break;
                case 3:
                    mask = 66;
                    break;
                default:
                    mask = 41;
                    break;
            }
            chars[position] = (char) (chars[position] ^ mask);
            position++;
        } while (position < chars.length);
        // Interned, so equal decoded strings share one instance.
        return new String(chars).intern();
    }

    static private String str(final int index){
        // No bounds check, so the index must be below the table length of 30.
        return STRINGS[index];

    }
}
