/*
 * Keeps a Scan reference but ignores dismissal, since onDismiss has an empty body.
 */
package com.example.ti.wdmm;

import android.content.DialogInterface;

class ScanDismissListener implements DialogInterface.OnDismissListener
{
    final Scan scan;

    ScanDismissListener(Scan sc)
    {
        scan = sc;
    }

    public void onDismiss(DialogInterface d)
    {

    }
}
