/* Stand-in for the chart library that WDMM calls under shortened names; written from its callers. */
package com.github.mikephil.charting.c;

/** The y axis a data set is drawn against. */
public enum q {
    LEFT
}
