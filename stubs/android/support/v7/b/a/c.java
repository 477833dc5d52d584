// Stand-in for the Android Support Library's growing-array helper, under its shortened name.
package android.support.v7.b.a;

import java.util.Arrays;

final class c {
    /** Puts the element at the position, growing the array when it is full. */
    static int[] a(int[] array, int position, int element) {
        if (position >= array.length) {
            array = Arrays.copyOf(array, (position + 1) * 2);
        }
        array[position] = element;
        return array;
    }

    /** Puts the element at the position, growing the array when it is full. */
    static <T> T[] a(T[] array, int position, T element) {
        if (position >= array.length) {
            array = Arrays.copyOf(array, (position + 1) * 2);
        }
        array[position] = element;
        return array;
    }
}
