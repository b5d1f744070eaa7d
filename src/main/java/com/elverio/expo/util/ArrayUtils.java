package com.elverio.expo.util;

/**
 * Array counterparts of the ArrayListUtils lookups, plus primitive overloads and join.
 */
public class ArrayUtils {

    public static final String DEFAULT_JOIN_SEPARATOR = ",";

    /**
     * 获取上一个元素(元素唯一, 没有则返回null)
     *
     * @param source       源 0...n...m, 如果n相对于0和m不相邻且n唯一, 结果返回值将不具有唯一性!!!
     * @param element      给定元素
     * @param defaultValue 默认返回值(当未找到给定元素或者数组长度为0时)
     * @param loop         首节点是否循环(开启后, 第0个元素再取前则返回第m个)
     * @return
     */
    @SuppressWarnings("unchecked")
    public static <V> V getLast(V[] source, V element, V defaultValue, boolean loop) {
        // A null or empty array yields defaultValue without searching.
        if (isEmpty(source)) return defaultValue;
        int index = -1;
        // Only the first match counts, and a null element matches a null entry.
        for (int i = 0; i < source.length; i++) {
            V current = source[i];
            if (ObjectUtils.isEquals(element, current)) {
                index = i;
                break;
            }
        }
        if (index == -1) return defaultValue;
        // For [1, 2, 3], getLast(2) gives 1, and getLast(1) gives 3 with loop, otherwise
        // defaultValue.
        if (index == 0) return loop ? source[source.length - 1] : defaultValue;
        return source[index - 1];
    }

    /**
     * 获取上一个元素(元素唯一, 没有则返回null)
     *
     * @param source  源 0...n...m, 如果n相对于0和m不相邻且n唯一, 结果返回值将不具有唯一性!!!
     * @param element 给定元素
     * @param loop    首节点是否循环(开启后, 第0个元素再取前则返回第m个)
     * @return
     */
    public static <V> V getLast(V[] source, V element, boolean loop) {
        return getLast(source, element, null, loop);
    }

    /**
     * 获取上一个元素(元素唯一, 没有则返回null)
     *
     * @param source       源 0...n...m, 如果n相对于0和m不相邻且n唯一, 结果返回值将不具有唯一性!!!
     * @param element      给定元素
     * @param defaultValue 默认返回值(当未找到给定元素或者数组长度为0时)
     * @param loop         首节点是否循环(开启后, 第0个元素再取前则返回第m个)
     * @return
     */
    public static int getLast(int[] source, int element, int defaultValue, boolean loop) {
        // Unlike the object form, an empty primitive array throws instead of returning
        // defaultValue. The values are boxed so the generic search applies. The result is never
        // null, because both the elements and defaultValue are boxed from primitives, so
        // intValue() is safe to call.
        if (source.length == 0) throw new IllegalArgumentException("The length of source array must be greater than 0.");
        return getLast(ObjectUtils.transformIntArray(source), element, defaultValue, loop).intValue();
    }

    /**
     * 获取上一个元素(元素唯一, 没有则返回null)
     *
     * @param source       源 0...n...m, 如果n相对于0和m不相邻且n唯一, 结果返回值将不具有唯一性!!!
     * @param element      给定元素
     * @param defaultValue 默认返回值(当未找到给定元素或者数组长度为0时)
     * @param loop         首节点是否循环(开启后, 第0个元素再取前则返回第m个)
     * @return
     */
    public static long getLast(long[] source, long element, long defaultValue, boolean loop) {
        // Same rules as the int overload: an empty array throws, and the boxed result is unboxed
        // again.
        if (source.length == 0) throw new IllegalArgumentException("The length of source array must be greater than 0.");
        return getLast(ObjectUtils.transformLongArray(source), element, defaultValue, loop).longValue();
    }

    /**
     * 获取下一个元素(元素唯一, 没有则返回null)
     *
     * @param source       源 0...n...m, 如果n相对于0和m不相邻且n唯一, 结果返回值将不具有唯一性!!!
     * @param element      给定元素
     * @param defaultValue 默认返回值(当未找到给定元素或者数组长度为0时)
     * @param loop         尾节点是否循环(开启后, 第m个元素再取后则返回第0个)
     * @return
     */
    @SuppressWarnings("unchecked")
    public static <V> V getNext(V[] source, V element, V defaultValue, boolean loop) {
        if (isEmpty(source)) return defaultValue;
        int index = -1;
        for (int i = 0; i < source.length; i++) {
            V current = source[i];
            if (ObjectUtils.isEquals(element, current)) {
                index = i;
                break;
            }
        }
        if (index == -1) return defaultValue;
        // For [1, 2, 3], getNext(3) gives 1 with loop, otherwise defaultValue.
        if (index == source.length - 1) return loop ? source[0] : defaultValue;
        return source[index + 1];
    }

