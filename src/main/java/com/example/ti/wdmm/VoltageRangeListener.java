/*
 * Sends the range picked in a spinner to the device by writing a small code to a characteristic
 * from the first WDMM characteristic list. Voltage labels write to index 9 with codes 1 to 4, from
 * 50 mV up to 50 V. Current labels write to index 12 with codes 1 and 2. Each recognised pick is
 * also stored in the static WDMM.selectedRange.
 */
package com.example.ti.wdmm;

import android.bluetooth.BluetoothGattCharacteristic;
import android.view.View;
import android.widget.AdapterView;

import java.util.ArrayList;

class VoltageRangeListener implements AdapterView.OnItemSelectedListener
{
    final WDMM wdmm;

    VoltageRangeListener(WDMM wdmm)
    {
        this.wdmm = wdmm;
    }

    public void onItemSelected(AdapterView<?> parent, View v, int pos, long id)
    {
        // A pick made while servicesDiscovered is false does nothing here.
        if(wdmm.servicesDiscovered)
        {
            BluetoothGattCharacteristic voltageRangeCharacteristic;
            String thisPick = parent.getItemAtPosition(pos).toString();

            // This is fetched for every pick, though only voltage labels use it; picking 5 V, for
            // example, writes 3 to it.
            voltageRangeCharacteristic = wdmm.characteristicLists.get(0).get(9);

            // A label not listed here leaves selectedRange unchanged and writes nothing.
            switch (thisPick)
            {
                case "50 mV":
                    WDMM.selectedRange = "50 mV";
                    wdmm.bleService.writeCharacteristic(voltageRangeCharacteristic, 1, null);
                    break;
                case "500 mV":
                    WDMM.selectedRange = "500 mV";
                    wdmm.bleService.writeCharacteristic(voltageRangeCharacteristic, 2, null);
                    break;
                case "5 V":
                    WDMM.selectedRange = "5 V";
                    wdmm.bleService.writeCharacteristic(voltageRangeCharacteristic, 3, null);
                    break;
                case "50 V":
                    WDMM.selectedRange = "50 V";
                    wdmm.bleService.writeCharacteristic(voltageRangeCharacteristic, 4, null);
                    break;
                case "500 uA":
                    // Current ranges use index 12, so picking 50 mA writes 2 to that
                    // characteristic.
                    BluetoothGattCharacteristic currentRangeCharacteristic = wdmm.characteristicLists.get(0).get(12);
                    WDMM.selectedRange = "500 uA";
                    wdmm.bleService.writeCharacteristic(currentRangeCharacteristic, 1, null);
                    break;
                case "50 mA":
                    currentRangeCharacteristic = wdmm.characteristicLists.get(0).get(12);
                    WDMM.selectedRange = "50 mA";
                    wdmm.bleService.writeCharacteristic(currentRangeCharacteristic, 2, null);
                    break;
            }
        }
    }

    public void onNothingSelected(AdapterView<?> parent)
    {

    }
}
