/*
 * Drives a Bluetooth LE meter screen: it binds BLEService, queues characteristic reads once
 * setupServices gets the service list, and turns incoming values into DC, AC and combined
 * readings, battery figures and status flags. Values pass from the package-private show, update
 * and fill methods through the calibration fields, the selected range and exponential smoothing
 * into text views, and optionally into two line charts and a log buffer. Calibration constants are
 * edited in 18 fields and written back as six 12-byte groups. setupServices must run before
 * anything that uses controlService or fuelGaugeService, and the log buffer is flushed to WDMM.txt
 * on pause, on destroy or when logging is switched off.
 */
package com.example.ti.wdmm;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.res.ResourcesCompat;
import android.text.method.KeyListener;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.github.mikephil.charting.charts.LineChart;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import app.wdmm.ti.wdmm_v1.R;

public class WDMM extends Activity {

    /**
     * Last raw DC sample as stored by calculateLinear; calculateRms subtracts its square, so it is
     * 0 until the first DC reading arrives.
     */
    private float rawValue;
    /**
     * Scratch copy of the most recently parsed gain, overwritten on every linear or RMS
     * calculation and read only within those calculations.
     */
    private float gain;
    /**
     * Shared working value for both updateDcReading and updateAcReading; each overwrites it before
     * smoothing, so it holds whichever reading was handled last.
     */
    private float displayValue;
    private CheckBox loggingCheckBox;
    private CheckBox divideBy20CheckBox;
    private TextView modeText;
    private TextView rangeLabelText;
    private ProgressBar batteryProgress;
    private Drawable batteryDrawable;
    ImageView greenLed;
    private ImageView chargerIcon;
    /**
     * Static, so it is shared by every instance of this activity; setMeasureMode sets it and
     * showVoltageRange checks it to ignore a high-range report while measuring current.
     */
    private static boolean isCurrentMode;
    /**
     * Replaced rather than changed when the mode or range changes; the range spinner is pointed at
     * each new adapter.
     */
    private ArrayAdapter rangeAdapter;
    private TextView batteryPercentText;
    private TextView batteryVoltageText;
    private TextView dataValueText;
    private TextView dataValue2Text;
    private TextView acDcValueText;
    private RadioButton overTemperatureRadio;
    private RadioButton underTemperatureRadio;
    private RadioButton fullChargeRadio;
    private RadioButton openCircuitVoltageRadio;
    private RadioButton batteryDetectRadio;
    private RadioButton dischargeRadio;
    private RadioButton powerOverRadio;
    /**
     * Lines are buffered only when this and storageAvailable are both true, but flushing on pause,
     * destroy or uncheck depends on this flag alone.
     */
    private boolean loggingEnabled;
    private boolean storageAvailable;
    String deviceAddress;
    /**
     * Latest fuel-gauge values kept for the remaining-time estimate in showStateOfCharge: volts,
     * mAh and mW after the sign flip. Each is 0 until its first reading.
     */
    private float batteryVoltage;
    private float averagePower;
    private float remainingCapacity;
    /**
     * Unit suffix of the last AC or DC reading; kept as it was when selectedRange matches no case.
     */
    private String unit = "V";
    /**
     * Compared with exact labels such as "DC", "AC", "AC+DC" or "State of Charge"; the default
     * matches none, so nothing is plotted until a function is chosen.
     */
    String topGraphSelection = "(No Selection)";
    String bottomGraphSelection = "(No Selection)";
    /**
     * Toggled by the start and stop graph menu items; every add*GraphPoint call is gated on it.
     */
    private boolean graphRunning = false;
    /**
     * Set by setupServices from fixed positions in the discovered list; controlService must be set
     * before setMeasureMode or saveConstants runs, fuelGaugeService before showStateOfHealth.
     */
    private BluetoothGattService deviceInfoService, controlService, fuelGaugeService;
    TextView versionText, initializingText;
    View topGraphLayout, bottomGraphLayout;
    private TabHost tabHost;
    /**
     * Static and matched by exact text in the switches of updateDcReading, updateAcReading and
     * updateRms; a value outside the six cases skips the calibration step.
     */
    static String selectedRange = "50 mV";
    /**
     * Each setupServices call appends one snapshot of the control service's characteristics;
     * setMeasureMode always reads the first snapshot, at index 0.
     */
    ArrayList<ArrayList<BluetoothGattCharacteristic>> characteristicLists = new ArrayList<>();
    /**
     * Eighteen fields in six groups of three, one group per range: gain at base, DC offset at
     * base+1, AC offset at base+2, with bases 0, 3, 6, 9, 12 and 15.
     */
    private EditText[] calibrationFields;
    private String logContents;
    /**
     * Pending log text: appendLog adds lines and writeLogFile removes whatever it managed to
     * write.
     */
    private StringBuilder logBuilder = new StringBuilder(1000);
    private File logFile;
    /**
     * Chooses whether the Calibration tab's menu shows the enter item or the save item.
     */
    private boolean constantsEditing = false;
    private Spinner rangeSpinner, topGraphSpinner, bottomGraphSpinner;
    private TextView voltageRangeText;
    LineChart topChart, bottomChart;
    /**
     * Previous smoothed DC and AC results, seeded with 1 so the first reading is averaged against
     * 1 rather than 0; updateRms combines the two.
     */
    private float dcValue = 1;
    private float acValue = 1;
    private InputMethodManager inputMethodManager;
    /**
     * Set to true at the end of setupServices, once every read has been queued.
     */
    boolean servicesDiscovered = false;
    BLEService bleService;
    /**
     * Chooses whether the front tab's menu shows connect or disconnect.
     */
    boolean connected = false;

    /**
     * Result is gain * (raw - offset), with the gain from field gainField and the offset from field
     * offsetField. For example, gain 0.00001, offset 100 and raw 2100 give 0.02. Also stores gain
     * and rawValue in fields, and calculateRms depends on rawValue. Non-numeric field text makes
     * Float.valueOf throw NumberFormatException.
     */
    private float calculateLinear(int rawData, int gainField, int offsetField) {

        gain = Float.valueOf(calibrationFields[gainField].getText().toString());
        rawValue = rawData;
        float offset = Float.valueOf(calibrationFields[offsetField].getText().toString());
        return gain * (rawValue - offset);
    }

    /**
     * Result is gain * sqrt(|raw - rawValue² - offset²|), using the gain and AC-offset fields and
     * the rawValue left by the latest calculateLinear. For example, gain 0.001, raw 10000,
     * rawValue 60 and offset 0 give 0.001 * sqrt(6400) = 0.08. Math.abs keeps the root real when
     * the subtraction goes negative; non-numeric field text throws NumberFormatException.
     */
    private float calculateRms(Long rawData, int gainField, int offsetField) {

        gain = Float.valueOf(calibrationFields[gainField].getText().toString());
        float offset = Float.valueOf(calibrationFields[offsetField].getText().toString());
        // rawData is unboxed here, so a null Long throws NullPointerException.
        return (float) (gain * Math.sqrt(Math.abs(rawData - (rawValue * rawValue) - (offset * offset))));
    }

    /**
     * The same instance must go to bindService in onCreate and to unbindService in onDestroy.
     */
    private final ServiceConnection serviceConnection = new WDMMServiceConnection(this);

