/*
 * Exercises the WDMM activity against the board returned by Phone.setUp, feeding it characteristic
 * values and checking what the screen, menus, broadcasts, chart and log file then show. Tests
 * first store values with board.set and then call open(), which starts the activity as Scan does
 * and idles the main looper so the board's answers arrive. Later readings go through send, which
 * encodes a number with le, notifies it and idles again. JUnit makes a new instance for each test,
 * so each one gets its own board and values.
 */
package com.example.ti.wdmm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TextView;

import com.github.mikephil.charting.charts.LineChart;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.wdmm.ti.wdmm_v1.R;

@RunWith(RobolectricTestRunner.class)
public class WdmmTest {
    final WdmmBoard board = Phone.setUp();
    /**
     * Kept so that tests can pause and resume the same activity; open() sets it.
     */
    ActivityController<WDMM> controller;
    WDMM wdmm;

    /** Opens the screen as Scan does, and lets the board answer until set-up ends. */
    WDMM open() {
        // These are the same two extras Scan puts on its intent; connectsShowsStateAndLeaves
        // leaves out the name and still expects connecting to begin.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WDMM.class);
        intent.putExtra("DEVICE_NAME", "WDMM");
        intent.putExtra("DEVICE_ADDRESS", WdmmBoard.ADDRESS);
        controller = Robolectric.buildActivity(WDMM.class, intent).setup();
        wdmm = controller.get();
        idle();
        return wdmm;
    }

