/*
 * Keeps the most recent capacity samples in a circular array, and push overwrites the oldest slot
 * once the array is full. The aggregates scan the filled slots under the same lock that push uses.
 */
package dev.norrezo;

import java.util.Arrays;

/** Fixed-capacity ring buffer of float samples with the aggregates the governor and overlay need. */
public final class Stats {
    private final float[] data;
    /**
     * head is the next slot to write, and size counts filled slots up to capacity.
     */
    private int head;
    private int size;
    private float last;

    public Stats(int capacity) {
        this.data = new float[Math.max(1, capacity)];
    }

    public synchronized void push(float v) {
        data[head] = v;
        head = (head + 1) % data.length;
        if (size < data.length) size++;
        last = v;
    }

    public synchronized float last() {
        return last;
    }

    public synchronized int size() {
        return size;
    }

    /** @return mean of samples, or 0 if empty */
    public synchronized float mean() {
        if (size == 0) return 0f;
        double s = 0;
        for (int i = 0; i < size; i++) s += data[i];
        return (float) (s / size);
    }

    /** @return maximum sample, or 0 if empty */
    public synchronized float max() {
        if (size == 0) return 0f;
        float m = data[0];
        for (int i = 1; i < size; i++) m = Math.max(m, data[i]);
        return m;
    }

    /** @return the given nearest-rank percentile (0..1), or 0 if empty */
    public synchronized float percentile(float p) {
        if (size == 0) return 0f;
        float[] copy = new float[size];
        System.arraycopy(data, 0, copy, 0, size);
        Arrays.sort(copy);
        // Nearest rank over the sorted copy: with 100 samples, p = 0.99 picks index round(98.01) =
        // 98. The clamp keeps a p outside 0..1 within the array.
        int idx = Math.min(size - 1, Math.max(0, Math.round(p * (size - 1))));
        return copy[idx];
    }

    /**
     * Only the counters are cleared. Stale values stay in the array but are never read, because
     * the aggregates only scan indexes below size.
     */
    public synchronized void reset() {
        head = 0;
        size = 0;
        last = 0f;
    }
}