    /**
     * Must run before onCreate attaches the range listener and before setMeasureMode or
     * showVoltageRange replace the range adapter. The two graph spinners get separate adapters
     * built from the same graph_items array, and the range spinner starts with the
     * voltage_range_hi list.
     */
    private void initSpinners() {

        rangeSpinner = (Spinner) findViewById(R.id.spinner);
        topGraphSpinner = (Spinner) findViewById(R.id.graphSpinnerTop);
        bottomGraphSpinner = (Spinner) findViewById(R.id.graphSpinnerBottom);

        rangeAdapter = ArrayAdapter.createFromResource(this, R.array.voltage_range_hi, android.R.layout.simple_spinner_item);
        ArrayAdapter graphAdapter = ArrayAdapter.createFromResource(this, R.array.graph_items, android.R.layout.simple_spinner_item);
        ArrayAdapter graphAdapter2 = ArrayAdapter.createFromResource(this, R.array.graph_items, android.R.layout.simple_spinner_item);
        rangeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        graphAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        graphAdapter2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        rangeSpinner.setAdapter(rangeAdapter);
        topGraphSpinner.setAdapter(graphAdapter);
        bottomGraphSpinner.setAdapter(graphAdapter2);

        rangeSpinner.setSelection(Integer.MIN_VALUE, false);
        topGraphSpinner.setSelection(Integer.MIN_VALUE, false);
        bottomGraphSpinner.setSelection(Integer.MIN_VALUE, false);
    }


    /**
     * Appends one value to the bottom chart, creating its series through createDataSet when the
     * lookup yields null, then refreshes the Max and Min labels from the chart's Y extremes.
     * Called only while graphRunning is true, from whichever update method matches
     * bottomGraphSelection.
     */
    private void addBottomGraphPoint(float point) {

        com.github.mikephil.charting.d.l data = bottomChart.getData();
        com.github.mikephil.charting.g.b.e set = data.a(0);
        if (set == null) {

            set = createDataSet();
            data.a(set);
        }

        data.a(new com.github.mikephil.charting.d.j(set.o(), point), 0);
        data.c();

        TextView tv = (TextView) findViewById(R.id.tv_bottom_max);
        // Locale.US keeps a dot as decimal separator whatever the device locale; 3.14159 shows as
        // Max:3.14.
        String value = String.format(Locale.US, "%.2f", bottomChart.getYMax());
        tv.setText(String.format("Max:%s", value));
        tv = (TextView) findViewById(R.id.tv_bottom_min);
        value = String.format(Locale.US, "%.2f", bottomChart.getYMin());
        tv.setText(String.format("Min:%s", value));

        bottomChart.h();
        bottomChart.setVisibleXRangeMaximum(set.o());
        bottomChart.a(data.l() - 7, 50, com.github.mikephil.charting.c.q.LEFT);
    }

    void hideKeyboard(View v) {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
    }

    /**
     * Adds one line of the form dd-MM-yyyy HH:mm:ss: followed by the view's text and extra, such
     * as a DC reading followed by " DC". Callers pass the view after updating it, so the line
     * records the formatted value with its unit. Nothing reaches disk until writeLogFile runs.
     */
    private void appendLog(TextView textView, String extra) {

        DateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss", Locale.ENGLISH);
        Date date = new Date();

        logBuilder.append(dateFormat.format(date)).append(": ");
        logBuilder.append(textView.getText().toString());
        logBuilder.append(extra).append("\n");
    }

    /**
     * Gives both charts the same touch, drag, pinch-zoom and white-background setup with a black
     * "No Data" placeholder; onCreate calls it for each chart before setData.
     */
    private void configureChart(LineChart chart) {

        chart.setTouchEnabled(true);
        chart.setDragDecelerationFrictionCoef(0.9f);
        chart.setDragEnabled(true);
        chart.setScaleEnabled(true);
        chart.setDrawGridBackground(false);
        chart.setHighlightPerTapEnabled(true);
        chart.setPinchZoom(true);

        chart.setDescription("");
        chart.setNoDataText("No Data");
        chart.setNoDataTextDescription("No Data");
        chart.setNoDataTextColor(Color.BLACK);

        // Starting limit of 10 X units; each new graph point resets the visible range again.
        chart.setVisibleXRangeMaximum(10);
        chart.setBackgroundColor(Color.WHITE);

        chart.getLegend().d(false);

        chart.getAxisLeft().c(true);
        chart.getAxisLeft().a(0.001f);
        chart.getXAxis().b(Color.BLACK);
        chart.getXAxis().c(10.0f);
        chart.getXAxis().a(com.github.mikephil.charting.c.o.BOTTOM);
        chart.getXAxis().b(true);
        chart.getXAxis().a(true);
        chart.getXAxis().a(1f);
        chart.getXAxis().b(0f);
        chart.getXAxis().e(true);
        chart.getAxisLeft().b(Color.BLACK);
        chart.getAxisLeft().a(true);
        chart.getAxisRight().d(false);
    }

    /**
     * Turns a raw AC sample into a display value: picks the gain and AC-offset fields for
     * selectedRange, scales by 1000 for mV or mA and by 1000000 for uA, smooths against acValue
     * and shows the result in dataValue2Text. It then graphs, logs, and last refreshes the
     * combined line through updateRms.
     */
    void updateAcReading(Long rawData) {

        DecimalFormat df;

        switch (selectedRange) {

            case "50 mV":

                // Fields 0 and 2 are the 50 mV gain and AC offset; the result in volts is shown in
                // millivolts.
                displayValue = 1000 * calculateRms(rawData, 0, 2);
                unit = "mV";
                df = new DecimalFormat("##.###");
                break;

            case "500 mV":

                displayValue = 1000 * calculateRms(rawData, 3, 5);
                unit = "mV";
                df = new DecimalFormat("###.##");
                break;

            case "5 V":

                displayValue = calculateRms(rawData, 6, 8);
                unit = "V";
                df = new DecimalFormat("#.####");
                break;

            case "50 V":

                displayValue = calculateRms(rawData, 9, 11);
                unit = "V";
                df = new DecimalFormat("##.###");
                break;

            case "500 uA":

                // Micro-amps: a 0.00025 result becomes 250 before smoothing.
                displayValue = 1000000 * calculateRms(rawData, 12, 14);
                unit = "uA";
                df = new DecimalFormat("###.##");
                break;

            case "50 mA":

                displayValue = 1000 * calculateRms(rawData, 15, 17);
                unit = "mA";
                df = new DecimalFormat("##.###");
                break;

            // Unknown range: displayValue is not recomputed, so the previous value, possibly a DC
            // one, is smoothed again and unit keeps its last text.
            default:
                df = new DecimalFormat();
        }

        //Use EMA of 4 samples to reduce noise in reading and update textview
        displayValue = (float) (0.75 * acValue + 0.25 * displayValue);
        // Smoothing trace: with acValue 1 and a new value 5, the shown result is 0.75 * 1 + 0.25 *
        // 5 = 2.
        dataValue2Text.setText(df.format(displayValue));
        dataValue2Text.append(unit);

        // Stored after display so the next sample and updateRms both use the smoothed value.
        acValue = displayValue;

        if (graphRunning) {

            if (topGraphSelection.equals("AC")) {

                addTopGraphPoint(displayValue);
            }
            if (bottomGraphSelection.equals("AC")) {

                addBottomGraphPoint(displayValue);
            }
        }

        // Only buffers the line; writing to the file happens in writeLogFile.
        if (loggingEnabled & storageAvailable) {

            appendLog(dataValue2Text, " AC");
        }

        //Now update AC+DC result in case it depends on the AC result
        updateRms();
    }

    /**
     * Splits a comma-terminated list into consecutive calibration fields starting at index field.
     * For example, "0.0001,120,35," at field 6 sets fields 6, 7 and 8 to "0.0001", "120" and "35".
     * Text after the last comma is dropped, so a list without a trailing comma loses its last
     * value; an empty string changes nothing, and values past field 17 throw
     * ArrayIndexOutOfBoundsException.
     */
    private void fillCalibrationFields(String constants, int field) {

        String value = "";

        for (int a = 0; a < constants.length(); a++) {

            value = value + String.valueOf(constants.charAt(a));

            if (constants.charAt(a) == ',') {

                // Each character, the comma included, is added before the check, so the comma is
                // stripped here before the value is shown.
                value = value.replace(",", "");
                calibrationFields[field].setText(value);
                value = "";
                field++;
            }
        }
    }

