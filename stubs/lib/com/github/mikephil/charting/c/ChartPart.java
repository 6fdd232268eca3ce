/* Stand-in for the chart library that WDMM calls under shortened names; written from its callers. */
package com.github.mikephil.charting.c;

import java.util.HashMap;
import java.util.Map;

/** The legend or an axis: it only keeps the settings it is given, and nothing draws it. */
public class ChartPart {
    /** Each setter's last value, by the setter's name and argument type. */
    public final Map<String, Object> settings = new HashMap<>();

    public void a(boolean value) {
        settings.put("a(boolean)", value);
    }

    public void b(boolean value) {
        settings.put("b(boolean)", value);
    }

    public void c(boolean value) {
        settings.put("c(boolean)", value);
    }

    public void d(boolean value) {
        settings.put("d(boolean)", value);
    }

    public void e(boolean value) {
        settings.put("e(boolean)", value);
    }

    public void a(float value) {
        settings.put("a(float)", value);
    }

    public void b(float value) {
        settings.put("b(float)", value);
    }

    public void c(float value) {
        settings.put("c(float)", value);
    }

    public void b(int value) {
        settings.put("b(int)", value);
    }

    public void a(o value) {
        settings.put("a(o)", value);
    }
}
