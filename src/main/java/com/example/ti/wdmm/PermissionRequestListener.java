/*
 * When the dialog it listens to is dismissed, asks for coarse location permission with request
 * code 1, but only on API level M and later.
 */
package com.example.ti.wdmm;

import android.Manifest;
import android.content.DialogInterface;
import android.os.Build;

class PermissionRequestListener implements DialogInterface.OnDismissListener
{
    final Scan scan;

    PermissionRequestListener(Scan scan)
    {
        super();
        this.scan = scan;
    }

    public void onDismiss(DialogInterface d)
    {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            scan.requestPermissions(new String[] {Manifest.permission.ACCESS_COARSE_LOCATION}, 1);
        }
    }
}