    /**
     * Depends on the discovery order of the services: index 2 is the device-information service, 3
     * the control service, and 4 the fuel gauge. A null list leaves servicesDiscovered false.
     * A list with fewer than four entries throws before the try block is reached.
     */
    void setupServices(List<BluetoothGattService> gattServices) {

        if (gattServices != null) {

            // Queued before any control-service read, so it is the first read requested here.
            deviceInfoService = gattServices.get(2);
            BluetoothGattCharacteristic deviceInfo = deviceInfoService.getCharacteristic(UUID.fromString("00002a26-0000-1000-8000-00805f9b34fb"));
            bleService.readCharacteristicQueued(deviceInfo);

            controlService = gattServices.get(3);

            // A missing fifth service is caught here. fuelGaugeService then stays as it was,
            // null on first discovery, and its reads below are skipped.
            try {
                fuelGaugeService = gattServices.get(4);
            } catch (Exception e) {
                e.printStackTrace();
            }


            // Copied into a new list so the snapshot stored in characteristicLists keeps this
            // order; setMeasureMode picks from it by position.
            List<BluetoothGattCharacteristic> dataCharacList = controlService.getCharacteristics();
            ArrayList<BluetoothGattCharacteristic> characteristics = new ArrayList<>();

            for (int i = 0; i < dataCharacList.size(); i++) {

                characteristics.add(dataCharacList.get(i));
            }
            characteristicLists.add(characteristics);


            // Ten control-service reads are queued in this order; the last six are the
            // characteristics saveConstants writes the calibration groups to, bases 0 to 15 in the
            // same order.
            BluetoothGattCharacteristic characteristic = controlService.getCharacteristic(UUID.fromString("f000db7f-0451-4000-b000-000000000000"));
            bleService.readCharacteristicQueued(characteristic);
            characteristic = controlService.getCharacteristic(UUID.fromString("f00076ff-0451-4000-b000-000000000000"));
            bleService.readCharacteristicQueued(characteristic);
            characteristic = controlService.getCharacteristic(UUID.fromString("f000a367-0451-4000-b000-000000000000"));
            bleService.readCharacteristicQueued(characteristic);
            characteristic = controlService.getCharacteristic(UUID.fromString("f0009117-0451-4000-b000-000000000000"));
            bleService.readCharacteristicQueued(characteristic);
            characteristic = controlService.getCharacteristic(UUID.fromString("f0005d3d-0451-4000-b000-000000000000"));
            bleService.readCharacteristicQueued(characteristic);
            characteristic = controlService.getCharacteristic(UUID.fromString("f00044b6-0451-4000-b000-000000000000"));
            bleService.readCharacteristicQueued(characteristic);
            characteristic = controlService.getCharacteristic(UUID.fromString("f000db69-0451-4000-b000-000000000000"));
            bleService.readCharacteristicQueued(characteristic);
            characteristic = controlService.getCharacteristic(UUID.fromString("f0000602-0451-4000-b000-000000000000"));
            bleService.readCharacteristicQueued(characteristic);
            characteristic = controlService.getCharacteristic(UUID.fromString("f0004084-0451-4000-b000-000000000000"));
            bleService.readCharacteristicQueued(characteristic);
            characteristic = controlService.getCharacteristic(UUID.fromString("f000d358-0451-4000-b000-000000000000"));
            bleService.readCharacteristicQueued(characteristic);

            // Eleven more reads, queued only when a fifth service was found; f000f0f3 is read
            // again by showStateOfHealth.
            if (fuelGaugeService != null) {

                characteristic = fuelGaugeService.getCharacteristic(UUID.fromString("f0002cec-0451-4000-b000-000000000000"));
                bleService.readCharacteristicQueued(characteristic);
                characteristic = fuelGaugeService.getCharacteristic(UUID.fromString("f000927a-0451-4000-b000-000000000000"));
                bleService.readCharacteristicQueued(characteristic);
                characteristic = fuelGaugeService.getCharacteristic(UUID.fromString("f0000b44-0451-4000-b000-000000000000"));
                bleService.readCharacteristicQueued(characteristic);
                characteristic = fuelGaugeService.getCharacteristic(UUID.fromString("f000316d-0451-4000-b000-000000000000"));
                bleService.readCharacteristicQueued(characteristic);
                characteristic = fuelGaugeService.getCharacteristic(UUID.fromString("f000dd2a-0451-4000-b000-000000000000"));
                bleService.readCharacteristicQueued(characteristic);
                characteristic = fuelGaugeService.getCharacteristic(UUID.fromString("f000f0f3-0451-4000-b000-000000000000"));
                bleService.readCharacteristicQueued(characteristic);
                characteristic = fuelGaugeService.getCharacteristic(UUID.fromString("f000b77b-0451-4000-b000-000000000000"));
                bleService.readCharacteristicQueued(characteristic);
                characteristic = fuelGaugeService.getCharacteristic(UUID.fromString("f000f2c0-0451-4000-b000-000000000000"));
                bleService.readCharacteristicQueued(characteristic);
                characteristic = fuelGaugeService.getCharacteristic(UUID.fromString("f000ce36-0451-4000-b000-000000000000"));
                bleService.readCharacteristicQueued(characteristic);
                characteristic = fuelGaugeService.getCharacteristic(UUID.fromString("f00026a5-0451-4000-b000-000000000000"));
                bleService.readCharacteristicQueued(characteristic);
                characteristic = fuelGaugeService.getCharacteristic(UUID.fromString("f0006fed-0451-4000-b000-000000000000"));
                bleService.readCharacteristicQueued(characteristic);
            }

            // Reached only for a non-null list, after every read has been queued.
            servicesDiscovered = true;
        }
    }

