/* Stand-in for the chart library that WDMM calls under shortened names; written from its callers. */
package com.github.mikephil.charting.d;

import com.github.mikephil.charting.g.b.e;

import java.util.ArrayList;
import java.util.List;

/** A chart's data: its sets, and the lowest and highest y of their entries. */
public class l {
    private final List<e> sets = new ArrayList<>();
    private float yMin;
    private float yMax;
    private int textColor;

    public void b(int color) {
        textColor = color;
    }

    /** The set at that index, or null. */
    public e a(int index) {
        return index >= 0 && index < sets.size() ? sets.get(index) : null;
    }

    public void a(e set) {
        sets.add(set);
        c();
    }

    /**
     * The y bounds stay as they were until c() runs, where the library's data widens them as each
     * entry is added.
     */
    public void a(j entry, int index) {
        sets.get(index).entries().add(entry);
    }

    /** Works out the y bounds again after entries change. */
    public void c() {
        yMin = Float.MAX_VALUE;
        yMax = -Float.MAX_VALUE;
        for (e set : sets) {
            for (j entry : set.entries()) {
                yMin = Math.min(yMin, entry.b());
                yMax = Math.max(yMax, entry.b());
            }
        }
        if (l() == 0) {
            yMin = 0;
            yMax = 0;
        }
    }

    /** The number of entries in all sets. */
    public int l() {
        int count = 0;
        for (e set : sets) {
            count += set.o();
        }
        return count;
    }

    public float getYMin() {
        return yMin;
    }

    public float getYMax() {
        return yMax;
    }

    /** Drops every set. */
    public void clearSets() {
        sets.clear();
        c();
    }
}
