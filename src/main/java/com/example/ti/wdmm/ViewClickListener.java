/*
 * Hides the keyboard through WDMM.hideKeyboard whenever a view it listens to is clicked.
 */
package com.example.ti.wdmm;

import android.view.View;

class ViewClickListener implements View.OnClickListener
{
    final WDMM wdmm;

    ViewClickListener(WDMM wdmm)
    {
        this.wdmm = wdmm;
    }

    public void onClick(View v)
    {
        wdmm.hideKeyboard(v);
    }
}
