package com.example.ti.wdmm;

import android.bluetooth.BluetoothDevice;

class DeviceAddTask implements Runnable
{
    final LeScanListener listener;
    final BluetoothDevice device;

    DeviceAddTask(LeScanListener listener, BluetoothDevice device)
    {
        this.listener = listener;
        this.device = device;
    }

    public void run()
    {
        // Only devices named like scan.deviceFilter are listed. Because equals is called on
        // deviceFilter, a device with a null name just fails the match.
        if(listener.scan.deviceFilter.equals(device.getName()))
        {
            // addDevice skips devices already in the list.
            listener.scan.deviceAdapter.addDevice(device);
            listener.scan.deviceAdapter.notifyDataSetChanged();
        }
    }
}
