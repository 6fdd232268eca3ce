/*
 * Drives the Scan activity under Robolectric against a simulated board from Phone.setUp. The tests
 * check the BLE scan list and its timed stop, row taps that open WDMM, the location and Bluetooth
 * prompts, NFC pairing, unpairing and the menu items. Each test opens a fresh Scan through open(),
 * which fills the scan field that row reads, so open must come first. The static shown helper
 * lists the visible menu titles, and WdmmTest reuses it.
 */
package com.example.ti.wdmm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.os.Looper;
import android.view.Menu;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowNfcAdapter;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import app.wdmm.ti.wdmm_v1.R;

@RunWith(RobolectricTestRunner.class)
public class ScanTest {
    WdmmBoard board;
    BluetoothAdapter adapter;
    /**
     * Set only by open(); row and the menu checks need open to have run first.
     */
    Scan scan;

    @Before
    public void setUp() {
        // Runs before every test, so each one starts with a new board and the application's own
        // Bluetooth adapter.
        board = Phone.setUp();
        adapter = RuntimeEnvironment.getApplication().getSystemService(BluetoothManager.class).getAdapter();
    }

    /**
     * setup() takes the activity through create, start and resume before returning;
     * noBleOrNoAdapterToastsAndCloses uses create() alone instead.
     */
    Scan open() {
        scan = Robolectric.buildActivity(Scan.class).setup().get();
        return scan;
    }

