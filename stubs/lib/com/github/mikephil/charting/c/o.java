/* Stand-in for the chart library that WDMM calls under shortened names; written from its callers. */
package com.github.mikephil.charting.c;

/** Where the x axis is drawn. */
public enum o {
    BOTTOM
}