    /**
     * Builds the UI and binds BLEService. DEVICE_NAME titles the action bar, and DEVICE_ADDRESS is
     * kept for the connect calls in onResume and in the connect menu item.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.main);

        final Intent intent = getIntent();
        final String deviceName = intent.getStringExtra("DEVICE_NAME");
        deviceAddress = intent.getStringExtra("DEVICE_ADDRESS");

        getActionBar().setTitle(deviceName);
        getActionBar().setDisplayHomeAsUpEnabled(true);
        getActionBar().setHomeButtonEnabled(true);

        Intent gattIntent = new Intent(this, BLEService.class);
        // BIND_AUTO_CREATE creates the service if needed; binding completes asynchronously and
        // bleService is not assigned here, so onResume checks it for null.
        bindService(gattIntent, serviceConnection, BIND_AUTO_CREATE);

        dataValueText = (TextView) findViewById(R.id.data_value);
        dataValue2Text = (TextView) findViewById(R.id.data_value2);
        acDcValueText = (TextView) findViewById(R.id.textView6);
        batteryPercentText = (TextView) findViewById(R.id.batt_percent);
        batteryVoltageText = (TextView) findViewById(R.id.batt_voltage);
        modeText = (TextView) findViewById(R.id.mode);
        voltageRangeText = (TextView) findViewById(R.id.voltage_range);
        rangeLabelText = (TextView) findViewById(R.id.textView9);
        initializingText = (TextView) findViewById(R.id.main_txv_initializing);
        greenLed = (ImageView) findViewById(R.id.greenLed);
        chargerIcon = (ImageView) findViewById(R.id.charger);
        versionText = (TextView) findViewById(R.id.versionNumber);
        loggingCheckBox = (CheckBox) findViewById(R.id.checkBox);
        divideBy20CheckBox = (CheckBox) findViewById(R.id.checkBox2);

        batteryDrawable = ResourcesCompat.getDrawable(getResources(), R.drawable.battery_charge_fill, null);
        batteryProgress = (ProgressBar) findViewById(R.id.progressBar);
        batteryProgress.setMax(100);
        batteryProgress.setProgressDrawable(batteryDrawable);

        // setupTabs assigns tabHost, which the tab listener set below and onPrepareOptionsMenu
        // both need.
        initSpinners();
        setupTabs();

        rangeSpinner.setOnItemSelectedListener(new VoltageRangeListener(this));

        // This order is the group layout that fillCalibrationFields, updateDcReading,
        // updateAcReading and buildCalibrationBytes all rely on.
        calibrationFields = new EditText[18];

        calibrationFields[0] = (EditText) findViewById(R.id.VR50G);
        calibrationFields[1] = (EditText) findViewById(R.id.VR50DC);
        calibrationFields[2] = (EditText) findViewById(R.id.VR50AC);
        calibrationFields[3] = (EditText) findViewById(R.id.VR500G);
        calibrationFields[4] = (EditText) findViewById(R.id.VR500DC);
        calibrationFields[5] = (EditText) findViewById(R.id.VR500AC);
        calibrationFields[6] = (EditText) findViewById(R.id.VR5VG);
        calibrationFields[7] = (EditText) findViewById(R.id.VR5VDC);
        calibrationFields[8] = (EditText) findViewById(R.id.VR5VAC);
        calibrationFields[9] = (EditText) findViewById(R.id.VR50VG);
        calibrationFields[10] = (EditText) findViewById(R.id.VR50VDC);
        calibrationFields[11] = (EditText) findViewById(R.id.VR50VAC);
        calibrationFields[12] = (EditText) findViewById(R.id.CR500G);
        calibrationFields[13] = (EditText) findViewById(R.id.CR500DC);
        calibrationFields[14] = (EditText) findViewById(R.id.CR500AC);
        calibrationFields[15] = (EditText) findViewById(R.id.CR50G);
        calibrationFields[16] = (EditText) findViewById(R.id.CR50DC);
        calibrationFields[17] = (EditText) findViewById(R.id.CR50AC);

        for (int i = 0; i < 18; i++) {

            // Each field's own key listener is kept in its tag and then removed, making the field
            // read-only; enableConstantEditing restores it from the tag, so the tag must not be
            // reused.
            calibrationFields[i].setTag(calibrationFields[i].getKeyListener());
            calibrationFields[i].setSelectAllOnFocus(true);
            calibrationFields[i].setKeyListener(null);
        }

        TableLayout calibrateLayout = (TableLayout) findViewById(R.id.rLayoutCalibrate);
        calibrateLayout.setOnClickListener(new ViewClickListener(this));

        topChart = (LineChart) findViewById(R.id.top_chart);
        bottomChart = (LineChart) findViewById(R.id.bottom_chart);

        // Each chart gets its own empty data object; the add*GraphPoint methods read it back with
        // getData.
        com.github.mikephil.charting.d.l topData = new com.github.mikephil.charting.d.l();
        com.github.mikephil.charting.d.l bottomData = new com.github.mikephil.charting.d.l();

        topData.b(Color.BLACK);
        bottomData.b(Color.BLACK);

        configureChart(topChart);
        configureChart(bottomChart);

        topChart.setData(topData);
        bottomChart.setData(bottomData);

        bottomChart.setOnChartValueSelectedListener(new BottomCoordsListener(this));
        topChart.setOnChartValueSelectedListener(new TopCoordsListener(this));
        topGraphSpinner.setOnItemSelectedListener(new FunctionSelectListener(this));
        bottomGraphSpinner.setOnItemSelectedListener(new SecondaryFunctionSelectListener(this));

        overTemperatureRadio = (RadioButton) findViewById(R.id.main_btn_ot);
        underTemperatureRadio = (RadioButton) findViewById(R.id.main_btn_ut);
        fullChargeRadio = (RadioButton) findViewById(R.id.main_btn_fc);
        openCircuitVoltageRadio = (RadioButton) findViewById(R.id.main_btn_ocv);
        batteryDetectRadio = (RadioButton) findViewById(R.id.main_btn_batdet);
        dischargeRadio = (RadioButton) findViewById(R.id.main_btn_dsg);
        powerOverRadio = (RadioButton) findViewById(R.id.main_btn_po);

        tabHost.setOnTabChangedListener(new TabChangedListener(this));
        topGraphLayout = findViewById(R.id.innerGraphLayout1);
        bottomGraphLayout = findViewById(R.id.innerGraphLayout2);

        // The main layout stays hidden behind a progress indicator while connecting.
        initializingText.setText(R.string.connecting);
        findViewById(R.id.mainLayout).setVisibility(View.GONE);
        findViewById(R.id.progressBar2).setVisibility(View.VISIBLE);
    }

    /**
     * Flushes any buffered log before the activity goes, then unbinds the service and drops the
     * bleService reference.
     */
    @Override
    protected void onDestroy() {

        if (loggingEnabled) {

            logContents = logBuilder.toString();
            writeLogFile(logContents);
        }

        super.onDestroy();
        unbindService(serviceConnection);
        bleService = null;
    }

    /**
     * Writes a comma-terminated list into the 50 mV group, fields 0 to 2.
     */
    void fillFirstCalibrationGroup(String constants) {

        fillCalibrationFields(constants, 0);
    }

    /**
     * Creates the red series labelled "DataSet 1"; the add*GraphPoint methods call it when their
     * chart's lookup returns null.
     */
    private com.github.mikephil.charting.d.m createDataSet() {

        com.github.mikephil.charting.d.m set = new com.github.mikephil.charting.d.m(null, "DataSet 1");
        set.c(1f);
        set.b(false);
        set.c(Color.RED);
        set.a(Color.RED);
        set.a(com.github.mikephil.charting.c.q.LEFT);
        set.a(10f);
        set.a(false);

        return set;
    }

    /**
     * Takes millivolts: 3850 shows as "3.85V " with a trailing space. showVoltage calls it with
     * the same raw value.
     */
    void showBatteryVoltage(float data) {

        batteryVoltageText.setText(String.format(Locale.US, "%.2fV ", data / 1000));
    }

    /**
     * Divided by 20 when the divide-by-20 box is checked: 2400 shows as 120.00 mAh, otherwise as
     * 2400.00 mAh.
     */
    void showFullChargeCapacity(int data) {

        float fullCharge = data;

        if (divideBy20CheckBox.isChecked()) {

            fullCharge /= 20;
        }

        TextView tv = (TextView) findViewById(R.id.full_charge_cap);
        tv.setText(String.format(Locale.US, "%.2f", fullCharge));
        tv.append(" mAh");
    }

    /**
     * Writes a comma-terminated list into the 500 mV group, fields 3 to 5.
     */
    void fillSecondCalibrationGroup(String constants) {
        fillCalibrationFields(constants, 3);
    }

    /**
     * Restores each field's key listener from the tag stored in onCreate and asks for the soft
     * keyboard on it. The input manager is kept in a field because saveConstants uses it to hide
     * the keyboard, so this method must have run first.
     */
    private void enableConstantEditing() {

        inputMethodManager = (InputMethodManager) this
                .getSystemService(Context.INPUT_METHOD_SERVICE);

        for (int a = 0; a < 18; a++) {

            calibrationFields[a].setKeyListener((KeyListener) calibrationFields[a].getTag());
            inputMethodManager.showSoftInput(calibrationFields[a], 0);
        }
    }

