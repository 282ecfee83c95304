/*
 * Growable int list that collects values with add and returns a trimmed copy with toArray.
 */
package app.ui;

public final class IntList {
    private int[] data = new int[8];
    private int size;

    public IntList() {
    }

    public final void add(int value) {
        if (this.size >= data.length) {
            int[] temp = data;
            // Grows by half plus one, e.g. capacity 8 becomes 13, then 20.
            data = new int[temp.length + (temp.length >> 1) + 1];
            System.arraycopy(temp, 0, data, 0, temp.length);
        }
        data[this.size++] = value;
    }

    public final int[] toArray() {
        int[] arr = new int[this.size];
        System.arraycopy(data, 0, arr, 0, size);
        return arr;
    }

    public final void clear() {
        this.size = 0;
        // Clearing keeps the buffer unless it grew beyond 16 slots, in which case it drops back to
        // 8.
        if (data.length > 8 << 1) {
            data = new int[8];
        }
    }
}
