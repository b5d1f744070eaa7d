/*
 * Parses rows of a text listing into entries that hold a label, a pid, a parent pid and a package
 * name, and writes entries back out as JSON or text. buildIndexMap reads the header row once and
 * returns a column map only when the four columns are not at their default places (0, 1, 2 and
 * last). parse then takes each later row with that map, or with null to use the default places. A
 * static initializer fills a string table and two patterns before any method can run, and the
 * separator, column names, JSON keys and log texts are all read from that table. isSystemPackage
 * and matchesPackage test an entry so a caller can sort entries into groups.
 */
package cn.jiguang.apps;

import android.text.TextUtils;
import android.util.Log;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public final class AppEntry {
    /**
     * Decoded string table of 15 slots. Slot 7 is the split separator for the header and for rows.
     * Slots 5, 6, 8 and 4 name the label, pid, parent-pid and package columns. Slots 0 to 3 are
     * JSON keys, 9 to 12 are the toString pieces, and 13 and 14 are the log tag and log prefix.
     */
    private static final String[] strings;
    /**
     * Compiled from the second decoded pattern source and read only by matchesPackage.
     */
    private static final Pattern packagePattern;
    /**
     * Holds the pattern compiled from the first decoded pattern source.
     */
    private static final Pattern prefixPattern;
    private String label;
    /**
     * pid and parentPid are package-private so that AppInfoCollector can read them when it links
     * child entries to their parents.
     */
    String pid;
    String parentPid;
    public String packageName;

    // Decodes the string table and the two patterns.
    static {
        // Slots are filled in a fixed order by a small state machine. State -1 writes slot 0, and
        // each state k from 0 to 13 writes slot k+1 and moves on to k+1. After slot 14 is written,
        // the pattern sources are decoded with the same keys.
        String[] decoded = new String[15];
        int index = 0;
        String encoded = "";
        int state = -1;
        // Each pass decodes the current source string character by character, interns the result
        // and hands it to the state switch below.
        table: while (true) {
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
                        // The key depends on the position modulo 5, so the five keys repeat along
                        // the string. For example, position 7 gives 7 % 5 = 2, which selects the
                        // third key. XOR with the same key is its own inverse.
                        switch (pos % 5) {
                            case 0:
                                key = 66;
                                break;
                            case 1:
                                key = 110;
                                break;
                            case 2:
                                key = 19;
                                break;
                            case 3:
                                key = 62;
                                break;
                            default:
                                key = 75;
                                break;
                        }
                        chars[target] = (char) (c ^ key);
                        pos++;
                        // After each character, control returns to the outer loop, and that loop
                        // stops once pos reaches length.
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
                    {
                        decoded[index] = value;
                        // The table is published only after its last slot (14) is set, so no
                        // method can see a half-filled table.
                        strings = decoded;
                        String encodedPattern = "";
                        int patternState = -1;
                        Pattern firstPattern = null;
                        while (true) {
                            char[] patternChars = encodedPattern.toCharArray();
                            int patternLength = patternChars.length;
                            int patternPos = 0;
                            int patternDecoding;
                            if (patternLength > 1) {
                                patternDecoding = 0;
                            } else {
                                patternDecoding = 1;
                            }
                            nextPatternChar: while (true) {
                                if (patternDecoding != 0) {
                                    int patternTarget = patternPos;
                                    while (true) {
                                        char c = patternChars[patternTarget];
                                        int key;
                                        switch (patternPos % 5) {
                                            case 0:
                                                key = 66;
                                                break;
                                            case 1:
                                                key = 110;
                                                break;
                                            case 2:
                                                key = 19;
                                                break;
                                            case 3:
                                                key = 62;
                                                break;
                                            default:
                                                key = 75;
                                                break;
                                        }
                                        patternChars[patternTarget] = (char) (c ^ key);
                                        patternPos++;
                                        if (patternLength != 0) {
                                            patternDecoding = 0;
                                            continue nextPatternChar;
                                        }
                                        patternTarget = patternLength;
                                    }
                                }
                                if (patternLength <= patternPos) {
                                    break;
                                }
                                patternDecoding = 1;
                            }
                            String patternSource = new String(patternChars).intern();
                            // The first source is compiled into firstPattern. The second source is
                            // compiled into packagePattern, and then break table leaves the whole
                            // initializer.
                            switch (patternState) {
                                case 0:
                                    prefixPattern = firstPattern;
                                    packagePattern = Pattern.compile(patternSource);
                                    break table;
                                default:
                                    firstPattern = Pattern.compile(patternSource);
                                    encodedPattern = "";
                                    patternState = 0;
                                    continue;
                            }
                        }
                    }
                default:
                    decoded[index] = value;
                    index = 1;
                    encoded = "";
                    state = 0;
                    continue;
            }
        }
    }

    /**
     * Tries the exact column name first, then its lower-case form. The lower-case form uses
     * Locale.ENGLISH so that case mapping does not depend on the device locale. If neither is
     * found, the default index is returned. For example, with columns [x, Abc, abc], looking up
     * "Abc" gives 1, looking up "ABC" gives 2, and a missing name gives the default.
     */
    private static int indexOfOrDefault(LinkedList<String> columns, String name, int defaultIndex) {
        int found;
        if ((found = columns.indexOf(name)) == -1) {
            found = columns.indexOf(name.toLowerCase(Locale.ENGLISH));
        }

        if (found == -1) {
            found = defaultIndex;
        }

        return found;
    }

    /**
     * Returns null for an empty line or a row with fewer than three fields. With no map, the first
     * three fields and the last field are used. With a map, the mapped indexes are used. If the
     * row is shorter than the mapped index (for example, a package column at 8 but only 6 fields),
     * the resulting exception is caught and logged, and null is returned.
     */
    public static AppEntry parse(String line, Map<String, Integer> columns) {
        AppEntry entry = null;

        try {
            if (!TextUtils.isEmpty(line)) {
                String[] fields = line.split(strings[7]);
                int count = fields.length;
                if (count >= 3) {
                    entry = new AppEntry();
                    if (columns == null || columns.isEmpty()) {
                        entry.label = fields[0];
                        entry.pid = fields[1];
                        entry.parentPid = fields[2];
                        // Taking the last field keeps extra middle columns from shifting the
                        // package name. A 9-field row gives fields[8].
                        entry.packageName = fields[count - 1];
                        return entry;
                    }

                    entry.label = fields[columns.get(strings[5])];
                    entry.pid = fields[columns.get(strings[6])];
                    entry.parentPid = fields[columns.get(strings[8])];
                    entry.packageName = fields[columns.get(strings[4])];
                }
            }
        } catch (Throwable t) {
            Log.w(strings[13], strings[14] + t.getMessage());
            return null;
        }

        return entry;
    }

    /**
     * Returns null for an empty header, and also when all four columns sit at their default
     * places. parse treats null as meaning those defaults. For example, a 9-column header with the
     * columns found at 0, 1, 2 and 8 gives null. The same header with the pid column at 3 gives a
     * four-entry map.
     */
    public static Map<String, Integer> buildIndexMap(String header) {
        if (!TextUtils.isEmpty(header)) {
            LinkedList<String> columns = new LinkedList<>();
            Collections.addAll(columns, header.split(strings[7]));
            // The package column defaults to the last header column, matching the way parse reads
            // rows without a map.
            int lastIndex = columns.size() - 1;
            HashMap<String, Integer> indexes = new HashMap<>();
            int labelIndex = indexOfOrDefault(columns, strings[5], 0);
            int pidIndex = indexOfOrDefault(columns, strings[6], 1);
            int parentPidIndex = indexOfOrDefault(columns, strings[8], 2);
            int packageIndex = indexOfOrDefault(columns, strings[4], lastIndex);
            // A map is only needed when the columns are not in the default order.
            if (labelIndex != 0 || pidIndex != 1 || parentPidIndex != 2 || packageIndex != lastIndex) {
                indexes.put(strings[5], labelIndex);
                indexes.put(strings[6], pidIndex);
                indexes.put(strings[8], parentPidIndex);
                indexes.put(strings[4], packageIndex);
                return indexes;
            }
        }

        return null;
    }

    /**
     * Only the package name is cut to maxLength. The JSON keys for the parent pid and the package
     * come from slots 3 and 2, in that order. On JSONException the result is null, and
     * AppInfoCollector skips null results.
     */
    public final JSONObject toJson(int maxLength) {
        try {
            JSONObject object = new JSONObject();
            object.put(strings[0], this.label);
            object.put(strings[1], this.pid);
            object.put(strings[3], this.parentPid);
            object.put(strings[2], StringUtils2.truncate(this.packageName, maxLength));
            return object;
        } catch (JSONException e) {
            return null;
        }
    }

    public final boolean isSystemPackage() {
        // Compares parentPid with fixed values. parentPid is always set by parse from a split
        // field, so it is not null here.
        return this.parentPid.equals("") || this.parentPid.equals("") || this.parentPid.equals("");
    }

    public final boolean matchesPackage() {
        // matches() requires the whole package name to fit the pattern, not just a substring of
        // it.
        return packagePattern.matcher(this.packageName).matches();
    }

    @Override
    public final String toString() {
        // Each value is closed by a single quote, and the text ends with a closing brace after the
        // last value.
        StringBuilder builder = new StringBuilder();
        builder.append(strings[9]).append(this.label);
        builder.append('\'').append(strings[11]).append(this.pid);
        builder.append('\'').append(strings[10]).append(this.parentPid);
        builder.append('\'').append(strings[12]).append(this.packageName);
        builder.append('\'').append('}');
        return builder.toString();
    }

}
