/* Stand-in for the chart library that WDMM calls under shortened names; written from its callers. */
package com.github.mikephil.charting.i;

import com.github.mikephil.charting.d.j;
import com.github.mikephil.charting.f.c;

/** Told of a tap on a chart. */
public interface e {
    /** The tap was near no entry. */
    void a();

    /** The tap picked this entry. */
    void a(j entry, c highlight);
}
