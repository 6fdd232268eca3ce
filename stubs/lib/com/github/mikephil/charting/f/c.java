/* Stand-in for the chart library that WDMM calls under shortened names; written from its callers. */
package com.github.mikephil.charting.f;

/** What a tap picked: the x and y of the entry. */
public class c {
    /**
     * Only x and y here; the library's highlight also records which data set was picked.
     */
    public final float x;
    public final float y;

    public c(float x, float y) {
        this.x = x;
        this.y = y;
    }
}
