package com.example.ti.wdmm;

class StopScanTask implements Runnable
{
    final Scan scan;

    StopScanTask(Scan scan)
    {
        this.scan = scan;
    }

    public void run()
    {
        // Stop the LE scan and refresh the options menu.
        scan.scanning = false;
        // This must be the same callback object that started the scan, or the scan is not stopped.
        scan.bluetoothAdapter.stopLeScan(scan.leScanCallback);
        scan.invalidateOptionsMenu();
    }
}