    /**
     * Stores the capacity, after the optional division by 20, for the remaining-time estimate in
     * showStateOfCharge, then shows and graphs it.
     */
    void showRemainingCapacity(int data) {

        remainingCapacity = data;

        if (divideBy20CheckBox.isChecked()) {

            remainingCapacity /= 20;
        }

        TextView tv = (TextView) findViewById(R.id.remain_cap);
        tv.setText(String.format(Locale.US, "%.2f", remainingCapacity));
        tv.append(" mAh");

        if (graphRunning) {

            if (topGraphSelection.equals("Remaining Capacity")) {

                addTopGraphPoint(remainingCapacity);
            }
            if (bottomGraphSelection.equals("Remaining Capacity")) {

                addBottomGraphPoint(remainingCapacity);
            }
        }
    }

    /**
     * Writes a comma-terminated list into the 5 V group, fields 6 to 8.
     */
    void fillThirdCalibrationGroup(String constants) {
        fillCalibrationFields(constants, 6);
    }

    /**
     * Hides the keyboard for all 18 fields, then writes the six calibration groups in order from
     * base 0 to base 15. Each group's characteristic and its packed bytes are added to
     * BLEService's two write queues side by side.
     */
    private void saveConstants() {

        for (int a = 0; a < 18; a++) {

            try {

                inputMethodManager.hideSoftInputFromWindow(calibrationFields[a]
                        .getWindowToken(), 0);
            } catch (NumberFormatException e) {

                Toast.makeText(this, "Incorrect Input", Toast.LENGTH_SHORT).show();
            }
        }

        try {

            // A group whose text fails to parse throws NumberFormatException into the catch below,
            // so later groups are skipped while earlier ones stay queued.
            BluetoothGattCharacteristic characteristic = controlService.getCharacteristic(UUID.fromString("f0005d3d-0451-4000-b000-000000000000"));
            bleService.writeQueue.add(characteristic);
            bleService.writeValueQueue.add(buildCalibrationBytes(0));
            // element() reads the head of each queue without removing it.
            bleService.writeCharacteristic(bleService.writeQueue.element(), 0, bleService.writeValueQueue.element());

            characteristic = controlService.getCharacteristic(UUID.fromString("f00044b6-0451-4000-b000-000000000000"));
            bleService.writeQueue.add(characteristic);
            bleService.writeValueQueue.add(buildCalibrationBytes(3));
            bleService.writeCharacteristic(bleService.writeQueue.element(), 0, bleService.writeValueQueue.element());

            characteristic = controlService.getCharacteristic(UUID.fromString("f000db69-0451-4000-b000-000000000000"));
            bleService.writeQueue.add(characteristic);
            bleService.writeValueQueue.add(buildCalibrationBytes(6));
            bleService.writeCharacteristic(bleService.writeQueue.element(), 0, bleService.writeValueQueue.element());

            characteristic = controlService.getCharacteristic(UUID.fromString("f0000602-0451-4000-b000-000000000000"));
            bleService.writeQueue.add(characteristic);
            bleService.writeValueQueue.add(buildCalibrationBytes(9));
            bleService.writeCharacteristic(bleService.writeQueue.element(), 0, bleService.writeValueQueue.element());

            characteristic = controlService.getCharacteristic(UUID.fromString("f0004084-0451-4000-b000-000000000000"));
            bleService.writeQueue.add(characteristic);
            bleService.writeValueQueue.add(buildCalibrationBytes(12));
            bleService.writeCharacteristic(bleService.writeQueue.element(), 0, bleService.writeValueQueue.element());

            characteristic = controlService.getCharacteristic(UUID.fromString("f000d358-0451-4000-b000-000000000000"));
            bleService.writeQueue.add(characteristic);
            bleService.writeValueQueue.add(buildCalibrationBytes(15));
            bleService.writeCharacteristic(bleService.writeQueue.element(), 0, bleService.writeValueQueue.element());
        } catch (NumberFormatException e) {

            Toast.makeText(this, "Invalid Input", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Expects fuelGaugeService to have been found in setupServices.
     */
    void showStateOfHealth(int data) {

        TextView tv = (TextView) findViewById(R.id.state_health);
        tv.setText(String.valueOf(data));
        tv.append(" %");
        // Each state-of-health reading also queues a read of f000f0f3, the characteristic
        // setupServices reads too.
        BluetoothGattCharacteristic temperature = fuelGaugeService.getCharacteristic(UUID.fromString("f000f0f3-0451-4000-b000-000000000000"));
        bleService.readCharacteristicQueued(temperature);
    }

    /**
     * Writes a comma-terminated list into the 50 V group, fields 9 to 11.
     */
    void fillFourthCalibrationGroup(String constants) {

        fillCalibrationFields(constants, 9);
    }

    /**
     * Same steps as addBottomGraphPoint, for the top chart and its tv_top_max and tv_top_min
     * labels.
     */
    private void addTopGraphPoint(float point) {

        com.github.mikephil.charting.d.l data = topChart.getData();
        com.github.mikephil.charting.g.b.e set = data.a(0);
        if (set == null) {

            set = createDataSet();
            data.a(set);
        }
        data.a(new com.github.mikephil.charting.d.j(set.o(), point), 0);
        data.c();

        TextView tv = (TextView) findViewById(R.id.tv_top_max);
        String value = String.format(Locale.US, "%.2f", topChart.getYMax());
        tv.setText(String.format("Max:%s", value));

        tv = (TextView) findViewById(R.id.tv_top_min);
        value = String.format(Locale.US, "%.2f", topChart.getYMin());
        tv.setText(String.format("Min:%s", value));

        topChart.h();
        topChart.setVisibleXRangeMaximum(set.o());
        topChart.a(data.l() - 7, 50, com.github.mikephil.charting.c.q.LEFT);
    }

    /**
     * Negates the raw value before the optional division by 20: -1500 becomes 1500.00 mW, or 75.00
     * with the box checked. The result stays in averagePower for showStateOfCharge.
     */
    void updateAveragePower(int data) {

        averagePower = -1 * data;

        if (divideBy20CheckBox.isChecked()) {

            averagePower /= 20;
        }

        TextView tv = (TextView) findViewById(R.id.avg_power);
        tv.setText(String.format(Locale.US, "%.2f", averagePower));
        tv.append(" mW");
    }

    /**
     * Writes a comma-terminated list into the 500 uA group, fields 12 to 14.
     */
    void fillFifthCalibrationGroup(String constants) {
        fillCalibrationFields(constants, 12);
    }

    /**
     * Same sign flip and optional division as updateAveragePower, so -300 shows as 300.00 mA;
     * graphed under "Fuel Gauge Average Current" but not stored.
     */
    void showAverageCurrent(int data) {

        float avgCurrent = data;

        avgCurrent *= -1;

        if (divideBy20CheckBox.isChecked()) {

            avgCurrent /= 20;
        }

        TextView tv = (TextView) findViewById(R.id.avg_current);
        tv.setText(String.format(Locale.US, "%.2f", avgCurrent));
        tv.append(" mA");

        if (graphRunning) {

            if (topGraphSelection.equals("Fuel Gauge Average Current")) {

                addTopGraphPoint(avgCurrent);
            }
            if (bottomGraphSelection.equals("Fuel Gauge Average Current")) {

                addBottomGraphPoint(avgCurrent);
            }
        }
    }

    /**
     * Writes a comma-terminated list into the 50 mA group, fields 15 to 17.
     */
    void fillSixthCalibrationGroup(String constants) {

        fillCalibrationFields(constants, 15);
    }

    /**
     * Checking the box turns logging on at once when the write permission is held, or requests it
     * and leaves the rest to onRequestPermissionsResult. Unchecking writes the buffer and reports
     * the outcome, but only if logging was on.
     */
    public void onCheckboxClicked(View view) {

        if (loggingCheckBox.isChecked()) {

            if (ContextCompat.checkSelfPermission(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

                ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        0);

            } else {

                storageAvailable = isStorageMounted();

                if (!storageAvailable) {

                    Toast.makeText(getApplicationContext(), "No External Storage Found", Toast.LENGTH_SHORT).show();
                }

                File externalDir = Environment.getExternalStorageDirectory();
                File targetDir = new File(externalDir.getAbsolutePath());
                logFile = new File(targetDir, "WDMM.txt");

                // Logging is enabled even when storage is not mounted; no lines are buffered then,
                // since appends also require storageAvailable.
                loggingEnabled = true;

                Toast.makeText(getApplicationContext(), "Logging Enabled", Toast.LENGTH_SHORT).show();
            }
        } else {

            logContents = logBuilder.toString();

            if (loggingEnabled) {

                Toast.makeText(getApplicationContext(), writeLogFile(logContents) ? "Saved to WDMM.txt" : "Unable to save to WDMM.txt", Toast.LENGTH_SHORT).show();
            }

            loggingEnabled = false;
        }
    }

    /**
     * True only for MEDIA_MOUNTED, so a read-only mount counts as unavailable.
     */
    private boolean isStorageMounted() {

        String mediaState = Environment.getExternalStorageState();

        return Environment.MEDIA_MOUNTED.equals(mediaState);
    }

    /**
     * gattReceiver sees only these five actions; it is registered with this filter in onResume and
     * unregistered in onPause.
     */
    private static IntentFilter buildGattIntentFilter() {

        final IntentFilter intentFilter = new IntentFilter();

        intentFilter.addAction("com.example.ti.wdmmFuelGauge.ACTION_GATT_CONNECTED");
        intentFilter.addAction("com.example.ti.wdmmFuelGauge.ACTION_GATT_DISCONNECTED");
        intentFilter.addAction("com.example.ti.wdmmFuelGauge.ACTION_GATT_SERVICES_DISCOVERED");
        intentFilter.addAction("com.example.ti.wdmmFuelGauge.ACTION_DATA_AVAILABLE");
        intentFilter.addAction("com.example.ti.wdmmFuelGauge.ACTION_NOTIFICATIONS_ENABLED");

        return intentFilter;

    }

    /**
     * Same optional division by 20 as the other capacity readings.
     */
    void showFullAvailableCapacity(int data) {

        float fullAvail = data;

        if (divideBy20CheckBox.isChecked()) {

            fullAvail /= 20;
        }

        TextView tv = (TextView) findViewById(R.id.full_avail_cap);
        tv.setText(String.format(Locale.US, "%.2f", fullAvail));
        tv.append(" mAh");
    }

    /**
     * Opens the file in append mode. What was written leaves the buffer, so it is not written
     * again. Any exception is printed, the buffer is kept and false is returned.
     */
    private boolean writeLogFile(String contents) {

        try {

            FileWriter fr = new FileWriter(logFile, true);
            BufferedWriter br = new BufferedWriter(fr);
            br.write(contents);
            br.close();
            // Deletes by length, so only the text passed in is removed; anything appended after
            // the snapshot was taken stays buffered.
            logBuilder.delete(0, contents.length());

        } catch (Exception e) {

            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Takes millivolts: 3700 shows as "3.7 V" through String.valueOf, unlike the fixed two
     * decimals of showBatteryVoltage. batteryVoltage keeps the volts for showStateOfCharge.
     */
    final void showVoltage(int data) {

        batteryVoltage = data;
        batteryVoltage /= 1000;
        TextView newText = (TextView) findViewById(R.id.voltage);
        newText.setText(String.valueOf(batteryVoltage));
        newText.append(" V");
        showBatteryVoltage(data);

        if (graphRunning) {

            if (topGraphSelection.equals("Fuel Gauge Voltage")) {
                addTopGraphPoint(batteryVoltage);
            }
            if (bottomGraphSelection.equals("Fuel Gauge Voltage")) {
                addBottomGraphPoint(batteryVoltage);
            }
        }
    }

    /**
     * Treats data as tenths of a kelvin and converts to Fahrenheit: 2982 gives 298.2, then 298.2 *
     * 1.8 - 459.67 = 77.09, shown as 77.1 F.
     */
    final void showTemperature(int data) {

        double temperature = data / 10.0F;
        temperature = temperature * 1.8 - 459.67;
        TextView newText = (TextView) findViewById(R.id.temperature);
        newText.setText(String.format(Locale.US, "%.1f", temperature));
        newText.append(" F");
    }

    /**
     * Same optional division by 20 as the other capacity readings.
     */
    final void showNominalAvailableCapacity(int data) {

        float nomAvailable = data;

        if (divideBy20CheckBox.isChecked()) {

            nomAvailable /= 20;
        }

        TextView tv = (TextView) findViewById(R.id.nom_avail_cap);
        tv.setText(String.format(Locale.US, "%.2f", nomAvailable));
        tv.append(" mAh");
    }

    /**
     * Character i of the padded string is bit 15 - i, so the checks read bits 15, 14, 9, 7, 5, 3
     * and 0. For example, 0x8001 checks the over-temperature and discharge buttons and hides the
     * charger icon. A value wider than 16 bits, or a negative int, is not cut to 16 characters, so
     * the positions then fall on higher bits.
     */
    final void showStatusFlags(int data) {

        // 16-bit flag word, most significant bit first
        String flags = String.format("%16s", Integer.toBinaryString(data)).replace(' ', '0');

        if (flags.charAt(0) == '1') {

            overTemperatureRadio.setChecked(true);

        } else {

            overTemperatureRadio.setChecked(false);
        }

        if (flags.charAt(1) == '1') {

            underTemperatureRadio.setChecked(true);

        } else {

            underTemperatureRadio.setChecked(false);
        }

        if (flags.charAt(6) == '1') {

            fullChargeRadio.setChecked(true);

        } else {

            fullChargeRadio.setChecked(false);
        }

        if (flags.charAt(8) == '1') {

            openCircuitVoltageRadio.setChecked(true);

        } else {

            openCircuitVoltageRadio.setChecked(false);
        }

        if (flags.charAt(10) == '1') {

            powerOverRadio.setChecked(true);

        } else {

            powerOverRadio.setChecked(false);
        }

        if (flags.charAt(12) == '1') {

            batteryDetectRadio.setChecked(true);

        } else {

            batteryDetectRadio.setChecked(false);
        }

        // The discharge bit also drives the charger icon, which is visible only while the bit is
        // clear.
        if (flags.charAt(15) == '1') {

            dischargeRadio.setChecked(true);
            chargerIcon.setVisibility(View.INVISIBLE);
        } else {

            dischargeRadio.setChecked(false);
            chargerIcon.setVisibility(View.VISIBLE);
        }

    }

    /**
     * 1 switches to current: writes value 1 to characteristic 9 of the first control snapshot,
     * loads the current_range list and hides the range label. 0 switches to voltage: queues a read
     * of the range characteristic and picks the high or low voltage list from the label's current
     * text. Any other value changes nothing.
     */
    final void setMeasureMode(int data) {

        if (data == 1) {

            BluetoothGattCharacteristic modeCharacteristic = characteristicLists.get(0).get(9);
            bleService.writeCharacteristic(modeCharacteristic, 1, null);
            isCurrentMode = true;
            modeText.setText(R.string.current);
            rangeLabelText.setText(R.string.current_range);
            rangeAdapter = ArrayAdapter.createFromResource(this, R.array.current_range, android.R.layout.simple_spinner_item);
            rangeSpinner.setAdapter(rangeAdapter);
            voltageRangeText.setVisibility(View.INVISIBLE);

        } else if (data == 0) {

            BluetoothGattCharacteristic range = controlService.getCharacteristic(UUID.fromString("f00076ff-0451-4000-b000-000000000000"));
            bleService.readCharacteristicQueued(range);
            isCurrentMode = false;
            modeText.setText(R.string.voltage);
            rangeLabelText.setText(R.string.voltage_range);
            voltageRangeText.setVisibility(View.VISIBLE);

            // The label still shows the last range passed to showVoltageRange, so the list chosen
            // here follows it.
            if (voltageRangeText.getText().toString().equals("HIGH")) {

                rangeAdapter = ArrayAdapter.createFromResource(this, R.array.voltage_range_hi, android.R.layout.simple_spinner_item);

            } else {

                rangeAdapter = ArrayAdapter.createFromResource(this, R.array.voltage_range_lo, android.R.layout.simple_spinner_item);
            }

            rangeSpinner.setAdapter(rangeAdapter);
        }
    }

    /**
     * Drawable levels run from 0 to 10000, so a percentage times 100 fills the icon
     * proportionally: 45 gives level 4500 and progress 45.
     */
    final void showChargeLevel(int data) {

        batteryDrawable.setLevel(data * 100);
        batteryProgress.setProgress(data);
        batteryPercentText.setText(MessageFormat.format("{0}% ", data));
    }

    /**
     * On 1, shows the LED at full opacity and posts AlphaDimTask half a second later on a Handler
     * bound to the calling thread's looper; other values do nothing.
     */
    final void blinkLed(int data) {

        if (data == 1) {

            greenLed.setAlpha(1f);
            Handler handler = new Handler();
            handler.postDelayed(new AlphaDimTask(this), 500);
        }
    }


    /**
     * 1 sets the label to low; 0 sets it to high only outside current mode, so a 0 during current
     * mode is ignored. Either way the range list is swapped only while the mode text reads
     * "Voltage"; otherwise the label is hidden.
     */
    final void showVoltageRange(int data) {

        if (data == 1) {

            voltageRangeText.setText(R.string.low);

            if (modeText.getText().toString().equals("Voltage")) {

                rangeAdapter = ArrayAdapter.createFromResource(this, R.array.voltage_range_lo, android.R.layout.simple_spinner_item);
                rangeSpinner.setAdapter(rangeAdapter);
                voltageRangeText.setVisibility(View.VISIBLE);

            } else {

                voltageRangeText.setVisibility(View.INVISIBLE);
            }

        } else if (data == 0 && isCurrentMode == false) {

            voltageRangeText.setText(R.string.high);

            if (modeText.getText().toString().equals("Voltage")) {

                rangeAdapter = ArrayAdapter.createFromResource(this, R.array.voltage_range_hi, android.R.layout.simple_spinner_item);
                rangeSpinner.setAdapter(rangeAdapter);
                voltageRangeText.setVisibility(View.VISIBLE);

            } else {

                voltageRangeText.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * DC counterpart of updateAcReading: uses the gain and DC-offset fields of selectedRange
     * through calculateLinear, scales to the shown unit, smooths against dcValue, then displays,
     * graphs and logs. It does not call updateRms, so the combined line refreshes on the next AC
     * reading.
     */
    final void updateDcReading(int rawData) {

        DecimalFormat df;

        switch (selectedRange) {

            case "50 mV":

                displayValue = 1000 * calculateLinear(rawData, 0, 1);
                unit = "mV";
                df = new DecimalFormat("##.###");
                break;


            case "500 mV":

                displayValue = 1000 * calculateLinear(rawData, 3, 4);
                unit = "mV";
                df = new DecimalFormat("###.##");
                break;

            case "5 V":

                // Example for 5 V: gain 0.0001, offset 0 and raw 25000 give 2.5; with dcValue 1
                // the shown value is 0.75 + 0.625 = 1.375, printed with up to four decimals.
                displayValue = calculateLinear(rawData, 6, 7);
                unit = "V";
                df = new DecimalFormat("#.####");
                break;

            case "50 V":

                displayValue = calculateLinear(rawData, 9, 10);
                unit = "V";
                df = new DecimalFormat("##.###");
                break;

            case "500 uA":

                displayValue = 1000000 * calculateLinear(rawData, 12, 13);
                unit = "uA";
                df = new DecimalFormat("###.##");
                break;

            case "50 mA":

                displayValue = 1000 * calculateLinear(rawData, 15, 16);
                unit = "mA";
                df = new DecimalFormat("##.###");
                break;

            // Unknown range: no recalculation, so smoothing runs on the previous displayValue and
            // the old unit is kept.
            default:
                df = new DecimalFormat();
        }

        //Use EMA of 4 samples to reduce noise in reading and update textview
        displayValue = (float) (0.75 * dcValue + 0.25 * displayValue);
        dataValueText.setText(df.format(displayValue));
        dataValueText.append(unit);

        if (graphRunning) {

            if (topGraphSelection.equals("DC")) {

                addTopGraphPoint(displayValue);
            }
            if (bottomGraphSelection.equals("DC")) {

                addBottomGraphPoint(displayValue);
            }
        }

        if (loggingEnabled & storageAvailable) {

            appendLog(dataValueText, " DC");
        }

        // Stored only after graphing and logging, which both use displayValue directly.
        dcValue = displayValue;
    }

    /**
     * Shows the percentage, updates the battery icon through showChargeLevel, and estimates
     * remaining hours from the latest batteryVoltage, remainingCapacity and averagePower.
     */
    void showStateOfCharge(int data) {

        TextView tv = (TextView) findViewById(R.id.fg_txv_chargestate);
        tv.setText(String.valueOf(data));
        tv.append(" %");
        showChargeLevel(data);
        tv = (TextView) findViewById(R.id.main_txv_fg_remain_time);

        // At 7 % or more: ((23.8 + (V + 3.6) / 2 * (soc - 7)) / soc) * capacity / power. For soc
        // 50, V 3.8, capacity 1000 and power 500 this is (23.8 + 3.7 * 43) / 50 = 3.658, times 2,
        // giving 7.32 h.
        if (data >= 7) {

            double remainingTime = ((23.8 + ((batteryVoltage + 3.6) / 2) * (data - 7)) / data) * remainingCapacity / averagePower;
            tv.setText(String.format(Locale.US, "%.2f", remainingTime));
            tv.append(" h");

        } else {

            // Below 7 %: (V + 3.2) / 2 * capacity / power, so V 3.4, capacity 1000 and power 500
            // give 6.60 h. An averagePower of 0, as before the first power reading, yields
            // Infinity or NaN in either branch.
            double remainingTime = ((batteryVoltage + 3.2) / 2) * remainingCapacity / averagePower;
            tv.setText(String.format(Locale.US, "%.2f", remainingTime));
            tv.append(" h");
        }

        if (graphRunning) {

            if (topGraphSelection.equals("State of Charge")) {
                addTopGraphPoint(data);
            }
            if (bottomGraphSelection.equals("State of Charge")) {
                addBottomGraphPoint(data);
            }
        }
    }

    /**
     * Combines the smoothed AC and DC values as sqrt(ac² + dc²), so 3 and 4 give 5, and shows the
     * result with the pattern and unit of selectedRange. It runs at the end of every AC reading.
     */
    private void updateRms() {

        double rms = Math.sqrt(acValue * acValue + dcValue * dcValue);
        DecimalFormat df;

        switch (selectedRange) {

            case "50 mV":

                df = new DecimalFormat("##.###");
                acDcValueText.setText(df.format(rms));
                acDcValueText.append(" mV");
                break;

            case "500 mV":

                df = new DecimalFormat("###.##");
                acDcValueText.setText(df.format(rms));
                acDcValueText.append(" mV");
                break;

            case "5 V":

                df = new DecimalFormat("#.####");
                acDcValueText.setText(df.format(rms));
                acDcValueText.append(" V");
                break;

            case "50 V":

                df = new DecimalFormat("##.###");
                acDcValueText.setText(df.format(rms));
                acDcValueText.append(" V");
                break;

            case "500 uA":

                df = new DecimalFormat("###.##");
                acDcValueText.setText(df.format(rms));
                acDcValueText.append(" uA");
                break;

            case "50 mA":

                df = new DecimalFormat("##.###");
                acDcValueText.setText(df.format(rms));
                acDcValueText.append(" mA");
                break;

            // Unknown range leaves the text as it was, yet the value is still graphed and a log
            // line is still added with the old text.
            default:
        }

        if (graphRunning) {

            if (topGraphSelection.equals("AC+DC")) {

                addTopGraphPoint((float) rms);
            }
            if (bottomGraphSelection.equals("AC+DC")) {

                addBottomGraphPoint((float) rms);
            }
        }

        if (loggingEnabled & storageAvailable) {

            appendLog(acDcValueText, " AC+DC");
        }
    }

    /**
     * Flushes the log buffer and unregisters gattReceiver, matching the registration done in
     * onResume.
     */
    @Override
    protected void onPause() {
        super.onPause();

        if (loggingEnabled) {

            logContents = logBuilder.toString();
            writeLogFile(logContents);

        }
        unregisterReceiver(gattReceiver);
    }

    /**
     * Handles the storage request made by onCheckboxClicked; the request code is not checked, so
     * the first grant result decides. On grant it repeats the checkbox path and also creates the
     * directory; on denial it shows a dialog whose dismissal goes to WDMMDismissListener.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

            storageAvailable = isStorageMounted();

            if (!storageAvailable) {

                Toast.makeText(getApplicationContext(), "No External Storage Found", Toast.LENGTH_SHORT).show();
            }

            File externalDir = Environment.getExternalStorageDirectory();
            File targetDir = new File(externalDir.getAbsolutePath());
            targetDir.mkdirs();
            logFile = new File(targetDir, "WDMM.txt");

            loggingEnabled = true;

            Toast.makeText(getApplicationContext(), "Logging Enabled", Toast.LENGTH_SHORT).show();

        } else {

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Functionality limited");
            builder.setMessage("Since storage access has not been granted, this app will not be able to log data");
            builder.setPositiveButton(android.R.string.ok, null);
            builder.setOnDismissListener(new WDMMDismissListener(this));
            builder.show();
        }
    }

    /**
     * Packs one range group into 12 bytes, each value little-endian: the AC offset (field base+2)
     * as int32, then the DC offset (base+1) as int32, then the gain (base) as float32. For example,
     * AC offset 5, DC offset 300 and gain 1.0 give 05 00 00 00 | 2C 01 00 00 | 00 00 80 3F. The
     * offsets are parsed as integers here, so text like "12.5" throws NumberFormatException, even
     * though calculateLinear accepts it.
     */
    private byte[] buildCalibrationBytes(int base) {

        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        byte[] offsetCal2 = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(Integer.valueOf(calibrationFields[base + 2].getText().toString())).array();
        byte[] offsetCal1 = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(Integer.valueOf(calibrationFields[base + 1].getText().toString())).array();
        byte[] gainCal = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putFloat(Float.valueOf(calibrationFields[base].getText().toString())).array();

        try {

            stream.write(offsetCal2);
            stream.write(offsetCal1);
            stream.write(gainCal);

        } catch (IOException e) {

            e.printStackTrace();
        }

        return stream.toByteArray();
    }

    /**
     * Adds four tabs in a fixed order, giving indices 0 Front Panel, 1 Fuel Gauge, 2 Calibration
     * and 3 Graph; onPrepareOptionsMenu picks menus by these indices.
     */
    private void setupTabs() {

        tabHost = (TabHost) findViewById(R.id.tabHost);
        tabHost.setup();

        TabHost.TabSpec spec = tabHost.newTabSpec("Front");
        spec.setContent(R.id.Front);
        spec.setIndicator("Front Panel");
        tabHost.addTab(spec);

        spec = tabHost.newTabSpec("Fuel Gauge");
        spec.setContent(R.id.FuelGauge);
        spec.setIndicator("Fuel Gauge");
        tabHost.addTab(spec);

        spec = tabHost.newTabSpec("Calibration");
        spec.setContent(R.id.Calibration);
        spec.setIndicator("Calibration");
        tabHost.addTab(spec);

        spec = tabHost.newTabSpec("Graph");
        spec.setContent(R.id.Graph);
        spec.setIndicator("Graph");
        tabHost.addTab(spec);
    }

    /**
     * Created once per activity; registered in onResume with buildGattIntentFilter and
     * unregistered in onPause.
     */
    private final BroadcastReceiver gattReceiver = new GattEventReceiver(this);

    /**
     * Reconnects to deviceAddress only when the service is already bound; on the first resume the
     * asynchronous binding may not have completed, so bleService can still be null.
     */
    @Override
    protected void onResume() {
        super.onResume();

        registerReceiver(gattReceiver, buildGattIntentFilter());

        if (bleService != null) {

            bleService.connect(deviceAddress);
        }
    }

    /**
     * Items that flip a flag call invalidateOptionsMenu so onPrepareOptionsMenu swaps the visible
     * item, such as start for stop. Disconnect also leaves the screen through onBackPressed, and
     * unhandled ids go to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {

            case R.id.menu_connect:

                bleService.connect(deviceAddress);
                break;

            case R.id.menu_disconnect:

                bleService.disconnect();
                onBackPressed();
                break;

            case R.id.start_graph:

                graphRunning = true;
                invalidateOptionsMenu();
                break;

            case R.id.stop_graph:

                graphRunning = false;
                invalidateOptionsMenu();
                break;

            case R.id.clear:

                bottomChart.s();
                topChart.s();
                break;

            case R.id.enter_constants:

                constantsEditing = true;
                enableConstantEditing();
                invalidateOptionsMenu();
                break;

            case R.id.save_constants:

                constantsEditing = false;
                saveConstants();
                invalidateOptionsMenu();
                break;

            case android.R.id.home:

                onBackPressed();
                break;

            default:
                return super.onOptionsItemSelected(item);
        }

        return true;
    }

    /**
     * Rebuilds the menu from scratch for the current tab: connect or disconnect by connected on
     * the front tab, enter or save by constantsEditing on the calibration tab, start or stop by
     * graphRunning on the graph tab. The Fuel Gauge tab, index 1, is left with an empty menu after
     * clear.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        int tabNumber = tabHost.getCurrentTab();
        menu.clear();

        if (tabNumber == 0) {

            getMenuInflater().inflate(R.menu.front, menu);

            if (connected) {

                menu.findItem(R.id.menu_connect).setVisible(false);
                menu.findItem(R.id.menu_disconnect).setVisible(true);

            } else {

                menu.findItem(R.id.menu_connect).setVisible(true);
                menu.findItem(R.id.menu_disconnect).setVisible(false);
            }

        } else if (tabNumber == 2) {

            getMenuInflater().inflate(R.menu.constants, menu);

            if (constantsEditing) {

                menu.findItem(R.id.enter_constants).setVisible(false);
                menu.findItem(R.id.save_constants).setVisible(true);

            } else {

                menu.findItem(R.id.enter_constants).setVisible(true);
                menu.findItem(R.id.save_constants).setVisible(false);
            }

        } else if (tabNumber == 3) {

            getMenuInflater().inflate(R.menu.graph, menu);

            if (graphRunning) {

                menu.findItem(R.id.start_graph).setVisible(false);
                menu.findItem(R.id.stop_graph).setVisible(true);

            } else {

                menu.findItem(R.id.start_graph).setVisible(true);
                menu.findItem(R.id.stop_graph).setVisible(false);
            }
        }

        return true;
    }
}
