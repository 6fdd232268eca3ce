/*
 * Holds a WDMM reference, but onDismiss is empty, so dismissing the dialog does nothing.
 */
package com.example.ti.wdmm;

import android.content.DialogInterface;

class WDMMDismissListener implements DialogInterface.OnDismissListener
{
    final WDMM wdmm;

    WDMMDismissListener(WDMM wdmm)
    {
        super();
        this.wdmm = wdmm;
    }

    public void onDismiss(DialogInterface d)
    {

    }
}