    /**
     * Only visible items count, so the list matches what the user would see in the current state:
     * while scanning it holds Stop and not Scan.
     */
    static List<String> shown(Activity screen) {
        Menu menu = Phone.menu(screen);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).isVisible()) {
                titles.add(menu.getItem(i).getTitle().toString());
            }
        }
        return titles;
    }

    /** A bonded device whose name the phone does not know. */
    void bondUnnamed() {
        // Copies the adapter's bonded set before adding to it, then installs the copy, so devices
        // that are already bonded stay bonded.
        Set<BluetoothDevice> bonded = new HashSet<>(adapter.getBondedDevices());
        bonded.add(ShadowBluetoothDevice.newInstance("A0:E6:F8:00:00:03"));
        shadowOf(adapter).setBondedDevices(bonded);
    }

    /**
     * Reads the first list row only, which suits tests where a single board shows; on an empty
     * list getChildAt(0) is null and this throws NullPointerException.
     */
    String row(int id) {
        ListView list = scan.getListView();
        return ((TextView) list.getChildAt(0).findViewById(id)).getText().toString();
    }

    @Test
    public void scanListsEachWdmmOnceAndStopsAfterTenSeconds() {
        open();
        BluetoothDevice other = ShadowBluetoothDevice.newInstance("A0:E6:F8:00:00:02");
        shadowOf(other).setName("Other");
        // Two advertisements from the same board check that a repeat does not add a second row.
        board.advertise();
        board.advertise();
        // A second, named device is reported through the callback Scan registered, and it must not
        // get a row either, so the count stays 1.
        shadowOf(adapter).getSingleLeScanCallback().onLeScan(other, -50, new byte[0]);
        assertTrue(shown(scan).contains("Stop"));
        assertFalse(shown(scan).contains("Scan"));
        assertEquals(1, scan.getListAdapter().getCount());
        assertEquals("WDMM", row(R.id.device_name));
        assertEquals(WdmmBoard.ADDRESS, row(R.id.device_address));
        // Empty because the board is not bonded here; unpairRemovesTheBondAndTheRowsPairedText
        // shows Paired once it is.
        assertEquals("", row(R.id.device_paired));
        // Advancing the main looper's clock by ten seconds runs the delayed stop; the callback
        // list must then be empty and the menu back to Scan.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertTrue(shadowOf(adapter).getLeScanCallbacks().isEmpty());
        assertTrue(shown(scan).contains("Scan"));
        // A manual restart must register exactly one callback, and Stop must remove it again.
        shadowOf(scan).clickMenuItem(R.id.menu_scan);
        assertEquals(1, shadowOf(adapter).getLeScanCallbacks().size());
        shadowOf(scan).clickMenuItem(R.id.menu_stop);
        assertTrue(shadowOf(adapter).getLeScanCallbacks().isEmpty());
        assertFalse(shown(scan).contains("Stop"));
    }

    @Test
    public void tappingARowStopsTheScanAndOpensTheBoard() {
        open();
        board.advertise();
        Phone.menu(scan);
        ListView list = scan.getListView();
        // performItemClick fires the list's item listener as a tap on row 0 would.
        list.performItemClick(list.getChildAt(0), 0, 0);
        Intent started = shadowOf(scan).getNextStartedActivity();
        assertEquals(WDMM.class.getName(), started.getComponent().getClassName());
        assertEquals("WDMM", started.getStringExtra("DEVICE_NAME"));
        assertEquals(WdmmBoard.ADDRESS, started.getStringExtra("DEVICE_ADDRESS"));
        // The scan callback must be gone after the tap, not left running while WDMM connects.
        assertTrue(shadowOf(adapter).getLeScanCallbacks().isEmpty());
    }

    @Test
    public void withoutLocationTheAppAsksAndADenialLimitsIt() {
        // Denying coarse location before open makes Scan explain the need in a dialog before it
        // asks.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        open();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("This app needs location access", shadowOf(dialog).getTitle());
        // The request goes out only after the dialog closes, so the dialog is dismissed and the
        // looper idled before request code 1 is checked.
        dialog.dismiss();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, shadowOf(scan).getLastRequestedPermission().requestCode);
        assertEquals(Manifest.permission.ACCESS_COARSE_LOCATION, shadowOf(scan).getLastRequestedPermission().requestedPermissions[0]);
        // Empty arrays, as Android delivers for an interrupted request, must count as a denial and
        // show the same dialog.
        scan.onRequestPermissionsResult(1, new String[0], new int[0]);
        assertEquals("Functionality limited", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        // Clearing Robolectric's dialog record makes the next check see a newly shown dialog
        // rather than the one from the empty result.
        ShadowAlertDialog.reset();
        scan.onRequestPermissionsResult(1, new String[] {Manifest.permission.ACCESS_COARSE_LOCATION}, new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals("Functionality limited", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
    }

    @Test
    public void bluetoothOffAsksToTurnItOnAndACancelCloses() {
        // With Bluetooth off, Scan asks the system to enable it through an activity result.
        shadowOf(adapter).setEnabled(false);
        open();
        Intent asked = shadowOf(scan).getNextStartedActivityForResult().intent;
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, asked.getAction());
        // Cancelling that request must finish Scan instead of leaving it open without Bluetooth.
        shadowOf(scan).receiveResult(asked, Activity.RESULT_CANCELED, null);
        assertTrue(scan.isFinishing());
    }

    @Test
    public void noBleOrNoAdapterToastsAndCloses() {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false);
        // Only create() runs, because Scan is expected to stop during it; the toast text says why
        // and isFinishing shows that it did.
        Scan noBle = Robolectric.buildActivity(Scan.class).create().get();
        assertEquals("Bluetooth LE is not supported on this device", ShadowToast.getTextOfLatestToast());
        assertTrue(noBle.isFinishing());
        // The LE feature is restored so that the second case fails only on the missing adapter.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        Scan noAdapter = Robolectric.buildActivity(Scan.class).create().get();
        assertEquals("Bluetooth is not supported on this device", ShadowToast.getTextOfLatestToast());
        assertTrue(noAdapter.isFinishing());
    }

    @Test
    public void privacyAndTermsOpenTheBrowser() {
        open();
        // Both items must fire ACTION_VIEW intents with fixed addresses, which hand the pages to a
        // browser.
        shadowOf(scan).clickMenuItem(R.id.privacy_policy);
        Intent privacy = shadowOf(scan).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, privacy.getAction());
        assertEquals("http://www.vendor.example/corp/docs/legal/privacy.shtml", privacy.getDataString());
        shadowOf(scan).clickMenuItem(R.id.terms);
        assertEquals("http://www.vendor.example/corp/docs/legal/termsofuse.shtml", shadowOf(scan).getNextStartedActivity().getDataString());
    }

    @Test
    public void aboutOpensTheAboutScreen() {
        open();
        shadowOf(scan).clickMenuItem(R.id.about);
        Intent about = shadowOf(scan).getNextStartedActivity();
        assertEquals(About.class.getName(), about.getComponent().getClassName());
        // The started intent is fed back to build About, and the first child of its root layout
        // must read WDMM.
        About screen = Robolectric.buildActivity(About.class, about).setup().get();
        ViewGroup layout = (ViewGroup) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("WDMM", ((TextView) layout.getChildAt(0)).getText().toString());
    }

    @Test
    public void nfcPairingWithoutNfcSaysSo() {
        // With no NFC hardware reported, choosing NFC pairing must only show a toast.
        ShadowNfcAdapter.setNfcHardwareExists(false);
        open();
        shadowOf(scan).clickMenuItem(R.id.nfcPair);
        assertEquals("NFC not supported on this device.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void nfcPairingNeedsNfcOnThenOpensTheBondedBoard() throws InterruptedException {
        // Both the hardware flag and FEATURE_NFC are set so that NfcAdapter.getDefaultAdapter
        // returns an adapter whose enabled state the test can toggle.
        ShadowNfcAdapter.setNfcHardwareExists(true);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        open();
        NfcAdapter nfc = NfcAdapter.getDefaultAdapter(scan);
        shadowOf(nfc).setEnabled(false);
        shadowOf(scan).clickMenuItem(R.id.nfcPair);
        assertEquals("Please turn on NFC for NFC to BLE pairing", ShadowToast.getTextOfLatestToast());
        shadowOf(nfc).setEnabled(true);
        shadowOf(scan).clickMenuItem(R.id.nfcPair);
        assertEquals("Please bring phone near NFC antenna for NFC pairing", ShadowToast.getTextOfLatestToast());
        // An unnamed bonded device beside the board means the board is not the only bond.
        bondUnnamed();
        board.bond();
        // The WDMM start is awaited with real sleeps, up to 50 × 100 ms = 5 s, rather than by
        // idling the looper; if none arrives, started stays null and the next line fails with
        // NullPointerException.
        Intent started = null;
        for (int i = 0; i < 50 && started == null; i++) {
            Thread.sleep(100);
            started = shadowOf(scan).getNextStartedActivity();
        }
        assertEquals(WDMM.class.getName(), started.getComponent().getClassName());
        assertEquals(WdmmBoard.ADDRESS, started.getStringExtra("DEVICE_ADDRESS"));
    }

    @Test
    public void unpairRemovesTheBondAndTheRowsPairedText() {
        // Bonding before open means the row is built for a device that is already paired.
        bondUnnamed();
        board.bond();
        open();
        board.advertise();
        Phone.menu(scan);
        assertEquals("Paired", row(R.id.device_paired));
        shadowOf(scan).clickMenuItem(R.id.unpair);
        // Unpair must clear both the board's bond and the row's paired text.
        assertEquals(BluetoothDevice.BOND_NONE, board.device.getBondState());
        assertEquals("", row(R.id.device_paired));
    }

    @Test
    public void unpairWithNoRowShownFails() {
        // Bonded but never advertised, so the list stays empty and unpair has no row to act on.
        board.bond();
        open();
        shadowOf(scan).clickMenuItem(R.id.unpair);
        assertEquals("Unable to unpair", ShadowToast.getTextOfLatestToast());
    }
}
