/*
 * Hands out a small sequence number that keeps advancing across process restarts, storing the last
 * value in SharedPreferences. init must run first to bind the preferences. nextSequence then reads
 * the stored value, advances it with normalize and commits it back; when nothing is stored, it
 * starts from a random value. Without init, each call returns an unrelated random value and
 * nothing is saved.
 */
package cn.jiguang.storage;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Random;

public final class SessionIdGenerator {
    /**
     * Null until init; nextSequence checks it on every call.
     */
    private static SharedPreferences prefs;
    private static final String[] strings;

    static {
        String[] decoded = new String[2];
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
                            key = 45;
                            break;
                        case 1:
                            key = 61;
                            break;
                        case 2:
                            key = 38;
                            break;
                        case 3:
                            key = 55;
                            break;
                        default:
                            key = 104;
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
     * Binds only on the first call; later calls keep the first preferences, even when given a
     * different context.
     */
    public static void init(Context context) {
        if (prefs == null) {
            prefs = context.getSharedPreferences(strings[0], Context.MODE_PRIVATE);
        }
    }

    /**
     * Maps any non-negative input into 0..32766 and always steps to an odd number before the wrap.
     * For example, 10 becomes 11, 11 becomes 13, and 32765 becomes 32767 % 32767 = 0, after which
     * 0 becomes 1.
     */
    private static long normalize(long value) {
        if (value % 2 == 0) {
            return (value + 1) % 32767;
        }
        return (value + 2) % 32767;
    }

    /**
     * Synchronized on the class so two callers in this process cannot read the same stored value
     * and return the same number. -1 means nothing is stored; values this class stores are never
     * negative, so they cannot be mistaken for it.
     */
    public static synchronized long nextSequence() {
        long sequence;
        if (prefs != null) {
            sequence = prefs.getLong(strings[1], -1);
            if (sequence != -1) {
                sequence = normalize(sequence);
                prefs.edit().putLong(strings[1], sequence).commit();
            }
        } else {
            sequence = -1;
        }
        if (sequence != -1) {
            return sequence;
        }
        // nextInt(32767) draws from 0..32766. For example, a draw of 4 becomes 5, which is stored,
        // and the next call then returns 7.
        sequence = normalize(Math.abs(new Random().nextInt(32767)));
        if (prefs != null) {
            prefs.edit().putLong(strings[1], sequence).commit();
        }
        return sequence;
    }
}
