/*
 * Passes GATT events on to the shared BLEService as broadcasts, and runs its read, write and
 * descriptor queues one request at a time. When a read, write or descriptor write completes, the
 * head of its queue is removed and the new head is issued, so the head stands for the request in
 * flight. Once the read queue is empty and notifications are not yet flagged, they are enabled and
 * that is broadcast. A new connection starts service discovery, and only a successful discovery is
 * broadcast.
 */
package com.example.ti.wdmm;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothProfile;

/*** BLUETOOTH --- CALLBACKS *************************************************

This is an implementation of the callback methods that run when an event occurs with a BT LE
interaction.

 *****************************************************************************/

class BleGattCallback extends BluetoothGattCallback
{
    final BLEService service;

    BleGattCallback(BLEService service)
    {
        super();
        this.service = service;
    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c)
    {
        service.broadcastCharacteristic("com.example.ti.wdmmFuelGauge.ACTION_DATA_AVAILABLE", c);
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, int status)
    {
        // The finished read is still at the head, so it is removed whatever the status; a failed
        // read is dropped without a broadcast.
        service.readQueue.remove();
        if(status == BluetoothGatt.GATT_SUCCESS)
        {
            service.broadcastCharacteristic("com.example.ti.wdmmFuelGauge.ACTION_DATA_AVAILABLE", c);
        }
        if(service.readQueue.size() > 0)
        {
            service.bluetoothGatt.readCharacteristic(service.readQueue.element());
        }
        else if(!service.notificationsEnabled)
        {
            // Reached only after the last queued read, and only while notificationsEnabled is
            // false.
            service.enableNotifications();
            service.broadcast("com.example.ti.wdmmFuelGauge.ACTION_NOTIFICATIONS_ENABLED");
        }
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status)
    {
        // The size checks keep both removes off an empty queue; a characteristic and its value are
        // queued in step, one value per write.
        if(service.writeQueue.size() != 0)
        {
            service.writeQueue.remove();
        }
        if(service.writeValueQueue.size() != 0)
        {
            service.writeValueQueue.remove();
        }
        if(service.writeQueue.size() > 0)
        {
            service.writeCharacteristic(service.writeQueue.element(), 0, service.writeValueQueue.element());
        }
    }

    @Override
    public void onConnectionStateChange(BluetoothGatt g, int status, int newState)
    {
        if(newState == BluetoothProfile.STATE_CONNECTED)
        {
            service.broadcast("com.example.ti.wdmmFuelGauge.ACTION_GATT_CONNECTED");
            // Discovery starts as soon as the link is up; its result comes back through
            // onServicesDiscovered.
            service.bluetoothGatt.discoverServices();
        }
        else if(newState == BluetoothProfile.STATE_DISCONNECTED)
        {
            service.broadcast("com.example.ti.wdmmFuelGauge.ACTION_GATT_DISCONNECTED");
        }
    }

    @Override
    public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status)
    {
        // Descriptor writes are chained the same way as reads: drop the finished head, then write
        // the next one.
        service.descriptorQueue.remove();
        if(service.descriptorQueue.size() > 0)
        {
            service.bluetoothGatt.writeDescriptor(service.descriptorQueue.element());
        }
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt g, int status)
    {
        if(status == BluetoothGatt.GATT_SUCCESS)
        {
            service.broadcast("com.example.ti.wdmmFuelGauge.ACTION_GATT_SERVICES_DISCOVERED");
        }
    }
}
