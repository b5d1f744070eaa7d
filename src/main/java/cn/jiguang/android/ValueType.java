/*
 * Maps the value classes String, Integer, Boolean, Long, Float and HashSet to shared ValueType
 * constants, each carrying a small int code. fromCode turns a code back into its constant, and
 * typeOf chooses one by testing a value's runtime class in a fixed order. STRINGS, filled once by
 * decode in the static block, supplies the names toString returns and the message fromCode throws
 * for an unknown code.
 */
package cn.jiguang.android;

import java.io.Serializable;
import java.util.HashSet;

/**
 * Indicates the type of a value object.
 */
final class ValueType implements Serializable {
    private static final int T_STRING = 1;
    private static final int T_INT = 2;
    private static final int T_BOOL = 3;
    private static final int T_LONG = 4;
    private static final int T_FLOAT = 5;
    private static final int T_SET = 6;
    private static final int T_UNKNOWN = 0;
    /**
     * Eight slots: index 0 holds the message for fromCode's error, and indexes 1 to 7 hold the
     * names toString returns.
     */
    private static final String[] STRINGS = new String[8];

    static {
        STRINGS[0] = decode("");
        STRINGS[1] = decode("");
        STRINGS[2] = decode("");
        STRINGS[3] = decode("");
        STRINGS[4] = decode("");
        STRINGS[5] = decode("");
        STRINGS[6] = decode("");
        STRINGS[7] = decode("");
    }

    /**
     * The int code that fromCode and toString both switch on.
     */
    int type;
    /**
     * fromCode and typeOf hand out these shared instances instead of creating new ones.
     */
    static ValueType STRING = new ValueType(T_STRING);
    static ValueType INTEGER = new ValueType(T_INT);
    static ValueType BOOLEAN = new ValueType(T_BOOL);
    static ValueType LONG = new ValueType(T_LONG);
    static ValueType FLOAT = new ValueType(T_FLOAT);
    static ValueType SET = new ValueType(T_SET);
    static ValueType UNKNOWN = new ValueType(T_UNKNOWN);

    private ValueType(int type) {
        this.type = type;
    }


    public static ValueType fromCode(int type) {
        // Codes 0 to 6 map to constants; any other code, such as 7 or -1, throws
        // IllegalArgumentException with STRINGS[0] as its message.
        switch (type) {
            case T_STRING:
                return STRING;
            case T_INT:
                return INTEGER;
            case T_BOOL:
                return BOOLEAN;
            case T_LONG:
                return LONG;
            case T_FLOAT:
                return FLOAT;
            case T_SET:
                return SET;
            case T_UNKNOWN:
                return UNKNOWN;
            default:
                throw new IllegalArgumentException(STRINGS[0]);
        }
    }

    /**
     * Maps a value object to its type.
     */
    static ValueType typeOf(Serializable value) {
        // The tests run from String to ValueType; a HashSet subclass such as LinkedHashSet counts
        // as SET, while null, other Set types and unlisted classes such as Double give UNKNOWN. A
        // ValueType passed in is returned as itself.
        if (!(value instanceof String)) {
            if (!(value instanceof Integer)) {
                if (!(value instanceof Boolean)) {
                    if (!(value instanceof Long)) {
                        if (!(value instanceof Float)) {
                            if (!(value instanceof HashSet)) {
                                if (!(value instanceof ValueType)) {
                                    return UNKNOWN;
                                }
                                return (ValueType) value;
                            }
                            return SET;
                        }
                        return FLOAT;
                    }
                    return LONG;
                }
                return BOOLEAN;
            }
            return INTEGER;
        }
        return STRING;
    }


    @Override
    public final String toString() {
        // Slots do not follow code order: T_BOOL (3) uses STRINGS[3] but T_LONG (4) uses
        // STRINGS[1]. A code outside 0 to 6 falls back to Object's toString.
        switch (type) {
            case T_STRING:
                return STRINGS[7];
            case T_INT:
                return STRINGS[6];
            case T_BOOL:
                return STRINGS[3];
            case T_LONG:
                return STRINGS[1];
            case T_FLOAT:
                return STRINGS[2];
            case T_SET:
                return STRINGS[5];
            case T_UNKNOWN:
                return STRINGS[4];
            default:
                return super.toString();
        }
    }

    private static String decode(String s) {
        // Each character is XORed with getKey for its position; applying the same keys again
        // restores the input, and interning makes equal results share one instance.
        char[] decodedChars = s.toCharArray();
        for (int i = 0; i < decodedChars.length; i++) {
            decodedChars[i] = (char) (decodedChars[i] ^ getKey(i));
        }
        return new String(decodedChars).intern();
    }

    // XOR key for the character at position i
    private static int getKey(int i) {
        // The key repeats every five positions; for example, position 6 gives 6 % 5 = 1 and key
        // 24.
        switch (i % 5) {
            case 0:
                return 41;
            case 1:
                return 24;
            case 2:
                return 35;
            case 3:
                return 82;
            default:
                return 48;
        }
    }
}
