/*
 * Lists nearby BLE devices and opens the WDMM activity with the chosen device's name and address.
 * onCreate checks for BLE support, notes whether a device named WDMM is bonded and asks for
 * location permission. onResume asks to turn Bluetooth on, attaches a fresh DeviceListAdapter and
 * starts a scan, which StopScanTask ends after SCAN_PERIOD. The scanning flag decides which menu
 * items show, and setScanning changes it and rebuilds the menu. Menu items restart or stop the
 * scan, start BondedDeviceWatcher on a thread for NFC pairing, or remove the WDMM bond.
 */
package com.example.ti.wdmm;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.nfc.NfcManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.Toast;

import app.wdmm.ti.wdmm_v1.R;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class Scan extends ListActivity {
	/**
	 * Request code that onActivityResult checks to recognise the answer to the enable-Bluetooth
	 * prompt.
	 */
	private static final int REQUEST_ENABLE_BT = 1;
	/**
	 * Scan length in milliseconds (10000 = 10 s) before StopScanTask runs.
	 */
	private static final long SCAN_PERIOD = 10000;
	private Handler handler;
	DeviceListAdapter deviceAdapter;
	private ArrayList foundDevices = new ArrayList();
	BluetoothAdapter bluetoothAdapter;
	boolean scanning;
	String deviceFilter;
	Set<BluetoothDevice> bondedDevices;
	/**
	 * Set when a bonded device is named WDMM; cleared before NFC pairing and after a successful
	 * unpair.
	 */
	boolean wdmmBonded = false;

    private List deviceList = new ArrayList();
	DeviceViewHolder viewHolder;

	Runnable nfcPairRunnable = new BondedDeviceWatcher(this);

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	    // User chose not to enable Bluetooth.
	    if (requestCode == REQUEST_ENABLE_BT && resultCode == Activity.RESULT_CANCELED) {
	        finish();
	    }
	    else {
	    	super.onActivityResult(requestCode, resultCode, data);
	    }
	}

	@SuppressLint("NewApi")
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getActionBar().setTitle(R.string.title_devices);
		handler = new Handler();

		deviceFilter = this.getResources().getString(R.string.device_filter);

		if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
			Toast.makeText(this, R.string.ble_not_supported, Toast.LENGTH_SHORT).show();
			finish();
			return;
		}

        final BluetoothManager bluetoothManager = (BluetoothManager)getSystemService(Context.BLUETOOTH_SERVICE);
        bluetoothAdapter = bluetoothManager.getAdapter();

        // Bonded devices are read only when an adapter exists; the null case is handled just
        // below.
        if (bluetoothAdapter != null) {
            bondedDevices = bluetoothAdapter.getBondedDevices();
            for (BluetoothDevice bt : bondedDevices) {
                if("WDMM".equals(bt.getName()))
                    wdmmBonded = true;
            }
        }
            
        if (bluetoothAdapter == null) {
			Toast.makeText(this, R.string.error_bluetooth_not_supported, Toast.LENGTH_SHORT).show();
            finish();
            return;
        } else {
        	checkLocationPermission();
        }


	}

	@SuppressLint("NewApi")
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.scan, menu);

			// Reflects the scanning flag, which setScanning keeps current and follows with
			// invalidateOptionsMenu so this runs again.
			if (!scanning) {
				menu.findItem(R.id.menu_stop).setVisible(false);
				menu.findItem(R.id.menu_scan).setVisible(true);
				menu.findItem(R.id.menu_refresh).setActionView(null);
			} else {
					menu.findItem(R.id.menu_stop).setVisible(true);
					menu.findItem(R.id.menu_scan).setVisible(false);	
				menu.findItem(R.id.menu_refresh).setActionView(R.layout.indeterminate_progress);
			}
		return true;
	}


	protected void onListItemClick(ListView l, View v, int position, long id) {
		// get BluetoothDevice for the selection
		BluetoothDevice device = deviceAdapter.getDevice(position);
		if (device == null)
			return;

		// launch the BLE control activity
		final Intent intent = new Intent(this, WDMM.class);
		intent.putExtra("DEVICE_NAME", device.getName());
		intent.putExtra("DEVICE_ADDRESS", device.getAddress());
		if (scanning) {
			bluetoothAdapter.stopLeScan(leScanCallback);
			scanning = false;
		}
		startActivity(intent);
	}


	@SuppressLint("NewApi")
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.menu_scan:
			// The list is emptied first so it shows only devices found by the new scan.
			deviceAdapter.clear();
			deviceAdapter.notifyDataSetChanged();
			checkLocationPermission();
			setScanning(true);
			break;
		case R.id.menu_stop:
			setScanning(false);
			break;
		case R.id.privacy_policy:
			Uri privacy = Uri.parse("http://www.vendor.example/corp/docs/legal/privacy.shtml");
			Intent launchBrowser1 = new Intent(Intent.ACTION_VIEW, privacy);
			startActivity(launchBrowser1);
			break;
		case R.id.terms:
			Uri terms = Uri.parse("http://www.vendor.example/corp/docs/legal/termsofuse.shtml");
			Intent launchBrowser2 = new Intent(Intent.ACTION_VIEW, terms);
			startActivity(launchBrowser2);
			break;
		case R.id.about:
			startActivity(new Intent(this, About.class));
			break;
		case R.id.nfcPair:

            setScanning(false);
            invalidateOptionsMenu();

			// The bond set is read again before the watcher thread starts. The hint toast appears
			// only when nothing is bonded, but the thread starts whenever NFC is ready.
			wdmmBonded = false;
            bondedDevices = bluetoothAdapter.getBondedDevices();
            if (isNfcReady()) {
                if (bondedDevices.size() == 0) {
					Toast.makeText(getApplicationContext(),"Please bring phone near NFC antenna for NFC pairing", Toast.LENGTH_SHORT).show();
                }
            	new Thread(nfcPairRunnable).start();
			}

			break;
		case R.id.unpair:
            setScanning(false);
            invalidateOptionsMenu();
            unpairDevice();
		}
		return true;
	}

	/**
	 * Removes the bond of each bonded device named WDMM. A failed reflective call only shows a
	 * toast, and the loop goes on. bondedDevices is the set read in onCreate or at the last NFC
	 * pairing, not a fresh read.
	 */
	private void unpairDevice(){
		if(bondedDevices.size() > 0) {
			for (BluetoothDevice device : bondedDevices) {
				if("WDMM".equals(device.getName())) {
					try {
						// removeBond is hidden API, so it is called via reflection
						Method m = device.getClass()
								.getMethod("removeBond", (Class[]) null);
						m.invoke(device, (Object[]) null);
						wdmmBonded = false;
						viewHolder.devicePaired.setText("");
					} catch (Exception e) {
						Toast.makeText(this, "Unable to unpair" , Toast.LENGTH_SHORT).show();
					}
				}
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

        // When Bluetooth is off the system prompt appears; cancelling it finishes the activity
        // through onActivityResult.
        if (!bluetoothAdapter.isEnabled()) {
            if (!bluetoothAdapter.isEnabled()) {
                Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
            }
        }
		// A new adapter is set on each resume, matching the list cleared in onPause.
		deviceAdapter = new DeviceListAdapter(this);
		setListAdapter(deviceAdapter);
        setScanning(true);
	}

	@Override
	protected void onPause() {
		super.onPause();
		setScanning(false);
		deviceAdapter.clear();
		deviceAdapter.notifyDataSetChanged();
	}

	@SuppressLint("NewApi")
	@TargetApi(21)
	private void checkLocationPermission() {
		// Runtime permission checks apply only from Android 6.0. The dialog only explains the
		// need; PermissionRequestListener acts when the dialog is dismissed.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION)
					!= PackageManager.PERMISSION_GRANTED) {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle("This app needs location access");
				builder.setMessage("Please grant location access so this app can detect WDMMs.");
				builder.setPositiveButton(android.R.string.ok, null);
				builder.setOnDismissListener(new PermissionRequestListener(this));
				builder.show();
			}
		}
		}


	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions,	int[] grantResults) {
		switch (requestCode) {
			case 1: {
				// An empty result array, as when the request is interrupted, counts as a denial.
				if (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setTitle("Functionality limited");
					builder.setMessage("Since location access has not been granted, this app will" +
											   " not be able to discover WDMMs" );
					builder.setPositiveButton(android.R.string.ok, null);
					builder.setOnDismissListener(new ScanDismissListener(this));
					builder.show();
				}
			}
			}
	}

    BluetoothAdapter.LeScanCallback leScanCallback = new LeScanListener(this);

	/**
	 * True only when an NFC adapter exists and is on; the other two cases show a toast and return
	 * false.
	 */
	public boolean isNfcReady() {
		NfcManager nfcManager = (NfcManager) getSystemService(NFC_SERVICE);
		NfcAdapter nfcAdapter = nfcManager.getDefaultAdapter();

		if (nfcAdapter == null) {
			Toast.makeText(this, "NFC not supported on this device.", Toast.LENGTH_SHORT).show();
			return false;
		} else if(nfcAdapter.isEnabled()) {
			return true;
		} else {
			Toast.makeText(this, "Please turn on NFC for NFC to BLE pairing", Toast.LENGTH_SHORT).show();
			return false;
		}

	}


	@SuppressLint("NewApi")
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
	private void setScanning(boolean enable) {
		if(enable) {
			// A stop task of an earlier start is removed, so each start scans its full period.
			handler.removeCallbacksAndMessages(null);
			handler.postDelayed(new StopScanTask(this), SCAN_PERIOD);
			// The flag is set before the scan starts, so the menu rebuilt below shows the stop
			// item.
			scanning = true;
			//noinspection deprecation
			bluetoothAdapter.startLeScan(leScanCallback);

		} else {
			scanning = false;
			//noinspection deprecation
			bluetoothAdapter.stopLeScan(leScanCallback);
		}
		// Rebuilding the menu makes onCreateOptionsMenu show the items for the new scanning state.
		invalidateOptionsMenu();
	}


}
