/*
 * Stand-in for the phone's own part, which Android plays: the phone has BLE, Bluetooth is on, the
 * location permission is granted and external storage is mounted; BLEService is created and its
 * binder handed to the app's bindService, as Android does; and a WDMM board is in range.
 */
package com.example.ti.wdmm;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Looper;
import android.view.Menu;
import android.view.Window;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.HashSet;

public final class Phone {
    private Phone() {
    }

    /** Sets the phone up and returns the board in its range. */
    public static WdmmBoard setUp() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        BluetoothAdapter adapter = app.getSystemService(BluetoothManager.class).getAdapter();
        shadowOf(adapter).setEnabled(true);
        // No device starts bonded here, while a real phone lists every device it has paired
        // before.
        shadowOf(adapter).setBondedDevices(new HashSet<>());
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Intent bind = new Intent(app, BLEService.class);
        // The service is created before any screen binds, and each bindService gets this one
        // binder, where Android creates the service itself on a bind with BIND_AUTO_CREATE.
        BLEService service = Robolectric.buildService(BLEService.class, bind).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BLEService.class), service.onBind(bind));
        return new WdmmBoard(adapter);
    }

    /** Lets the screen draw its next frames, then gives the options menu its action bar shows. */
    public static Menu menu(Activity screen) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        try {
            Method panel = screen.getWindow().getClass().getDeclaredMethod("getPanelState", int.class, boolean.class);
            panel.setAccessible(true);
            Object state = panel.invoke(screen.getWindow(), Window.FEATURE_OPTIONS_PANEL, false);
            Field menu = state.getClass().getDeclaredField("menu");
            menu.setAccessible(true);
            return (Menu) menu.get(state);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
