/*
 * Accumulates size statistics over records fed one at a time through add: count, total, min and
 * max of value sizes and of key sizes, plus a fixed-size uniform random sample of value sizes.
 * Value sizes count every record, with a null value treated as zero bytes, while key statistics
 * cover only records whose key is non-null. result() can be called at any point and snapshots the
 * running totals into a Result, sorting the sample and splitting it into five near-equal groups.
 * The instance keeps mutable state between calls and has no synchronization.
 */
package com.calvilio.kafkastreamyard.api.task.service;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ThreadLocalRandom;
import java.util.random.RandomGenerator;

public final class MessageStatsCalculator {
    private static final int QUINTILE_COUNT = 5;

    private final int reservoirSize;
    private final RandomGenerator random;
    private final List<Integer> valueSizeReservoir;
    private long scannedCount;
    private long keyedRecordCount;
    private long totalValueBytes;
    private long totalKeyBytes;
    /**
     * The min and max fields stay null until the first matching record, which is how result()
     * reports "no data" instead of a misleading zero.
     */
    private Integer minValueBytes;
    private Integer maxValueBytes;
    private Integer minKeyBytes;
    private Integer maxKeyBytes;

    public MessageStatsCalculator(int reservoirSize) {
        this(reservoirSize, ThreadLocalRandom.current());
    }

    /**
     * The RandomGenerator parameter lets the reservoir choices be fixed by the caller; a
     * reservoirSize of zero or less is rejected because the sampling step divides records among
     * that many slots.
     */
    MessageStatsCalculator(int reservoirSize, RandomGenerator random) {
        if (reservoirSize <= 0) {
            throw new IllegalArgumentException("reservoirSize must be > 0");
        }
        this.reservoirSize = reservoirSize;
        this.random = random;
        this.valueSizeReservoir = new ArrayList<>(reservoirSize);
    }

    public void add(byte[] key, byte[] value) {
        // A null value still counts as a scanned record of 0 bytes, so it can pull minValueBytes
        // down to 0.
        int valueBytes = value == null ? 0 : value.length;
        scannedCount += 1L;
        totalValueBytes += valueBytes;
        minValueBytes = minValueBytes == null ? valueBytes : Math.min(minValueBytes, valueBytes);
        maxValueBytes = maxValueBytes == null ? valueBytes : Math.max(maxValueBytes, valueBytes);

        // An empty key array counts as a keyed record of 0 bytes; only a null key is left out of
        // the key statistics.
        if (key != null) {
            int keyBytes = key.length;
            keyedRecordCount += 1L;
            totalKeyBytes += keyBytes;
            minKeyBytes = minKeyBytes == null ? keyBytes : Math.min(minKeyBytes, keyBytes);
            maxKeyBytes = maxKeyBytes == null ? keyBytes : Math.max(maxKeyBytes, keyBytes);
        }

        // Fill phase: the first reservoirSize value sizes are always kept.
        if (valueSizeReservoir.size() < reservoirSize) {
            valueSizeReservoir.add(valueBytes);
            return;
        }

        // Reservoir sampling: scannedCount already includes this record, so the index is uniform
        // over [0, scannedCount) and the record replaces a slot with probability
        // reservoirSize/scannedCount; with 100 slots, the 250th record is kept with chance
        // 100/250.
        long replacementIndex = random.nextLong(scannedCount);
        if (replacementIndex < reservoirSize) {
            valueSizeReservoir.set(Math.toIntExact(replacementIndex), valueBytes);
        }
    }

    public long scannedCount() {
        return scannedCount;
    }

    public Result result() {
        // Averages are null with no data; the key average divides by keyed records only, so 10
        // scanned records with 4 keys totalling 40 bytes give 10.0.
        Double averageValueBytes = scannedCount == 0L ? null : (double) totalValueBytes / (double) scannedCount;
        Double averageKeyBytes = keyedRecordCount == 0L ? null : (double) totalKeyBytes / (double) keyedRecordCount;
        return new Result(
                scannedCount,
                keyedRecordCount,
                totalValueBytes,
                averageValueBytes,
                minValueBytes,
                maxValueBytes,
                totalKeyBytes,
                averageKeyBytes,
                minKeyBytes,
                maxKeyBytes,
                quintiles()
        );
    }

    int reservoirCount() {
        return valueSizeReservoir.size();
    }

    /**
     * Sorts a copy so the reservoir is left as is, then gives the first `remainder` groups one
     * extra sample: 12 samples give group sizes 3,3,2,2,2, smallest values first.
     */
    private List<Quintile> quintiles() {
        List<Integer> sorted = new ArrayList<>(valueSizeReservoir);
        Collections.sort(sorted);

        List<Quintile> out = new ArrayList<>(QUINTILE_COUNT);
        int baseSize = sorted.size() / QUINTILE_COUNT;
        int remainder = sorted.size() % QUINTILE_COUNT;
        int start = 0;

        for (int i = 0; i < QUINTILE_COUNT; i++) {
            int count = baseSize + (i < remainder ? 1 : 0);
            int end = start + count;
            // With fewer than five samples the trailing groups are empty, e.g. 3 samples give
            // sizes 1,1,1,0,0, and empty groups report null min, max and average.
            if (count == 0) {
                out.add(new Quintile(i + 1, label(i), 0, null, null, null));
                continue;
            }

            long total = 0L;
            for (int j = start; j < end; j++) {
                total += sorted.get(j);
            }
            out.add(new Quintile(
                    i + 1,
                    label(i),
                    count,
                    sorted.get(start),
                    sorted.get(end - 1),
                    (double) total / (double) count
            ));
            // Only non-empty groups advance start, which is where the next group begins in the
            // sorted list.
            start = end;
        }
        return List.copyOf(out);
    }

    /**
     * Indexes 0 to 4 map to the five labels; any other index also falls into "Largest".
     */
    private static String label(int zeroBasedIndex) {
        return switch (zeroBasedIndex) {
            case 0 -> "Smallest";
            case 1 -> "Small";
            case 2 -> "Mid-size";
            case 3 -> "Large";
            default -> "Largest";
        };
    }

    public record Result(
            long scannedCount,
            long keyedRecordCount,
            long totalValueBytes,
            Double averageValueBytes,
            Integer minValueBytes,
            Integer maxValueBytes,
            long totalKeyBytes,
            Double averageKeyBytes,
            Integer minKeyBytes,
            Integer maxKeyBytes,
            List<Quintile> quintiles
    ) {
    }

    public record Quintile(
            int index,
            String label,
            int sampleCount,
            Integer minBytes,
            Integer maxBytes,
            Double averageBytes
    ) {
    }
}
