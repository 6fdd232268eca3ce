/*
 * Fills the topCoords text view with the resourceTopCoords format and two values, e.h() and e.b(),
 * from the entry passed to a, and blanks it when the no-argument a runs.
 */
package com.example.ti.wdmm;

import android.widget.TextView;

import app.wdmm.ti.wdmm_v1.R;

class TopCoordsListener implements com.github.mikephil.charting.i.e
{
    final WDMM wdmm;

    TopCoordsListener(WDMM wdmm)
    {
        this.wdmm = wdmm;
    }

    public void a()
    {
        ((TextView)wdmm.findViewById(R.id.topCoords)).setText("");
    }

    public void a(com.github.mikephil.charting.d.j e, com.github.mikephil.charting.f.c h)
    {
        ((TextView)wdmm.findViewById(R.id.topCoords)).setText(wdmm.getString(R.string.resourceTopCoords, e.h(), e.b()));
    }
}
