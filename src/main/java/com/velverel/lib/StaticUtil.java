package com.velverel.lib;

public class StaticUtil {
    /**
     * The index of the first element equal to o, or -1 when there is none.
     */
    public static int indexOfObject(Object[] array, Object o) {
        for (int i = 0; i < array.length; i++) {
            // Null matches only null. Otherwise equals decides, so an equal but distinct object
            // matches.
            if (array[i] == null ? o == null : array[i].equals(o)) {
                return i;
            }
        }
        return -1;
    }
}
