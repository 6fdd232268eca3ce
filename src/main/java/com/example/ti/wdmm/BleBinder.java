package com.example.ti.wdmm;

import android.os.Binder;

/*** BLUETOOTH --- BINDER INTERFACE ******************************************

This is another class needed for the BT LE interface.

 *****************************************************************************/

public class BleBinder extends Binder
{
    final BLEService service;

    public BleBinder(BLEService service)
    {
        super();
        this.service = service;
    }

    /**
     * Clients cast the IBinder to this class and call this to reach the BLEService directly. That
     * cast works only within the same process.
     */
    BLEService getService()
    {
        return service;
    }
}
