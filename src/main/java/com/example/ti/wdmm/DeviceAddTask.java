package com.example.ti.wdmm;

import android.bluetooth.BluetoothDevice;

class DeviceAddTask implements Runnable
{
    final LeScanListener outer;
    final BluetoothDevice device;

    DeviceAddTask(LeScanListener outer, BluetoothDevice device)
    {
        this.outer = outer;
        this.device = device;
    }

    public void run()
    {
        // Only devices named like scan.deviceFilter are listed. Because equals is called on
        // deviceFilter, a device with a null name just fails the match.
        if(outer.scan.deviceFilter.equals(device.getName()))
        {
            // addDevice skips devices already in the list.
            outer.scan.deviceAdapter.addDevice(device);
            outer.scan.deviceAdapter.notifyDataSetChanged();
        }
    }
}
