/*
 * Appends to an array paired with a separately tracked element count; when the array is full it is
 * copied larger, so callers must keep the returned array.
 */
package android.support.v7.content.res;

import java.util.Arrays;

final class GrowingArrayUtils {

    static int[] append(int[] array, int currentSize, int element) {
        if (currentSize >= array.length) {
            array = Arrays.copyOf(array, growSize(currentSize));
        }
        array[currentSize] = element;
        return array;
    }

    static <T> T[] append(T[] array, int currentSize, T element) {
        if (currentSize >= array.length) {
            array = Arrays.copyOf(array, growSize(currentSize));
        }
        array[currentSize] = element;
        return array;
    }

    private static int growSize(int currentSize) {
        // Sizes up to 4 grow to 8 and larger ones double, so 3 gives 8 and 10 gives 20.
        return currentSize <= 4 ? 8 : currentSize * 2;
    }
}
