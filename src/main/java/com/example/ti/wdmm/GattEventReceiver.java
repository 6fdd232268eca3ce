/*
 * Applies the broadcasts sent by BLEService to the WDMM activity. Connection changes set the
 * connected flag, rebuild the options menu and update the status text. Discovered services go to
 * setupServices, and the notifications-enabled event replaces the initializing text and progress
 * bar with the main layout. A data broadcast is matched against extra keys in a fixed order, and
 * the value under the first key found goes to the matching WDMM update method.
 */
package com.example.ti.wdmm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.Toast;

import app.wdmm.ti.wdmm_v1.R;

/*** BLUETOOTH --- RECEIVER FOR GATT EVENTS **********************************

This is the part of WDMM's BLE interface that interprets messages received from the BLEService
class.

 *****************************************************************************/

class GattEventReceiver extends BroadcastReceiver
{
    /**
     * The activity that each handled action updates.
     */
    final WDMM wdmm;

    GattEventReceiver(WDMM wdmm)
    {
        super();
        this.wdmm = wdmm;
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        // A switch on a String throws NullPointerException if the intent has no action; actions
        // not listed here are ignored.
        switch(intent.getAction())
        {
            case "com.example.ti.wdmmFuelGauge.ACTION_GATT_CONNECTED":
                // The flag is set before the menu is invalidated, so the menu rebuilt afterwards
                // reads the new value.
                wdmm.connected = true;
                wdmm.initializingText.setText(R.string.initializing);
                wdmm.invalidateOptionsMenu();
                break;
            case "com.example.ti.wdmmFuelGauge.ACTION_GATT_DISCONNECTED":
                wdmm.connected = false;
                Toast.makeText(wdmm.getApplicationContext(), "Disconnected", Toast.LENGTH_SHORT).show();
                wdmm.invalidateOptionsMenu();
                // After the toast, the activity acts as if back were pressed, so a disconnect
                // leaves this screen.
                wdmm.onBackPressed();
                break;
            case "com.example.ti.wdmmFuelGauge.ACTION_GATT_SERVICES_DISCOVERED":
                // The service list is read back from bleService; the intent carries none.
                wdmm.setupServices(wdmm.bleService.getServices());
                break;
            case "com.example.ti.wdmmFuelGauge.ACTION_NOTIFICATIONS_ENABLED":
                // With notifications on, the main layout is shown and both the initializing text
                // and the spinner are hidden.
                wdmm.initializingText.setVisibility(View.GONE);
                wdmm.findViewById(R.id.mainLayout).setVisibility(View.VISIBLE);
                wdmm.findViewById(R.id.progressBar2).setVisibility(View.GONE);
                break;
            case "com.example.ti.wdmmFuelGauge.ACTION_DATA_AVAILABLE":
                // Only the first key found in this chain is handled; a broadcast carrying both DC
                // and AC updates only the DC reading.
                if (intent.hasExtra("com.example.ti.wdmmFuelGauge.DC"))
                {
                    // hasExtra has just confirmed the key, so the 0 default is used only if the
                    // stored value is not an int.
                    int dcValue = intent.getIntExtra("com.example.ti.wdmmFuelGauge.DC", 0);
                    wdmm.updateDcReading(dcValue);
                }
                else if (intent.hasExtra("com.example.ti.wdmmFuelGauge.AC"))
                {
                    // AC is read as a long, while DC is read as an int.
                    long acValue = intent.getLongExtra("com.example.ti.wdmmFuelGauge.AC", 0);
                    wdmm.updateAcReading(acValue);
                }
                else if (intent.hasExtra("com.example.ti.wdmmFuelGauge.V_CONSTANT_1"))
                {
                    // The four V constants and the two C constants arrive as strings and fill the
                    // first to sixth calibration groups, in that order.
                    String vConstantOne = intent.getStringExtra("com.example.ti.wdmmFuelGauge.V_CONSTANT_1");
                    wdmm.fillFirstCalibrationGroup(vConstantOne);
                }
                else if (intent.hasExtra("com.example.ti.wdmmFuelGauge.V_CONSTANT_2"))
                {
                    String vConstantTwo = intent.getStringExtra("com.example.ti.wdmmFuelGauge.V_CONSTANT_2");
                    wdmm.fillSecondCalibrationGroup(vConstantTwo);
                }
                else if (intent.hasExtra("com.example.ti.wdmmFuelGauge.V_CONSTANT_3"))
                {
                    String vConstantThree = intent.getStringExtra("com.example.ti.wdmmFuelGauge.V_CONSTANT_3");
                    wdmm.fillThirdCalibrationGroup(vConstantThree);
                }
                else if (intent.hasExtra("com.example.ti.wdmmFuelGauge.V_CONSTANT_4"))
                {
                    String vConstantFour = intent.getStringExtra("com.example.ti.wdmmFuelGauge.V_CONSTANT_4");
                    wdmm.fillFourthCalibrationGroup(vConstantFour);
                }
                else if (intent.hasExtra("com.example.ti.wdmmFuelGauge.C_CONSTANT_1"))
                {
                    String cConstantOne = intent.getStringExtra("com.example.ti.wdmmFuelGauge.C_CONSTANT_1");
                    wdmm.fillFifthCalibrationGroup(cConstantOne);
                }
                else if (intent.hasExtra("com.example.ti.wdmmFuelGauge.C_CONSTANT_2"))
                {
                    String cConstantTwo = intent.getStringExtra("com.example.ti.wdmmFuelGauge.C_CONSTANT_2");
                    wdmm.fillSixthCalibrationGroup(cConstantTwo);
                }
                else if (intent.hasExtra("com.example.ti.wdmmFuelGauge.V_RANGE"))
                {
                    // The range arrives as an int code and is passed unchanged to
                    // showVoltageRange.
                    int currentVRange = intent.getIntExtra("com.example.ti.wdmmFuelGauge.V_RANGE", 0);
                    wdmm.showVoltageRange(currentVRange);
                }
                else if (intent.hasExtra("com.example.ti.wdmmFuelGauge.M_MODE"))
                {
                    int currentMMode = intent.getIntExtra("com.example.ti.wdmmFuelGauge.M_MODE", 0);
                    // The measure mode is an int code that setMeasureMode handles.
                    wdmm.setMeasureMode(currentMMode);
                }
                else if (intent.hasExtra("com.example.ti.wdmmFuelGauge.BAT_CAP"))
                {
                    int batCharge = intent.getIntExtra("com.example.ti.wdmmFuelGauge.BAT_CAP", 0);
                    wdmm.showChargeLevel(batCharge);
                }
                else if (intent.hasExtra("com.example.ti.wdmmFuelGauge.BAT_V"))
                {
                    // BAT_V is the only float extra here; a missing or non-float value gives 0.
                    float firmwareReportedBatVoltage = intent.getFloatExtra("com.example.ti.wdmmFuelGauge.BAT_V", 0);
                    wdmm.showBatteryVoltage(firmwareReportedBatVoltage);
                }
                else if (intent.hasExtra("com.example.ti.wdmmFuelGauge.CAPTIVATE"))
                {
                    int captivateReset = intent.getIntExtra("com.example.ti.wdmmFuelGauge.CAPTIVATE", 0);
                    // The CAPTIVATE int is handed to blinkLed.
                    wdmm.blinkLed(captivateReset);
                }
                else if (intent.hasExtra("com.example.ti.wdmmFuelGauge.VERSION"))
                {
                    String firmwareVersion = intent.getStringExtra("com.example.ti.wdmmFuelGauge.VERSION");
                    // The version string is written straight to the text view; this is the only
                    // data branch that sets a view itself.
                    wdmm.versionText.setText(firmwareVersion);
                }
                else if (intent.hasExtra("com.example.ti.wdmmFuelGauge.AVG_POWER"))
                {
                    int avgPower = intent.getIntExtra("com.example.ti.wdmmFuelGauge.AVG_POWER", 0);
                    // The average power arrives as an int.
                    wdmm.updateAveragePower(avgPower);
                }
                else if (intent.hasExtra("com.example.ti.wdmmFuelGauge.FG_FULL_CHARGE_CAPACITY"))
                {
                    // Each FG_ key carries an int that is passed unchanged to its own show method.
                    int fullChargeCapacity = intent.getIntExtra("com.example.ti.wdmmFuelGauge.FG_FULL_CHARGE_CAPACITY", 0);
                    wdmm.showFullChargeCapacity(fullChargeCapacity);
                }
                else if (intent.hasExtra("com.example.ti.wdmmFuelGauge.FG_STATE_HEALTH"))
                {
                    int stateOfHealth = intent.getIntExtra("com.example.ti.wdmmFuelGauge.FG_STATE_HEALTH", 0);
                    wdmm.showStateOfHealth(stateOfHealth);
                }
                else if (intent.hasExtra("com.example.ti.wdmmFuelGauge.FG_STATE_CHARGE"))
                {
                    int stateOfCharge = intent.getIntExtra("com.example.ti.wdmmFuelGauge.FG_STATE_CHARGE", 0);
                    wdmm.showStateOfCharge(stateOfCharge);
                }
                else if (intent.hasExtra("com.example.ti.wdmmFuelGauge.FG_REMAINING_CAPACITY"))
                {
                    int remainingCapacity = intent.getIntExtra("com.example.ti.wdmmFuelGauge.FG_REMAINING_CAPACITY", 0);
                    wdmm.showRemainingCapacity(remainingCapacity);
                }
                else if (intent.hasExtra("com.example.ti.wdmmFuelGauge.FG_AVG_CURRENT"))
                {
                    int averageCurrent = intent.getIntExtra("com.example.ti.wdmmFuelGauge.FG_AVG_CURRENT", 0);
                    wdmm.showAverageCurrent(averageCurrent);
                }
                else if (intent.hasExtra("com.example.ti.wdmmFuelGauge.FG_FULL_AVAILABLE_CAPACITY"))
                {
                    int fullAvailableCapacity = intent.getIntExtra("com.example.ti.wdmmFuelGauge.FG_FULL_AVAILABLE_CAPACITY", 0);
                    wdmm.showFullAvailableCapacity(fullAvailableCapacity);
                }
                else if (intent.hasExtra("com.example.ti.wdmmFuelGauge.FG_VOLTAGE"))
                {
                    int voltage = intent.getIntExtra("com.example.ti.wdmmFuelGauge.FG_VOLTAGE", 0);
                    wdmm.showVoltage(voltage);
                }
                else if (intent.hasExtra("com.example.ti.wdmmFuelGauge.FG_TEMPERATURE"))
                {
                    int temperature = intent.getIntExtra("com.example.ti.wdmmFuelGauge.FG_TEMPERATURE", 0);
                    wdmm.showTemperature(temperature);
                }
                else if (intent.hasExtra("com.example.ti.wdmmFuelGauge.FG_NOM_AVAILABLE_CAPACITY"))
                {
                    int nominalAvailableCapacity = intent.getIntExtra("com.example.ti.wdmmFuelGauge.FG_NOM_AVAILABLE_CAPACITY", 0);
                    wdmm.showNominalAvailableCapacity(nominalAvailableCapacity);
                }
                else if (intent.hasExtra("com.example.ti.wdmmFuelGauge.FG_FLAGS"))
                {
                    int statusFlags = intent.getIntExtra("com.example.ti.wdmmFuelGauge.FG_FLAGS", 0);
                    // FG_FLAGS is checked last, so any broadcast that also holds an earlier key
                    // never gets here.
                    wdmm.showStatusFlags(statusFlags);
                }
                // A data broadcast that has none of these keys changes nothing.
                break;
        }
    }
}
