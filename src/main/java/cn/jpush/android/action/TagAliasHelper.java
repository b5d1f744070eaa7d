/*
 * Turns tag and alias operations into push requests and reports each outcome as a broadcast.
 * Public entry points (setAlias, setTags, setAliasAndTags) wrap the arguments in a
 * TagAliasRequest, register it with RequestDispatcher under a fresh rid, and pass it to
 * ServiceInterface. Later a Bundle reaches handleBundle, which applies a rate limit, checks
 * ActionController for a clash, validates the data and builds a PushRequest for ActionHandler.
 * Server replies come back through handleResponse. Every failed check ends in sendResultBroadcast
 * with an error code, so callers always get a result for their sequence number. All log text, JSON
 * keys and intent names come from the shared string table.
 */
package cn.jpush.android.action;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import cn.jiguang.api.JCoreInterface;
import cn.jpush.protocol.PushRequest;
import cn.jpush.android.JPushConfig;
import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.api.TagAliasCallback;
import cn.jpush.android.api.TagAliasRequest;
import cn.jpush.android.util.Logger;
import cn.jpush.android.util.TagValidator;
import cn.jpush.android.service.RequestDispatcher;
import cn.jpush.android.service.ServiceInterface;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class TagAliasHelper {

    /**
     * Table of log messages, JSON keys and intent names, read only by index, so every index used
     * in the code must keep pointing at the same entry; it is filled once in the static
     * initializer.
     */
    private static final String[] strings;
    /**
     * Holds the times of recently accepted calls, at most 10 entries, oldest at the head;
     * checkRateLimit reads and updates it.
     */
    private static ConcurrentLinkedQueue<Long> recentTimes;

    // Returns 0 when the call is allowed, 1 when 10 calls already happened within 10 seconds,
    // 2 when the clock went backwards
    private static int checkRateLimit(long now) {
        int ret = 0;
        // While fewer than 10 times are stored, each call is accepted and recorded without further
        // checks.
        if (recentTimes.size() < 10) {
            recentTimes.offer(now);
        } else {
            // The head is the oldest stored time, so this is the span covered by the last 10
            // accepted calls.
            long ago = now - recentTimes.element();
            if (!(ago >= 0)) {
                // A negative span means the clock moved backwards; dropping every stored time lets
                // the next calls start a fresh window.
                recentTimes.clear();
                ret = 2;
            } else {
                // Example: stored times 0, 1000 … 9000 and now = 9500 gives a span of 9500, so the
                // call is rejected; a rejected call is not recorded.
                if (ago <= 10000L) {
                    ret = 1;
                } else {
                    // Example: now = 10500 gives a span of 10500; one poll brings the size to 9,
                    // then 10500 is added, so the window slides by one.
                    while (true) {
                        if (recentTimes.size() >= 10) {
                            recentTimes.poll();
                        } else {
                            recentTimes.offer(now);
                            break;
                        }
                    }

                }

            }
        }

        return ret;
    }

    /**
     * Returns the rid the result was broadcast under, or -1 if the reply could not be handled; for
     * a combined tag and alias reply (what 0), the rid comes from the JSON rather than the
     * argument.
     */
    protected static long handleResponse(Context context, String jsonStr, int what, long rid) {
        Logger.debug(strings[5], strings[40]);

        try {
            JSONObject jsonObject = new JSONObject(jsonStr);
            // Missing error codes fall back to DEFAULT_ERROR_CODE instead of failing the parse.
            int errorCode = jsonObject.optInt(strings[41], JPushInterface.ErrorCode.DEFAULT_ERROR_CODE);

            if (what == 0) {
                rid = jsonObject.optLong(strings[42]);
            }

            Intent intent = new Intent();
            intent.addCategory(JPushConfig.packageName);
            intent.putExtra(strings[39], what);
            // Single operations use one action and an extra of 1 for tags or 2 for any other
            // non-zero kind; the combined kind uses its own action and no explicit package.
            if (what != 0) {
                intent.setAction(strings[33]);
                intent.setPackage(context.getPackageName());
                if (what != 1) {
                    intent.putExtra(strings[31], 2);
                } else {
                    intent.putExtra(strings[31], 1);
                }
            } else {
                intent.setAction(strings[30]);
            }
            intent.putExtra(strings[29], errorCode);
            intent.putExtra(strings[28], rid);
            // ActionController may change the intent or return null; a null result means nothing
            // is broadcast.
            intent = ActionController.getInstance().buildResultIntent(context, rid, errorCode, jsonObject, intent);
            if (intent != null) {
                context.sendBroadcast(intent);
            }

        } catch (Throwable e) {
            Logger.warn(strings[5], strings[38] + jsonStr);
            return -1L;
        }

        return rid;
    }


    /**
     * Only actions 2, 3 and 5 are accepted; only action 2 carries an alias, which must be
     * non-empty and pass TagValidator, while the other two send just the action field. Every
     * rejection broadcasts an error for kind 2 and returns null.
     */
    protected static PushRequest buildAliasRequest(Context context, String alias, long rid, int action) {

        if (!(action == 2 || action == 3 || action == 5)) {
            Logger.error(strings[5], strings[24]);
            sendResultBroadcast(context, 2, JPushInterface.ErrorCode.DEFAULT_ERROR_CODE, rid);
        } else {
            try {

                JSONObject json = buildActionJson(action);
                if (action == 2) {
                    if (TextUtils.isEmpty(alias)) {
                        Logger.errorAlways(strings[5], strings[27]);
                        sendResultBroadcast(context, 2, JPushInterface.ErrorCode
                                .ERROR_TAG_ALIAS_EMPTY, rid);
                        return null;
                    }

                    if (!checkAlias(context, 2, alias, rid)) {
                        return null;
                    }

                    json.put(strings[2], alias);
                }

                String payload = json.toString();
                Logger.debug(strings[5], strings[23] + payload);
                if (!TextUtils.isEmpty(payload)) {
                    // The alias request type is 29, unlike 28 for tags and 10 for the combined
                    // form.
                    return new PushRequest(1, 29, rid, JCoreInterface.getAppKey(), payload);
                }

                Logger.debug(strings[5], strings[26]);
            } catch (Throwable e) {
                Logger.warn(strings[5], strings[25] + e);
                sendResultBroadcast(context, 2, JPushInterface.ErrorCode
                        .DEFAULT_ERROR_CODE, rid);
            }
        }

        return null;
    }

    /**
     * Action 0 is rejected. Actions 1, 2, 3 and 6 need a non-empty list that passes validation and
     * the 5000-byte limit; action 5 carries a version instead. Null is returned after any failure,
     * usually with a broadcast for kind 1.
     */
    protected static PushRequest buildTagsRequest(Context context, List<String> tagList, long rid, int action, int
            version) {
        if (action == 0) {
            Logger.error(strings[5], strings[13]);
            sendResultBroadcast(context, 1, JPushInterface.ErrorCode
                    .DEFAULT_ERROR_CODE, rid);
        } else {
            try {
                JSONObject json = buildActionJson(action);
                if (action == 1 || action == 2 || action == 3 || action == 6) {

                    if (tagList == null || tagList.isEmpty()) {
                        Logger.errorAlways(strings[5], strings[16]);
                        sendResultBroadcast(context, 1, JPushInterface.ErrorCode
                                .ERROR_TAG_ALIAS_EMPTY, rid);
                        return null;
                    }

                    // Validation and the size check work on a deduplicated set, but the JSON array
                    // below is built from the original list, so its order and any repeats are
                    // kept.
                    Set<String> tagSet = new HashSet<>(tagList);
                    if (!checkTags(context, 1, tagSet, rid)) {
                        return null;
                    }

                    String tagsStr = joinTags(tagSet);
                    if (!checkPayloadSize(context, tagsStr, rid, 1)) {
                        return null;
                    }

                    if (action != 6) {
                        JSONArray array = new JSONArray();

                        for (String tag : tagList) {
                            array.put(tag);
                        }
                        json.put(strings[6], array);
                    } else {
                        if (TextUtils.isEmpty(tagsStr)) {
                            Logger.errorAlways(strings[5], strings[10]);
                            sendResultBroadcast(context, 1, JPushInterface.ErrorCode
                                    .ERROR_TAG_ALIAS_EMPTY, rid);
                            return null;
                        }

                        json.put(strings[6], tagsStr);
                    }
                }

                if (action == 5) {
                    // A version of -1, the value handleBundle passes, is sent as 1.
                    json.put(strings[15], version == -1 ? 1 : version);
                }

                String payload = json.toString();
                Logger.debug(strings[5], strings[14] + payload);
                if (!TextUtils.isEmpty(payload)) {
                    return new PushRequest(1, 28, rid, JCoreInterface.getAppKey(), payload);
                }

                Logger.debug(strings[5], strings[11]);
            } catch (Throwable e) {
                Logger.warn(strings[5], strings[12] + e);
                sendResultBroadcast(context, 1, JPushInterface.ErrorCode
                        .DEFAULT_ERROR_CODE, rid);
            }
        }

        return null;
    }

    /**
     * Null tags or a null alias means that part is not sent; each part that is present is
     * validated, and at least one must be present. An empty tag set joins to "" and so counts as
     * present.
     */
    private static PushRequest buildTagAliasRequest(Context context, List<String> tagList, String alias, long rid) {
        Set<String> tagSet = null;

        if (tagList != null) {
            tagSet = new HashSet<>(tagList);
        }

        if (alias == null || checkAlias(context, 0, alias, rid)) {
            if (tagSet == null || checkTags(context, 0, tagSet, rid)) {

                String tagStr = joinTags(tagSet);
                // The combined form uses the higher 7000-byte limit because what is 0.
                if (checkPayloadSize(context, tagStr, rid, 0)) {
                    if (tagStr != null || alias != null) {

                        Logger.debugAlways(strings[5], strings[1] + alias + strings[4] + tagStr);
                        try {
                            JSONObject json = new JSONObject();
                            json.put(strings[3], "");
                            if (alias != null) {
                                json.put(strings[2], alias);
                            }

                            if (tagSet != null) {
                                json.put(strings[6], tagStr);
                            }

                            String payload = json.toString();
                            Logger.debug(strings[5], strings[8] + payload);
                            if (!TextUtils.isEmpty(payload)) {
                                return new PushRequest(4, 10, rid, JCoreInterface.getAppKey(), payload);
                            }

                            Logger.debug(strings[5], strings[7]);
                        } catch (Throwable e) {
                            Logger.warn(strings[5], strings[0] + e);
                            sendResultBroadcast(context, 0, JPushInterface.ErrorCode
                                    .DEFAULT_ERROR_CODE, rid);
                        }

                        return null;
                    } else {
                        Logger.errorAlways(strings[5], strings[9]);
                        sendResultBroadcast(context, 0, JPushInterface.ErrorCode
                                .ERROR_TAG_ALIAS_EMPTY, rid);
                        return null;
                    }
                } else {
                    return null;
                }
            } else {
                return null;
            }
        } else {
            return null;
        }
    }

    /**
     * Keeps the first 1000 tags that are non-empty and pass TagValidator, in the order the input
     * set yields them; null gives null, and an empty set is returned as it is rather than copied.
     */
    public static Set<String> filterValidTags(Set<String> tagList) {
        if (tagList != null) {
            if (!tagList.isEmpty()) {
                Set<String> filteredTags = new LinkedHashSet<>();

                int curCount = 0;

                for (String tag : tagList) {
                    if (TextUtils.isEmpty(tag) || !TagValidator.isValidTag(tag)) {
                        Logger.errorAlways(strings[5], strings[52] + tag);
                        continue;
                    }
                    filteredTags.add(tag);
                    ++curCount;

                    // The cap counts only accepted tags, so invalid ones skipped before it do not
                    // use up the 1000.
                    if (curCount >= 1000) {
                        Logger.warnAlways(strings[5], strings[53]);
                        break;
                    }
                }
                return filteredTags;
            }
            return tagList;
        }
        return null;
    }

    /**
     * Maps actions 1 to 6 each to its own table entry under one key; any other action gives a null
     * value for that key.
     */
    private static JSONObject buildActionJson(int action) throws JSONException {
        JSONObject json = new JSONObject();
        json.put(strings[3], "");
        json.put(strings[58], (
                action == 2 ? strings[59] :
                        action == 3 ? strings[57] :
                                action == 4 ? strings[54] :
                                        action == 5 ? strings[56] :
                                                action == 6 ? strings[55] :
                                                        action == 1 ? strings[60] : null
                )
        );

        return json;
    }

    /**
     * Unlike handleResponse, this always targets the app's own package and skips ActionController;
     * failures are only logged, so callers can use it on error paths without a nested try.
     */
    protected static void sendResultBroadcast(Context context, int what, int errorCode, long sequence) {
        try {
            Intent intent = new Intent();
            intent.addCategory(context.getPackageName());
            intent.setPackage(context.getPackageName());
            if (what != 0) {
                intent.setAction(strings[33]);
                if (what != 1) {
                    intent.putExtra(strings[31], 2);
                } else {
                    intent.putExtra(strings[31], 1);
                }
            } else {
                intent.setAction(strings[30]);
            }

            intent.putExtra(strings[29], errorCode);
            intent.putExtra(strings[28], sequence);
            context.sendBroadcast(intent);
        } catch (Throwable e) {
            Logger.warnAlways(strings[5], strings[32] + e.getMessage());
        }

    }

    /**
     * tagAliasKind is not passed on; the request is stored as type 2 with the current time and the
     * given delay.
     */
    public static void setAlias(Context context, int sequence, String alias, int tagAliasKind, int delay) {
        if (context == null) {
            throw new IllegalArgumentException(strings[20]);
        } else {
            TagAliasRequest request = new TagAliasRequest(sequence, alias, System.currentTimeMillis(),
                    2, delay);


            submitRequest(context, alias, null, request);
        }
    }

    /**
     * The request is stored as type 1; submitRequest gets the tags both inside the request and as
     * a separate argument.
     */
    public static void setTags(Context context, int sequence, Set<String> tags, int tagAliasKind, int delay) {

        if (context == null) {
            throw new IllegalArgumentException(strings[20]);
        } else {
            TagAliasRequest request = new TagAliasRequest(sequence, tags, System.currentTimeMillis(),
                    1, delay);

            submitRequest(context, null, tags, request);
        }
    }

    /**
     * Each step that fails still broadcasts an error. A bad what or action is logged and left at
     * 0, and processing continues with that value.
     */
    public static void handleBundle(Context context, Bundle bundle) {
        String alias = bundle.getString(strings[2]);
        ArrayList<String> tagsList = bundle.getStringArrayList(strings[6]);
        long sequence = bundle.getLong(strings[49], 0L);
        int what = 0;
        int action = 0;

        try {
            what = Integer.parseInt(bundle.getString(strings[39]));
        } catch (Throwable e) {
            Logger.warn(strings[5], strings[46] + e);
            sendResultBroadcast(context, 0, JPushInterface.ErrorCode
                    .DEFAULT_ERROR_CODE, sequence);
        }

        try {
            action = Integer.parseInt(bundle.getString(strings[51]));
        } catch (Throwable e) {
            Logger.warn(strings[5], strings[43] + e);
            sendResultBroadcast(context, what, JPushInterface.ErrorCode.DEFAULT_ERROR_CODE, sequence);
        }

        // The rate limit is checked before the in-progress test, so a rejected call neither uses a
        // slot nor touches ActionController.
        int check = checkRateLimit(System.currentTimeMillis());
        if (check == 0) {

            ActionController.getInstance();
            // A request for the same kind and sequence that is still in progress is answered with
            // ERROR_FREQUENT_OPERATION instead of being sent again.
            if (!ActionController.isInProgress(context, what, sequence)) {
                PushRequest request = null;
                switch (what) {
                    case 2:
                        request = buildAliasRequest(context, alias, sequence, action);
                        break;
                    case 1:
                        request = buildTagsRequest(context, tagsList, sequence, action, -1);
                        break;
                    case 0:
                        Logger.debug(strings[5], strings[44]);
                        request = buildTagAliasRequest(context, tagsList, alias, sequence);
                }

                // Only single tag or alias operations are recorded as pending, and only after a
                // request was built; the combined kind is sent without that record.
                if (request != null && (what == 2 || what == 1)) {
                    if (!ActionController.getInstance().hasCapacity(what)) {
                        Logger.warn(strings[5], (what == 2 ? strings[2] : strings[45]) +
                                strings[47]);
                        sendResultBroadcast(context, what, what == 2 ? JPushInterface
                                .ErrorCode.ERROR_BUFFER_OUT_OF_SPACE : JPushInterface.ErrorCode
                                .ERROR_BUFFER_OUT_OF_SPACE_1, sequence);
                        return;
                    }

                    // The pending entry is added before sending so a reply arriving through
                    // handleResponse can find it.
                    ActionController.getInstance().addPending(what, action, sequence, tagsList, alias);
                }

                // Reached with null when a builder rejected the input or what is unknown;
                // sendRequest then only logs.
                sendRequest(context, request);
            } else {
                sendResultBroadcast(context, what, JPushInterface.ErrorCode.ERROR_FREQUENT_OPERATION, sequence);
            }
        } else {
            if (check != 1) {
                Logger.warn(strings[5], strings[50]);
            } else {
                Logger.warn(strings[5], strings[48]);
            }

            // Code 1 means the 10-calls-in-10-seconds limit; any other non-zero code, the
            // backwards clock, gets the second error code.
            sendResultBroadcast(context, what, check != 1 ? JPushInterface.ErrorCode.ERR_TAG_ALIAS_DATA_LENGTH :
                    JPushInterface.ErrorCode.ERROR_TAG_ALIAS_LIMIT, sequence);
        }

    }

    protected static void sendRequest(Context context, PushRequest request) {
        Logger.debugAlways(strings[5], strings[34] + request);
        if (request == null) {
            Logger.warn(strings[5], strings[35]);
        } else {
            ActionHandler handler = ActionHandler.getInstance(context);
            // The request is handed to the shared ActionHandler for this context together with the
            // value 20000.
            handler.sendRequest(request, 20000);
        }
    }

    /**
     * The only entry point that takes a callback; the request is stored as type 0, the combined
     * kind.
     */
    public static void setAliasAndTags(Context context, String alias, Set<String> tags, TagAliasCallback callback,
         int tagAliasKind, int delay) {
        if (context == null) {
            throw new IllegalArgumentException(strings[20]);
        } else {
            TagAliasRequest request = new TagAliasRequest(alias, tags, callback, System.currentTimeMillis(),
                    0, delay);
            submitRequest(context, alias, tags, request);
        }
    }

    /**
     * The request is registered with RequestDispatcher under a new rid before any check, so
     * dispatchError can find it on both failure paths.
     */
    private static void submitRequest(Context context, String alias, Set<String> tags, TagAliasRequest request) {
        long rid = JCoreInterface.getNextRid();
        if (request != null) {
            RequestDispatcher.getInstance().addRequest(context, rid, request);
        }

        Logger.info(strings[5], strings[22] + rid);
        if (!ServiceInterface.isPushStopped(context)) {
            // The application context is used from here on so later work does not keep an activity
            // or service alive.
            if (!(context instanceof Application)) {
                context = context.getApplicationContext();
            }

            if (JPushConfig.isReady(context)) {
                // Only combined requests (type 0) have the dispatcher prepare itself before
                // hand-off.
                if (request.type == 0) {
                    RequestDispatcher.getInstance().prepare(context);
                }

                ServiceInterface.setAliasAndTags(context, alias, tags, rid, request);
            } else {
                RequestDispatcher.getInstance().dispatchError(context, JPushInterface.ErrorCode.DEFAULT_ERROR_CODE, rid, request);
            }
        } else {
            RequestDispatcher.getInstance().dispatchError(context, JPushInterface.ErrorCode.ERROR_SDK_NOT_READY, rid, request);
        }
    }

    /**
     * TagValidator returns 0 for a valid alias; any other value is used directly as the error code
     * broadcast for the given kind.
     */
    private static boolean checkAlias(Context context, int what, String alias, long sequence) {
        int code = TagValidator.validateAlias(alias);
        if (code == 0) {
            return true;
        } else {
            Logger.debugAlways(strings[5], strings[36] + alias + strings[37]);
            sendResultBroadcast(context, what, code, sequence);
            return false;
        }
    }

    /**
     * Same contract as checkAlias: 0 passes, anything else is broadcast as the error code and
     * gives false.
     */
    private static boolean checkTags(Context context, int what, Set<String> tags, long sequence) {
        int code = TagValidator.validateTags(tags);
        if (code == 0) {
            return true;
        } else {
            Logger.debugAlways(strings[5], strings[21]);
            sendResultBroadcast(context, what, code, sequence);
            return false;
        }
    }

    /**
     * Null gives null and an empty set gives ""; a non-empty set in which every tag is invalid
     * gives null, since nothing is ever appended.
     */
    public static String joinTags(Set<String> tags) {
        if (tags != null) {
            if (!tags.isEmpty()) {
                String tagsStr = null;

                int curCount = 0;
                for (String tag : tags) {
                    if (TextUtils.isEmpty(tag) || !TagValidator.isValidTag(tag)) {
                        Logger.errorAlways(strings[5], strings[61] + tag);
                        continue;
                    }
                    if (tagsStr != null) {
                        tagsStr += "" + tag;
                    } else {
                        tagsStr = tag;
                    }
                    ++curCount;

                    // Caps the joined result at 1000 valid tags, the same limit filterValidTags
                    // uses.
                    if (curCount >= 1000) {
                        break;
                    }
                }

                return tagsStr;
            } else {
                return "";
            }
        } else {
            return null;
        }
    }

    // Tags and alias together may take 7000 bytes, tags alone 5000 bytes
    private static boolean checkPayloadSize(Context context, String payload, long sequence, int what) {
        // A null payload, meaning no tags were given, always passes.
        if (payload != null) {
            payload = payload.replaceAll("", "");
            boolean includeAlias = what == 0;

            int payloadSize;
            if (!TextUtils.isEmpty(payload)) {
                // Size is measured in encoded bytes, not characters, so non-ASCII tags use up the
                // limit faster.
                payloadSize = payload.getBytes().length;
            } else {
                payloadSize = 0;
            }

            Logger.verbose(strings[5], strings[17] + payloadSize);


            // Example: a 6000-byte payload fails for tags alone (what 1, limit 5000) but passes in
            // the combined form (what 0, limit 7000).
            if (includeAlias ? payloadSize > 7000 : payloadSize > 5000) {
                sendResultBroadcast(context, what, JPushInterface.ErrorCode.ERROR_TAG_ALIAS_PAYLOAD_OVERLIMIT,
                        sequence);
                Logger.warnAlways(strings[5], strings[19] + (
                        what == 0 ? 7000 : 5000) +
                        strings[18]);
                return false;
            }
        }

        return true;
    }

    // Each character is XORed with a repeating five-value key; the first character is always processed
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        int index = 0;
        do {
            int key;
            switch (index % 5) {
                case 0:
                    key = 2;
                    break;
                case 1:
                    key = 23;
                    break;
                case 2:
                    key = 123;
                    break;
                case 3:
                    key = 32;
                    break;
                default:
                    key = 29;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
            index++;
        } while (index < chars.length);
        // Interning makes equal decoded entries share one String instance.
        return new String(chars).intern();
    }

    static {
        // The table is decoded once when the class loads, so every static method can index strings
        // without checking it.
        String[] encoded = {
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", ""
        };
        String[] decoded = new String[encoded.length];
        for (int i = 0; i < encoded.length; i++) {
            decoded[i] = decode(encoded[i]);
        }
        strings = decoded;

        // Created here, after the table, so the rate limiter starts empty each time the class is
        // loaded.
        recentTimes = new ConcurrentLinkedQueue<>();
    }



}
