/*
 * Fills the bottomCoords text view with the resourceBottomCoords format and two values, e.h() and
 * e.b(), taken from the entry passed to a, and blanks it when the no-argument a runs.
 */
package com.example.ti.wdmm;

import android.widget.TextView;

import app.wdmm.ti.wdmm_v1.R;

class BottomCoordsListener implements com.github.mikephil.charting.i.e
{
    final WDMM wdmm;

    BottomCoordsListener(WDMM wdmm)
    {
        this.wdmm = wdmm;
    }

    public void a()
    {
        ((TextView)wdmm.findViewById(R.id.bottomCoords)).setText("");
    }

    public void a(com.github.mikephil.charting.d.j e, com.github.mikephil.charting.f.c h)
    {
        ((TextView)wdmm.findViewById(R.id.bottomCoords)).setText(wdmm.getString(R.string.resourceBottomCoords, e.h(), e.b()));
    }
}
