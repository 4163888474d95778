/*
 * Compares two arrays as multisets. Each element of a removes one equal element from a copy of b,
 * so order is ignored but duplicate counts matter, and a null array throws.
 */
package com.ixvovia.common.util;

import java.util.LinkedList;
import java.util.List;

public final class CollectionUtils {

    private CollectionUtils() {
    }

    public static <T> boolean equal(T[] a, T[] b) {
        if (a.length != b.length) {
            return false;
        } else {
            List<T> l = new LinkedList<T>();
            for (T s : b) {
                l.add(s);
            }
            for (T s : a) {
                // remove drops only one occurrence, so a=[x,x] against b=[x,y] fails on the second
                // x.
                if (!l.remove(s)) {
                    return false;
                }
            }
            return l.isEmpty();
        }
    }
}
