package com.youdao.translator.camera.params;

import java.util.Set;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * Camera sizes grouped by aspect ratio, each group sorted from the smallest to the largest.
 */
public class SizeMap {
    /**
     * Keys follow AspectRatio.compareTo, so the ratios run from the narrowest to the widest.
     */
    private final TreeMap<AspectRatio, SortedSet<Size>> mRatios = new TreeMap<>();

    public void add(Size size) {
        AspectRatio ratio = AspectRatio.of(size.getWidth(), size.getHeight());
        SortedSet<Size> sizes = mRatios.get(ratio);
        // The first size of a ratio creates that ratio's set.
        if (sizes == null) {
            sizes = new TreeSet<>();
            mRatios.put(ratio, sizes);
        }
        // A size that is already present is not added again.
        sizes.add(size);
    }

    public Set<AspectRatio> ratios() {
        // This is the live key view of the map.
        return mRatios.keySet();
    }

    public SortedSet<Size> sizes(AspectRatio ratio) {
        // Null for a ratio that has no sizes. The set returned is the stored one, so changes to it
        // change the map.
        return mRatios.get(ratio);
    }

    /** Every size, whatever its ratio. */
    public SortedSet<Size> sizes() {
        // A new set on each call, sorted by area; the sets of different ratios never share a size.
        SortedSet<Size> all = new TreeSet<>();
        for (SortedSet<Size> sizes : mRatios.values()) {
            all.addAll(sizes);
        }
        return all;
    }
}