    static void idle() {
        // Advances the main looper clock by 50 ms and runs whatever falls due by then; the LED
        // test needs a separate 500 ms step.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    /** A value as the board sends it: little-endian, in that many bytes. */
    static byte[] le(int bytes, long value) {
        // Writes the value into 8 little-endian bytes and keeps the first n, which are its
        // low-order bytes: le(2, -850) gives 0xAE, 0xFC, the low 16 bits of its two's complement,
        // and any higher bits are dropped without error.
        return Arrays.copyOf(ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putLong(value).array(), bytes);
    }

    void send(String id, int bytes, long value) {
        // A false result from board.notify fails the test at once, rather than letting a later
        // text check fail with no clear cause.
        assertTrue(board.notify(id, le(bytes, value)));
        idle();
    }

    String text(int id) {
        return ((TextView) wdmm.findViewById(id)).getText().toString();
    }

    List<String> items(int spinner) {
        // Lists what the spinner's adapter offers, in order, so whole range lists can be compared.
        Spinner s = wdmm.findViewById(spinner);
        List<String> items = new ArrayList<>();
        for (int i = 0; i < s.getAdapter().getCount(); i++) {
            items.add(s.getAdapter().getItem(i).toString());
        }
        return items;
    }

    void pick(int spinner, int position) {
        ((Spinner) wdmm.findViewById(spinner)).setSelection(position);
        // The idle lets the effects of the selection, such as a write to the board, finish before
        // the caller checks them.
        idle();
    }

    /**
     * Tabs are addressed by index: the tests expect no menu items on 1, the calibration constants
     * on 2 and the graphs on 3.
     */
    void tab(int index) {
        ((TabHost) wdmm.findViewById(R.id.tabHost)).setCurrentTab(index);
        idle();
    }

    @Test
    public void connectsShowsStateAndLeaves() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WDMM.class).putExtra("DEVICE_ADDRESS", WdmmBoard.ADDRESS);
        // Only create() runs, so the screen is caught still showing Connecting… with the progress
        // bar visible, before the link is up.
        WDMM connecting = Robolectric.buildActivity(WDMM.class, intent).create().get();
        assertEquals("Connecting…", ((TextView) connecting.findViewById(R.id.main_txv_initializing)).getText().toString());
        assertEquals(View.VISIBLE, connecting.findViewById(R.id.progressBar2).getVisibility());
        open();
        assertEquals("Initializing…", text(R.id.main_txv_initializing));
        assertEquals(List.of("Disconnect"), ScanTest.shown(wdmm));
        shadowOf(wdmm).clickMenuItem(R.id.menu_disconnect);
        idle();
        assertTrue(wdmm.isFinishing());
        // The first GATT the activity opened must be disconnected, not just left behind when the
        // activity finishes.
        assertFalse(shadowOf(shadowOf(board.device).getBluetoothGatts().get(0)).isConnected());
    }

    @Test
    public void aLostLinkShowsDisconnectedAndLeaves() {
        open();
        // Status 0 with STATE_DISCONNECTED imitates the board dropping the link without the user
        // asking.
        shadowOf(board.device).simulateGattConnectionChange(0, BluetoothProfile.STATE_DISCONNECTED);
        idle();
        assertEquals("Disconnected", ShadowToast.getTextOfLatestToast());
        assertTrue(wdmm.isFinishing());
    }

    @Test
    public void resumeReconnectsAndReadsTheBoardAgain() {
        open();
        controller.pause();
        // The value changes while the activity is paused, so seeing Current after resume shows
        // that the board is read again.
        board.set("db7f", new byte[] {1});
        controller.resume();
        idle();
        assertEquals("Current", text(R.id.mode));
        // The home button must also finish the activity.
        shadowOf(wdmm).clickMenuItem(android.R.id.home);
        assertTrue(wdmm.isFinishing());
    }

    @Test
    public void setUpReadsTheBoardEnablesNotificationsAndShowsTheMainLayout() {
        // Values stored before open are what the set-up reads return.
        board.set("5d3d", WdmmBoard.calibration(5, 300, 1.5f));
        board.set("927a", le(2, 1200));
        open();
        assertEquals(View.VISIBLE, wdmm.findViewById(R.id.mainLayout).getVisibility());
        assertEquals(View.GONE, wdmm.findViewById(R.id.progressBar2).getVisibility());
        assertEquals(View.GONE, wdmm.findViewById(R.id.main_txv_initializing).getVisibility());
        assertEquals("1.0", text(R.id.versionNumber));
        assertEquals("Voltage", text(R.id.mode));
        assertEquals("HIGH", text(R.id.voltage_range));
        assertEquals("1.5", text(R.id.VR50G));
        assertEquals("300", text(R.id.VR50DC));
        assertEquals("5", text(R.id.VR50AC));
        // le(2, 1200) is shown with two decimals as 1200.00 mAh.
        assertEquals("1200.00 mAh", text(R.id.remain_cap));
        // After set-up, each listed characteristic must accept a notification, which is how the
        // test checks that notifications were turned on; the id becomes the failure message.
        for (String id : new String[] {"db7f", "76ff", "fc10", "1f2b", "de2f", "2cec", "ce36", "dd2a", "316d", "b77b", "927a", "f2c0", "0b44", "26a5", "6fed"}) {
            assertTrue(id, board.notify(id, new byte[8]));
        }
    }

    @Test
    public void setUpReadsGoOutOneAtATimeInOrder() {
        open();
        List<String> order = new ArrayList<>();
        // Each broadcast is named by its first extra key, or by its action when it has no extras,
        // with the common prefix removed.
        for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if (i.getExtras() != null) {
                order.add(i.getExtras().keySet().iterator().next().replace("com.example.ti.wdmmFuelGauge.", ""));
            } else {
                order.add(i.getAction().replace("com.example.ti.wdmmFuelGauge.", ""));
            }
        }
        // V_RANGE and FG_TEMPERATURE appear a second time near the end, so both are read twice,
        // and ACTION_NOTIFICATIONS_ENABLED must come last.
        assertEquals(List.of("ACTION_GATT_CONNECTED", "ACTION_GATT_SERVICES_DISCOVERED", "VERSION", "M_MODE", "V_RANGE", "BAT_CAP", "BAT_V",
                "V_CONSTANT_1", "V_CONSTANT_2", "V_CONSTANT_3", "V_CONSTANT_4", "C_CONSTANT_1", "C_CONSTANT_2",
                "AVG_POWER", "FG_REMAINING_CAPACITY", "FG_VOLTAGE", "FG_STATE_CHARGE", "FG_STATE_HEALTH", "FG_TEMPERATURE", "FG_AVG_CURRENT",
                "FG_FULL_AVAILABLE_CAPACITY", "FG_FULL_CHARGE_CAPACITY", "FG_NOM_AVAILABLE_CAPACITY", "FG_FLAGS", "V_RANGE", "FG_TEMPERATURE",
                "ACTION_NOTIFICATIONS_ENABLED"), order);
    }

    @Test
    public void dcReadingIsCalibratedSmoothedAndShownWithItsUnit() {
        board.set("db69", WdmmBoard.calibration(0, 100, 0.001f));
        open();
        send("1f2b", 4, 2100);
        assertEquals("1.25V", text(R.id.data_value));
        // The same raw value twice gives 1.25 and then 1.4375, so the shown value depends on
        // earlier readings as well as the current one.
        send("1f2b", 4, 2100);
        assertEquals("1.4375V", text(R.id.data_value));
    }

    @Test
    public void dcReadingsUseEachRangesGroupFactorFormatAndUnit() {
        // Group i gets DC offset i + 1 and gain 1, so each range gives a different result and
        // reveals which group it used.
        String[] groups = {"5d3d", "44b6", "db69", "0602", "4084", "d358"};
        for (int i = 0; i < 6; i++) {
            board.set(groups[i], WdmmBoard.calibration(0, i + 1, 1f));
        }
        open();
        // The picks and the 76ff and db7f notifications that follow each move to another range;
        // the expected strings change both their decimals and their unit among V, mV, uA and mA.
        send("1f2b", 4, 3);
        assertEquals("0.75V", text(R.id.data_value));
        pick(R.id.spinner, 1);
        send("1f2b", 4, 4);
        assertEquals("0.562V", text(R.id.data_value));
        send("76ff", 1, 1);
        send("1f2b", 4, 1);
        assertEquals("0.422mV", text(R.id.data_value));
        pick(R.id.spinner, 1);
        send("1f2b", 4, 2);
        assertEquals("0.32mV", text(R.id.data_value));
        send("db7f", 1, 1);
        send("1f2b", 4, 5);
        assertEquals("0.24uA", text(R.id.data_value));
        pick(R.id.spinner, 1);
        send("1f2b", 4, 10);
        assertEquals("1000.178mA", text(R.id.data_value));
    }

    @Test
    public void acReadingIsRmsWithTheAcOffsetAndAcPlusDcCombinesBoth() {
        board.set("db69", WdmmBoard.calibration(1000, 100, 0.001f));
        open();
        send("1f2b", 4, 100);
        assertEquals("0.75V", text(R.id.data_value));
        send("de2f", 8, 5010000);
        assertEquals("1.25V", text(R.id.data_value2));
        // 1.4577 is the square root of 0.75² + 1.25² = 2.125, where 0.75 and 1.25 are the DC and
        // AC values checked just above.
        assertEquals("1.4577 V", text(R.id.textView6));
    }

    @Test
    public void modeAndRangeNotificationsSetTheLabelsAndRangeList() {
        open();
        // db7f value 1 selects current mode, where the HIGH/LOW label is hidden; 76ff values 1 and
        // 0 then switch between LOW and HIGH, each with its own range list.
        send("db7f", 1, 1);
        assertEquals("Current", text(R.id.mode));
        assertEquals("Current range", text(R.id.textView9));
        assertEquals(List.of("500 uA", "50 mA"), items(R.id.spinner));
        assertEquals(View.INVISIBLE, wdmm.findViewById(R.id.voltage_range).getVisibility());
        send("db7f", 1, 0);
        assertEquals("Voltage", text(R.id.mode));
        assertEquals("Voltage range", text(R.id.textView9));
        send("76ff", 1, 1);
        assertEquals("LOW", text(R.id.voltage_range));
        assertEquals(List.of("50 mV", "500 mV"), items(R.id.spinner));
        send("76ff", 1, 0);
        assertEquals("HIGH", text(R.id.voltage_range));
        assertEquals(List.of("5 V", "50 V"), items(R.id.spinner));
    }

    @Test
    public void aRangeChoiceIsWrittenToTheBoardAndUsedByReadings() {
        open();
        send("76ff", 1, 1);
        // Choosing the second entry writes byte 2, not position 1, to the characteristic that
        // reported the range: 76ff in voltage mode and db7f in current mode.
        pick(R.id.spinner, 1);
        assertArrayEquals(new byte[] {2}, board.written("76ff"));
        send("1f2b", 4, 4);
        assertEquals("1000.75mV", text(R.id.data_value));
        send("db7f", 1, 1);
        pick(R.id.spinner, 1);
        assertArrayEquals(new byte[] {2}, board.written("db7f"));
    }

    @Test
    public void chargeLevelBatteryVoltageAndTheLedBlink() {
        open();
        // A charge of 64 fills the bar to 64 and the text keeps a trailing space; a battery value
        // of 3712 shows as 3.71V.
        send("316d", 2, 64);
        assertEquals("64% ", text(R.id.batt_percent));
        assertEquals(64, ((ProgressBar) wdmm.findViewById(R.id.progressBar)).getProgress());
        send("0b44", 2, 3712);
        assertEquals("3.71V ", text(R.id.batt_voltage));
        send("fc10", 1, 1);
        assertEquals(1f, wdmm.findViewById(R.id.greenLed).getAlpha(), 0);
        // 500 ms later the LED has faded to alpha 0.25, so the blink runs on main-looper timing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(0.25f, wdmm.findViewById(R.id.greenLed).getAlpha(), 0);
    }

    @Test
    public void fuelGaugeTabShowsEachValueAndDivideBy20ScalesLaterOnes() {
        // Negative power and current are shown without their sign: -850 as 850.00 mW and -100 as
        // 100.00 mA.
        board.set("2cec", le(2, -850));
        board.set("ce36", le(2, 2400));
        board.set("dd2a", le(2, 95));
        board.set("f0f3", le(2, 2982));
        board.set("927a", le(2, 1000));
        board.set("b77b", le(2, -100));
        board.set("f2c0", le(2, 2000));
        board.set("0b44", le(2, 3800));
        board.set("26a5", le(2, 1000));
        board.set("316d", le(2, 50));
        open();
        assertEquals("850.00 mW", text(R.id.avg_power));
        assertEquals("2400.00 mAh", text(R.id.full_charge_cap));
        assertEquals("95 %", text(R.id.state_health));
        // 77.1 F matches 2982 read as tenths of a kelvin: 298.2 K is 25.05 °C, which is 77.09 °F.
        assertEquals("77.1 F", text(R.id.temperature));
        assertEquals("1000.00 mAh", text(R.id.remain_cap));
        assertEquals("100.00 mA", text(R.id.avg_current));
        assertEquals("2000.00 mAh", text(R.id.full_avail_cap));
        assertEquals("3.8 V", text(R.id.voltage));
        assertEquals("1000.00 mAh", text(R.id.nom_avail_cap));
        assertEquals("50 %", text(R.id.fg_txv_chargestate));
        assertEquals("4.30 h", text(R.id.main_txv_fg_remain_time));
        ((CheckBox) wdmm.findViewById(R.id.checkBox2)).setChecked(true);
        // With checkBox2 ticked, a later ce36 value of 2400 shows as 2400 / 20 = 120.00.
        send("ce36", 2, 2400);
        assertEquals("120.00 mAh", text(R.id.full_charge_cap));
    }

    @Test
    public void belowSevenPercentTheRemainingTimeUsesTheLowBranch() {
        board.set("2cec", le(2, -850));
        board.set("927a", le(2, 1000));
        board.set("0b44", le(2, 3800));
        open();
        send("316d", 2, 5);
        // With the same power, remaining capacity and voltage as
        // fuelGaugeTabShowsEachValueAndDivideBy20ScalesLaterOnes, 5 % gives 4.12 h where 50 % gave
        // 4.30 h.
        assertEquals("4.12 h", text(R.id.main_txv_fg_remain_time));
    }

    @Test
    public void statusFlagBitsSetTheirRadioButtonsAndTheChargerIcon() {
        open();
        int[] radios = {R.id.main_btn_ot, R.id.main_btn_ut, R.id.main_btn_fc, R.id.main_btn_ocv, R.id.main_btn_po, R.id.main_btn_batdet, R.id.main_btn_dsg};
        // 0x4280 sets bits 14, 9 and 7, and 0x8029 sets bits 15, 5, 3 and 0; together they make
        // the seven bits of 0xC2A9, one per button, so the second value flips every button and
        // hides the charger icon.
        send("6fed", 2, 0x4280);
        boolean[] expected = {false, true, true, true, false, false, false};
        for (int i = 0; i < radios.length; i++) {
            assertEquals(expected[i], ((RadioButton) wdmm.findViewById(radios[i])).isChecked());
        }
        assertEquals(View.VISIBLE, wdmm.findViewById(R.id.charger).getVisibility());
        send("6fed", 2, 0x8029);
        for (int i = 0; i < radios.length; i++) {
            assertEquals(!expected[i], ((RadioButton) wdmm.findViewById(radios[i])).isChecked());
        }
        assertEquals(View.INVISIBLE, wdmm.findViewById(R.id.charger).getVisibility());
    }

    @Test
    public void saveConstantsWritesEachGroupAndReadsBackTheSame() {
        board.set("5d3d", WdmmBoard.calibration(5, 300, 1.5f));
        open();
        tab(2);
        // Before Enter constants the fields have no key listener, so they cannot be typed into.
        assertNull(((EditText) wdmm.findViewById(R.id.VR50G)).getKeyListener());
        shadowOf(wdmm).clickMenuItem(R.id.enter_constants);
        assertNotNull(((EditText) wdmm.findViewById(R.id.VR50G)).getKeyListener());
        ((EditText) wdmm.findViewById(R.id.VR50G)).setText("2.5");
        ((EditText) wdmm.findViewById(R.id.CR50AC)).setText("-7");
        // Only VR50G and CR50AC were edited, so 5d3d keeps the AC and DC values it read; each
        // group is written as calibration(ac, dc, gain).
        shadowOf(wdmm).clickMenuItem(R.id.save_constants);
        idle();
        assertArrayEquals(WdmmBoard.calibration(5, 300, 2.5f), board.written("5d3d"));
        // Groups that were never set are written as 0, 0 and gain 1, and the -7 typed in CR50AC
        // becomes d358's AC.
        for (String id : new String[] {"44b6", "db69", "0602", "4084"}) {
            assertArrayEquals(id, WdmmBoard.calibration(0, 0, 1f), board.written(id));
        }
        assertArrayEquals(WdmmBoard.calibration(-7, 0, 1f), board.written("d358"));
        ((EditText) wdmm.findViewById(R.id.VR50G)).setText("0");
        ((EditText) wdmm.findViewById(R.id.CR50AC)).setText("0");
        // Zeroing the fields before pause and resume proves that the 2.5 and -7 shown afterwards
        // are read back from the board.
        controller.pause().resume();
        idle();
        assertEquals("2.5", text(R.id.VR50G));
        assertEquals("-7", text(R.id.CR50AC));
    }

    @Test
    public void savingInputThatIsNotANumberShowsInvalidInput() {
        open();
        shadowOf(wdmm).clickMenuItem(R.id.enter_constants);
        ((EditText) wdmm.findViewById(R.id.VR5VDC)).setText("12.5");
        // A decimal, 12.5, in this DC field is rejected, and the only result expected is the
        // Invalid Input toast.
        shadowOf(wdmm).clickMenuItem(R.id.save_constants);
        assertEquals("Invalid Input", ShadowToast.getTextOfLatestToast());
    }

    void tap(LineChart chart, float x) {
        // A down and an up at the same x, at height 10, make a tap; obtain's first two arguments
        // are the down time and the event time.
        chart.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, 10, 0));
        chart.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, 10, 0));
    }

    @Test
    public void graphPlotsTheChosenReadingClearsAndShowsTappedCoordinates() {
        open();
        tab(3);
        assertEquals(List.of("Start graph", "Clear"), ScanTest.shown(wdmm));
        // Position 1 picks a reading for the top chart and shows its layout; position 0 hides the
        // layout again.
        pick(R.id.graphSpinnerTop, 1);
        assertEquals(View.VISIBLE, wdmm.findViewById(R.id.innerGraphLayout1).getVisibility());
        assertEquals(View.GONE, wdmm.findViewById(R.id.innerGraphLayout2).getVisibility());
        shadowOf(wdmm).clickMenuItem(R.id.start_graph);
        send("1f2b", 4, 4);
        send("1f2b", 4, 8);
        LineChart chart = wdmm.findViewById(R.id.top_chart);
        assertEquals(2, chart.getData().l());
        // 1.75 and 3.31 equal 1 + (4 − 1)/4 and 1.75 + (8 − 1.75)/4 = 3.3125 rounded to two
        // places; raw 4 also gives 1.75 in the log test.
        assertEquals("Max:3.31", text(R.id.tv_top_max));
        assertEquals("Min:1.75", text(R.id.tv_top_min));
        // A tap midway expects the second point, at x 1.00; a tap a quarter of the way across
        // expects empty text.
        tap(chart, chart.getWidth() / 2f);
        assertEquals("x: 1.00, y: 3.31", text(R.id.topCoords));
        tap(chart, chart.getWidth() / 4f);
        assertEquals("", text(R.id.topCoords));
        // Clear resets l() to 0 while plotting goes on, so one more reading gives 1; after Stop
        // graph a further reading leaves it at 1.
        shadowOf(wdmm).clickMenuItem(R.id.clear);
        assertEquals(0, chart.getData().l());
        send("1f2b", 4, 8);
        assertEquals(1, chart.getData().l());
        shadowOf(wdmm).clickMenuItem(R.id.stop_graph);
        send("1f2b", 4, 8);
        assertEquals(1, chart.getData().l());
        pick(R.id.graphSpinnerTop, 0);
        assertEquals(View.GONE, wdmm.findViewById(R.id.innerGraphLayout1).getVisibility());
    }

    @Test
    public void loggingAsksForStorageThenWritesReadingsToWdmmTxt() throws Exception {
        open();
        CheckBox logging = wdmm.findViewById(R.id.checkBox);
        // The first click asks for storage permission; Robolectric does not answer the request, so
        // the test grants it and delivers the result itself.
        logging.performClick();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(wdmm).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        wdmm.onRequestPermissionsResult(0, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[] {PackageManager.PERMISSION_GRANTED});
        assertEquals("Logging Enabled", ShadowToast.getTextOfLatestToast());
        send("1f2b", 4, 4);
        // A pause and resume between the reading and the second click must not lose the logged
        // line.
        controller.pause().resume();
        idle();
        logging.performClick();
        assertEquals("Saved to WDMM.txt", ShadowToast.getTextOfLatestToast());
        String log = new String(Files.readAllBytes(new File(Environment.getExternalStorageDirectory(), "WDMM.txt").toPath()));
        // Exactly one line is expected, for the single reading, ending in the value and its DC
        // tag.
        assertEquals(log, 1, log.trim().split("\n").length);
        assertTrue(log, log.trim().endsWith(": 1.75V DC"));
    }

    @Test
    public void aStorageDenialLimitsLogging() {
        open();
        // Request code 0 is the storage request, and a denial shows the same Functionality limited
        // dialog as Scan's location denial.
        wdmm.onRequestPermissionsResult(0, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals("Functionality limited", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
    }

    @Test
    public void eachTabHasItsOwnMenuAndTappingTheTableHidesTheKeyboard() {
        open();
        tab(1);
        assertEquals(List.of(), ScanTest.shown(wdmm));
        tab(2);
        assertEquals(List.of("Enter constants"), ScanTest.shown(wdmm));
        shadowOf(wdmm).clickMenuItem(R.id.enter_constants);
        assertEquals(List.of("Save constants"), ScanTest.shown(wdmm));
        InputMethodManager keyboard = (InputMethodManager) wdmm.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Enter constants raises the keyboard, and a click on the calibration layout must lower
        // it.
        assertTrue(shadowOf(keyboard).isSoftInputVisible());
        wdmm.findViewById(R.id.rLayoutCalibrate).performClick();
        assertFalse(shadowOf(keyboard).isSoftInputVisible());
        tab(0);
        assertEquals(List.of("Disconnect"), ScanTest.shown(wdmm));
    }

    @Test
    public void eachWireFormatIsDecodedIntoItsExtra() {
        board.set("9117", le(2, 3712));
        board.set("5d3d", WdmmBoard.calibration(-5, 300, 1.5f));
        board.set("2cec", le(2, -850));
        board.set("6fed", le(2, 0xC2A9));
        open();
        // -5 sent in four bytes must come back as -5, so DC is decoded as signed.
        send("1f2b", 4, -5);
        // All eight bytes must reach the AC long extra, with none lost or reordered.
        send("de2f", 8, 0x0102030405060708L);
        Intent last = null;
        float batteryVolts = 0;
        String constants = null;
        int power = 0;
        int flags = 0;
        // Each getter falls back to the value kept so far, so after the loop every variable holds
        // the last broadcast that carried its extra, and last is the final broadcast.
        for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            batteryVolts = i.getFloatExtra("com.example.ti.wdmmFuelGauge.BAT_V", batteryVolts);
            constants = i.hasExtra("com.example.ti.wdmmFuelGauge.V_CONSTANT_1") ? i.getStringExtra("com.example.ti.wdmmFuelGauge.V_CONSTANT_1") : constants;
            power = i.getIntExtra("com.example.ti.wdmmFuelGauge.AVG_POWER", power);
            flags = i.getIntExtra("com.example.ti.wdmmFuelGauge.FG_FLAGS", flags);
            if (i.hasExtra("com.example.ti.wdmmFuelGauge.DC")) {
                assertEquals(-5, i.getIntExtra("com.example.ti.wdmmFuelGauge.DC", 0));
            }
            last = i;
        }
        assertEquals(0x0102030405060708L, last.getLongExtra("com.example.ti.wdmmFuelGauge.AC", 0));
        assertEquals(3712f, batteryVolts, 0);
        // The constants extra lists gain, DC and AC in that order, each followed by a comma.
        assertEquals("1.5,300,-5,", constants);
        // Both values are two bytes wide, yet power keeps -850 while the flags read 0xC2A9 as the
        // positive 49833, so power is decoded as signed and the flags as unsigned.
        assertEquals(-850, power);
        assertEquals(0xC2A9, flags);
    }
}
