/*
 * Null-tolerant helpers for comparing objects and for converting between boxed and primitive int
 * and long arrays. ArrayUtils uses isEquals to find elements, and uses the int-to-Integer and
 * long-to-Long converters to route its primitive getLast and getNext overloads through the generic
 * versions.
 */
package com.elverio.expo.util;

public class ObjectUtils {

    /**
     * 比较(V为可比较的基本类型)
     *
     * @param object1 object1
     * @param object2 object2
     * @return <br> -1: object1 < object2
     * 1: object1 > object2
     * 0: object1 = object2
     */
    @SuppressWarnings({"unchecked"})
    public static <V> int compare(V object1, V object2) {
        int r;
        // Null sorts before any non-null value and two nulls compare equal.
        if (object1 == null) {
            r = object2 == null ? 0 : -1;
        } else {
            if (object2 == null) {
                r = 1;
            } else {
                // A non-Comparable object1 fails this cast with ClassCastException; otherwise the
                // result is whatever compareTo returns, so callers should test its sign rather
                // than expect exactly -1 or 1.
                Comparable<V> c1 = (Comparable<V>) object1;
                r = c1.compareTo(object2);
            }
        }
        return r;
    }

    /**
     * 比较对象
     *
     * @param anObject1
     * @param anObject2
     * @return 如果 object1 = object2, return true; else return false;
     */
    public static boolean isEquals(Object anObject1, Object anObject2) {
        boolean r = true;
        // The same reference, including both null, short-circuits to true; otherwise a null first
        // argument never equals a non-null second, and equals decides the rest.
        if (anObject1 != anObject2) {
            if (anObject1 == null) {
                r = (anObject2 == null);
            } else {
                r = anObject1.equals(anObject2);
            }
        }
        return r;
    }

    /**
     * Integer数组转整型数组
     *
     * @param integerArray
     * @return
     */
    public static int[] transformIntArray(Integer[] integerArray) {
        int[] array = new int[integerArray.length];
        for (int i = 0; i < integerArray.length; i++) {
            // Auto-unboxing throws NullPointerException if any entry is null.
            array[i] = integerArray[i];
        }
        return array;
    }

    /**
     * Long数组转长整型数组
     *
     * @param longArray
     * @return
     */
    public static long[] transformLongArray(Long[] longArray) {
        long[] array = new long[longArray.length];
        for (int i = 0; i < longArray.length; i++) {
            // Same unboxing as the int version: a null entry throws NullPointerException.
            array[i] = longArray[i];
        }
        return array;
    }

    /**
     * 整型数组转Integer数组
     *
     * @param intArray
     * @return
     */
    public static Integer[] transformIntArray(int[] intArray) {
        // Boxes each value in order; an empty input yields an empty array.
        Integer[] array = new Integer[intArray.length];
        for (int i = 0; i < intArray.length; i++) {
            array[i] = intArray[i];
        }
        return array;
    }

    /**
     * 长整型数组转Long数组
     *
     * @param longArray
     * @return
     */
    public static Long[] transformLongArray(long[] longArray) {
        Long[] array = new Long[longArray.length];
        for (int i = 0; i < longArray.length; i++) {
            array[i] = longArray[i];
        }
        return array;
    }

}
