package com.example.ti.wdmm;

import android.bluetooth.BluetoothDevice;
import android.content.Intent;

import java.util.Set;

class BondedDeviceWatcher implements Runnable
{
    final Scan scan;

    BondedDeviceWatcher(Scan scan)
    {
        this.scan = scan;
    }

    /**
     * Polls the bonded-device list once a second until wdmmBonded is set. It sleeps, so it must
     * not run on the UI thread.
     */
    public void run()
    {
        while(scan.wdmmBonded == false)
        {
            try
            {
                Thread.sleep(1000);
            }
            catch(InterruptedException e)
            {
                // An interrupt does not end the loop, and polling goes on.
                e.printStackTrace();
            }
            // Start the WDMM main activity once a bonded device named WDMM shows up.
            scan.bondedDevices = scan.bluetoothAdapter.getBondedDevices();
            for(BluetoothDevice device : scan.bondedDevices)
            {
                // Matching is by the exact name "WDMM". The matched device's name and address go
                // to WDMM as extras.
                if("WDMM".equals(device.getName()))
                {
                    scan.wdmmBonded = true;
                    Intent i = new Intent(scan.getApplicationContext(), WDMM.class);
                    // SINGLE_TOP reuses a WDMM already on top of the stack instead of stacking
                    // another.
                    i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    i.putExtra("DEVICE_NAME", device.getName());
                    i.putExtra("DEVICE_ADDRESS", device.getAddress());
                    scan.startActivity(i);
                }
            }
        }
    }
}
