/*
 * Holds the three text views of one scanned-device list row.
 */
package com.example.ti.wdmm;

import android.widget.TextView;

class DeviceViewHolder
{
    TextView deviceName;
    TextView deviceAddress;
    TextView devicePaired;
}
