/* Stand-in for the chart library that WDMM calls under shortened names; written from its callers. */
package com.github.mikephil.charting.d;

import com.github.mikephil.charting.c.q;
import com.github.mikephil.charting.g.b.e;

import java.util.ArrayList;
import java.util.List;

/** A line data set: its entries and the colour and width its line is drawn in. */
public class m implements e {
    private final List<j> entries;
    public int color = 0xFF000000;
    public float lineWidth = 1f;

    /**
     * The label is dropped here; the library's data set keeps it and shows it in the legend.
     */
    public m(List<j> entries, String label) {
        this.entries = entries == null ? new ArrayList<j>() : entries;
    }

    public int o() {
        return entries.size();
    }

    public List<j> entries() {
        return entries;
    }

    public void c(float width) {
        lineWidth = width;
    }

    public void c(int color) {
        this.color = color;
    }

    // The other settings change nothing that this stand-in draws.
    public void b(boolean setting) {
    }

    public void a(int setting) {
    }

    public void a(q axis) {
    }

    public void a(float setting) {
    }

    public void a(boolean setting) {
    }
}
