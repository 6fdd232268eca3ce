/* Stand-in for the chart library that WDMM calls under shortened names; written from its callers. */
package com.github.mikephil.charting.g.b;

import com.github.mikephil.charting.d.j;

import java.util.List;

/** A line data set as the chart reads it. */
public interface e {
    /** The number of entries. */
    int o();

    List<j> entries();
}
