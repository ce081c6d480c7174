package com.ixlevan.android.utils;

import java.util.ArrayList;
import java.util.List;

public class ListUtils {

    /**
     *
     * @param elements1 first list, may be null
     * @param elements2 second list, may be null
     *
     * @return {@code true} if lists have same elements, {@code false} otherwise
     */
    public static boolean haveSameElements(List<?> elements1, List<?> elements2) {
        // if one collection is null and other is not
        if ((elements1 == null && elements2 != null) || (elements1 != null && elements2 == null)) {
            return false;
        }

        // The second clause runs only when both lists are non-null, since the check above has
        // already returned otherwise.
        if ((elements1 == null && elements2 == null)
                || (elements1.isEmpty() && elements2.isEmpty())) {
            return true;
        }

        if (elements1.size() != elements2.size()) {
            return false;
        }

        // Order and duplicate counts are ignored. For example, [a, a, b] and [a, b, b] have equal
        // size, and removeAll strips every a and b, so they count as the same.
        List<?> copy = new ArrayList(elements2);
        copy.removeAll(elements1);
        return copy.isEmpty();
    }

}
