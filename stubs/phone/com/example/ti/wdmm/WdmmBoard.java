/*
 * Stand-in for the WDMM board, a Bluetooth LE device, built on Robolectric's Bluetooth shadows: it
 * advertises to LE scans, can be bonded, offers its GATT services on each connection, answers
 * reads, takes writes and sends notifications. It measures nothing: each characteristic holds the
 * value it was last given.
 */
package com.example.ti.wdmm;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.util.ReflectionHelpers;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class WdmmBoard {
    public static final String ADDRESS = "A0:E6:F8:00:00:01";
    static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    /** The meter service's characteristics, in the order the board lists them: 9 and 12 take the range choice. */
    static final String[] METER = {"a367", "9117", "fc10", "1f2b", "de2f", "5d3d", "44b6", "db69", "0602", "76ff", "4084", "d358", "db7f"};
    static final String[] FUEL_GAUGE = {"2cec", "927a", "0b44", "316d", "dd2a", "f0f3", "b77b", "f2c0", "ce36", "26a5", "6fed"};
    static final String[] CALIBRATION = {"5d3d", "44b6", "db69", "0602", "4084", "d358"};

    public final BluetoothDevice device;
    private final BluetoothAdapter adapter;
    private final List<BluetoothGattService> services = new ArrayList<>();
    private final Map<UUID, BluetoothGattCharacteristic> characteristics = new HashMap<>();
    private final Map<UUID, byte[]> written = new HashMap<>();
    private final Set<UUID> notifying = new HashSet<>();
    private final Handler link = new Handler(Looper.getMainLooper());
    private BluetoothGatt gatt;
    private BluetoothGattCallback app;

    public WdmmBoard(BluetoothAdapter adapter) {
        this.adapter = adapter;
        device = adapter.getRemoteDevice(ADDRESS);
        shadowOf(device).setName("WDMM");
        service("00001800-0000-1000-8000-00805f9b34fb");
        service("00001801-0000-1000-8000-00805f9b34fb");
        characteristic(service("0000180a-0000-1000-8000-00805f9b34fb"), UUID.fromString("00002a26-0000-1000-8000-00805f9b34fb"), "1.0".getBytes());
        BluetoothGattService meter = service(uuid("aa00"));
        for (String id : METER) {
            characteristic(meter, uuid(id), new byte[id.equals("1f2b") ? 4 : id.equals("de2f") ? 8 : id.equals("a367") || id.equals("9117") ? 2 : 1]);
        }
        for (String id : CALIBRATION) {
            set(id, calibration(0, 0, 1f));
        }
        BluetoothGattService fuelGauge = service(uuid("bb00"));
        for (String id : FUEL_GAUGE) {
            characteristic(fuelGauge, uuid(id), new byte[2]);
        }
        // Every connection attempt is accepted here, while over the air a link can fail or time
        // out.
        shadowOf(device).setGattConnectionInterceptor(this::connected);
    }

    /** The full UUID of one of the board's own characteristics, from its four hex digits. */
    static UUID uuid(String id) {
        return UUID.fromString("f000" + id + "-0451-4000-b000-000000000000");
    }

    /** A calibration group as the board keeps it: AC offset, DC offset, gain, little-endian. */
    static byte[] calibration(int acOffset, int dcOffset, float gain) {
        return ByteBuffer.allocate(12).order(ByteOrder.LITTLE_ENDIAN).putInt(acOffset).putInt(dcOffset).putFloat(gain).array();
    }

    private BluetoothGattService service(String id) {
        return service(UUID.fromString(id));
    }

    private BluetoothGattService service(UUID id) {
        BluetoothGattService service = new BluetoothGattService(id, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        services.add(service);
        return service;
    }

    private void characteristic(BluetoothGattService service, UUID id, byte[] value) {
        BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(id,
                BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
        c.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIG, BluetoothGattDescriptor.PERMISSION_WRITE));
        c.setValue(value);
        service.addCharacteristic(c);
        characteristics.put(id, c);
    }

    /** Gives a characteristic a new value, which the next read returns. */
    public void set(String id, byte[] value) {
        characteristics.get(uuid(id)).setValue(value);
    }

    /** Sends a new value as a notification; false when the app has not enabled them for it. */
    public boolean notify(String id, byte[] value) {
        set(id, value);
        if (gatt == null || !notifying.contains(uuid(id))) {
            return false;
        }
        BluetoothGattCharacteristic c = characteristics.get(uuid(id));
        link.post(() -> app.onCharacteristicChanged(gatt, c));
        return true;
    }

    /** What the app last wrote to a characteristic, or null. */
    public byte[] written(String id) {
        return written.get(uuid(id));
    }

    /** Shows the board to every LE scan running on the phone. */
    public void advertise() {
        for (BluetoothAdapter.LeScanCallback callback : new ArrayList<>(shadowOf(adapter).getLeScanCallbacks())) {
            // Advertises once, to scans already running, with a fixed signal strength and empty
            // advertising data; a real LE device repeats its advertisements, so later scans see it
            // too.
            callback.onLeScan(device, -60, new byte[0]);
        }
    }

    /** Bonds the board with the phone, as NFC pairing does. */
    public void bond() {
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
        shadowOf(device).setCreatedBond(true);
        Set<BluetoothDevice> bonded = new HashSet<>(adapter.getBondedDevices());
        bonded.add(device);
        shadowOf(adapter).setBondedDevices(bonded);
    }

    /** A new link: the board offers its services and answers through the link, after connectGatt has returned. */
    private void connected(BluetoothGatt newGatt) {
        gatt = newGatt;
        ShadowBluetoothGatt shadow = shadowOf(newGatt);
        app = shadow.getGattCallback();
        for (BluetoothGattService service : services) {
            shadow.addDiscoverableService(service);
        }
        shadow.setGattCallback(new Link());
        newGatt.connect();
    }

    /** Hands each of Robolectric's GATT answers to the app later, as a radio link does. */
    private class Link extends BluetoothGattCallback {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            // The app's callbacks run on the main looper here, where Android runs GATT callbacks
            // on a binder thread unless connectGatt was given a handler.
            link.post(() -> app.onConnectionStateChange(g, status, newState));
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            // Robolectric keeps the offered services in a set: the board lists them in its own order.
            List<BluetoothGattService> offered = ReflectionHelpers.getField(shadowOf(g), "services");
            offered.sort(Comparator.comparingInt(services::indexOf));
            link.post(() -> app.onServicesDiscovered(g, status));
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            link.post(() -> app.onCharacteristicRead(g, c, status));
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            // Every write is accepted and kept without any check of length or value, where a real
            // GATT server can refuse one with an error status.
            written.put(c.getUuid(), c.getValue().clone());
            link.post(() -> app.onCharacteristicWrite(g, c, status));
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            if (Arrays.equals(d.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) {
                notifying.add(d.getCharacteristic().getUuid());
            } else {
                notifying.remove(d.getCharacteristic().getUuid());
            }
            link.post(() -> app.onDescriptorWrite(g, d, status));
        }
    }
}
