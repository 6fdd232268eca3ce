package com.example.ti.wdmm;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

/*** FOR BLUETOOTH DEVICE SCANNING ***********************************************************/

// Each device found by the BT LE scan is handed to a runnable on the UI thread, which adds
// it to the device adapter.
class LeScanListener implements BluetoothAdapter.LeScanCallback
{
    final Scan scan;

    LeScanListener(Scan scan)
    {
        this.scan = scan;
    }

    /**
     * The device goes to the UI thread because the adapter and list view must only be changed
     * there. Only the device is passed on.
     */
    public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord)
    {
        scan.runOnUiThread(new DeviceAddTask(this, device));
    }
}