    /**
     * 获取下一个元素(元素唯一, 没有则返回null)
     *
     * @param source  源 0...n...m, 如果n相对于0和m不相邻且n唯一, 结果返回值将不具有唯一性!!!
     * @param element 给定元素
     * @param loop    尾节点是否循环(开启后, 第m个元素再取后则返回第0个)
     * @return
     */
    public static <V> V getNext(V[] source, V element, boolean loop) {
        return getNext(source, element, null, loop);
    }

    /**
     * 获取下一个元素(元素唯一, 没有则返回null)
     *
     * @param source       源 0...n...m, 如果n相对于0和m不相邻且n唯一, 结果返回值将不具有唯一性!!!
     * @param element      给定元素
     * @param defaultValue 默认返回值(当未找到给定元素或者数组长度为0时)
     * @param loop         尾节点是否循环(开启后, 第m个元素再取后则返回第0个)
     * @return
     */
    public static int getNext(int[] source, int element, int defaultValue, boolean loop) {
        // An empty array throws here rather than returning defaultValue.
        if (source.length == 0) throw new IllegalArgumentException("The length of source array must be greater than 0.");
        return getNext(ObjectUtils.transformIntArray(source), element, defaultValue, loop).intValue();
    }

    /**
     * 获取下一个元素(元素唯一, 没有则返回null)
     *
     * @param source       源 0...n...m, 如果n相对于0和m不相邻且n唯一, 结果返回值将不具有唯一性!!!
     * @param element      给定元素
     * @param defaultValue 默认返回值(当未找到给定元素或者数组长度为0时)
     * @param loop         尾节点是否循环(开启后, 第m个元素再取后则返回第0个)
     * @return
     */
    public static long getNext(long[] source, long element, long defaultValue, boolean loop) {
        // Same empty-array rule as the int overload.
        if (source.length == 0) throw new IllegalArgumentException("The length of source array must be greater than 0.");
        return getNext(ObjectUtils.transformLongArray(source), element, defaultValue, loop).longValue();
    }

    @SuppressWarnings("unchecked")
    public static <V> boolean isEmpty(V[] array) {
        return (array == null || array.length == 0);
    }

    /**
     * 将字符串数组以逗号分割拼接, 生成新的字符串 <br>
     * join(new String[0]);  ==> ""             <br>
     * join(new String[]{}); ==> ""             <br>
     * join(new String[]{""}); ==> ""             <br>
     * join(new String[]{"", ""}); ==> ","            <br>
     * join(new String[]{"1"}); ==> "1"                  <br>
     * join(new String[]{"1", "2"}); ==> "1,2"           <br>
     *
     * @param source 为空时返回 ""
     * @return
     */
    public static String join(String[] source) {
        return join(source, DEFAULT_JOIN_SEPARATOR);
    }

    /**
     * 将字符数组以指定字符分割拼接, 生成新的字符串, 规则同 join(String[], String)
     *
     * @param source
     * @param separator
     * @return
     */
    public static String join(String[] source, char separator) {
        // The char is wrapped as a one-character separator string.
        return join(source, new String(new char[] {separator}));
    }

    /**
     * 将字符串数组以指定的分割符拼接, 生成新的字符串 <br>
     * join(new String[0], ","); ==> ""                    <br>
     * join(new String[]{}, ",");  ==> ""                  <br>
     * join(new String[]{""}, ","); ==> ""                 <br>
     * join(new String[]{"", ""}, ","); ==> ","            <br>
     * join(new String[]{"1", "2"}, ","); ==> "1,2"        <br>
     * join(new String[]{}, "."); ==> ""                  <br>
     * join(new String[]{"1"}, "."); ==> "1"              <br>
     * join(new String[]{"1", "2"}, "."); ==> "1.2"       <br>
     *
     * @param source    为空时返回 ""
     * @param separator if NULL, use "," for default
     * @return
     */
    public static String join(String[] source, String separator) {
        // A null or empty array gives "" even when the separator is null.
        if (isEmpty(source)) return "";
        // A null separator falls back to a comma.
        if (separator == null) separator = DEFAULT_JOIN_SEPARATOR;
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < source.length; i++) {
            // StringBuilder appends a null element as the text "null".
            sb.append(source[i]);
            // The separator goes only between elements, so {"", ""} gives ",".
            if (i != source.length - 1) sb.append(separator);
        }
        return sb.toString();
    }
}
