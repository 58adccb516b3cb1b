/*
 * Returns the last element, or null for an empty list.
 */
package com.fenvino.utils;

import java.util.List;

public final class ListUtils {

    public static <T> T getLast(List<T> list) {
	return list.isEmpty() ? null : list.get(list.size() - 1);
    }
}
