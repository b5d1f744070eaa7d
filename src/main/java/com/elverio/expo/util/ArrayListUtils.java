package com.elverio.expo.util;

import java.util.ArrayList;

public class ArrayListUtils {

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
    public static <V> V getLast(ArrayList<V> source, V element, V defaultValue, boolean loop) {
        // A null or empty list yields defaultValue without searching.
        if (isEmpty(source)) return defaultValue;
        int index = -1;
        // Only the first match counts, so with duplicates the neighbour of the first occurrence is
        // returned. A null element matches a null entry.
        for (int i = 0; i < source.size(); i++) {
            V current = source.get(i);
            if (ObjectUtils.isEquals(element, current)) {
                index = i;
                break;
            }
        }
        if (index == -1) return defaultValue;
        // For [a, b, c], getLast(b) gives a, and getLast(a) gives c with loop, otherwise
        // defaultValue. With loop, a one-element list returns the element itself.
        if (index == 0) return loop ? source.get(source.size() - 1) : defaultValue;
        return source.get(index - 1);
    }

    /**
     * 获取上一个元素(元素唯一, 没有则返回null)
     *
     * @param source  源 0...n...m, 如果n相对于0和m不相邻且n唯一, 结果返回值将不具有唯一性!!!
     * @param element 给定元素
     * @param loop    首节点是否循环(开启后, 第0个元素再取前则返回第m个)
     * @return
     */
    public static <V> V getLast(ArrayList<V> source, V element, boolean loop) {
        // This form returns null when nothing precedes the element or it is absent.
        return getLast(source, element, null, loop);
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
    public static <V> V getNext(ArrayList<V> source, V element, V defaultValue, boolean loop) {
        if (isEmpty(source)) return defaultValue;
        int index = -1;
        for (int i = 0; i < source.size(); i++) {
            V current = source.get(i);
            if (ObjectUtils.isEquals(element, current)) {
                index = i;
                break;
            }
        }
        if (index == -1) return defaultValue;
        // For [a, b, c], getNext(c) gives a with loop, otherwise defaultValue.
        if (index == source.size() - 1) return loop ? source.get(0) : defaultValue;
        return source.get(index + 1);
    }

    /**
     * 获取下一个元素(元素唯一, 没有则返回null)
     *
     * @param source  源 0...n...m, 如果n相对于0和m不相邻且n唯一, 结果返回值将不具有唯一性!!!
     * @param element 给定元素
     * @param loop    尾节点是否循环(开启后, 第m个元素再取后则返回第0个)
     * @return
     */
    public static <V> V getNext(ArrayList<V> source, V element, boolean loop) {
        return getNext(source, element, null, loop);
    }

    @SuppressWarnings("unchecked")
    public static <V> boolean isEmpty(ArrayList<V> array) {
        return (array == null || array.size() == 0);
    }

}
