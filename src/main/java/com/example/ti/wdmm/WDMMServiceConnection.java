package com.example.ti.wdmm;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/*** BLUETOOTH --- CODE THAT LINKS BT LE COMMS WITH APP *******************************************/

// This is part of the BT LE interface that attempts to kick off the bound service.
// The initialize and connect methods being called here belong to the BLEService.
class WDMMServiceConnection implements ServiceConnection
{
    final WDMM wdmm;

    WDMMServiceConnection(WDMM wdmm)
    {
        this.wdmm = wdmm;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service)
    {
        // The cast holds only when the service hands back a BleBinder in the same process.
        wdmm.bleService = ((BleBinder)service).getService();
        // If initialize fails, the activity is asked to finish.
        if(!wdmm.bleService.initialize()) wdmm.finish();
        // Connects to the address this WDMM was started with.
        wdmm.bleService.connect(wdmm.deviceAddress);
    }

    @Override
    public void onServiceDisconnected(ComponentName name)
    {
        // Android calls this when the service is lost unexpectedly, not on unbind. After that,
        // bleService is null for any later use.
        wdmm.bleService = null;
    }
}
