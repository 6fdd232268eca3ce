/*
 * Wraps one GATT connection as a bound Android service: initialize gets the adapter, connect opens
 * or reuses the link with BleGattCallback as its event sink, and the other methods send reads,
 * writes and notification setups over that link. Reads and descriptor writes go into queues, and
 * only the head entry is sent, so one request of each kind is in flight at a time.
 * broadcastCharacteristic decodes incoming values and sends them as broadcast Intents. The caller
 * chooses the action, and the characteristic UUID picks the extra key. Calls made before
 * initialize or after close return early without error.
 */
package com.example.ti.wdmm;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.nio.LongBuffer;
import java.nio.ShortBuffer;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.UUID;

public class BLEService extends Service{
	private BluetoothManager bluetoothManager;
	private BluetoothAdapter bluetoothAdapter;
	/**
	 * Address given to the last successful connect; connect compares against it to reuse
	 * bluetoothGatt instead of opening a new link.
	 */
	private String deviceAddress;
	/**
	 * Set true at the end of enableNotifications; nothing in this class sets it back to false.
	 */
	boolean notificationsEnabled = false;
	/**
	 * Null until connect succeeds and again after close; most methods return early while it is
	 * null.
	 */
	BluetoothGatt bluetoothGatt;

		
    /**
     * Pending reads in request order; the head is the read already sent to the device.
     */
    public Queue<BluetoothGattCharacteristic> readQueue = new LinkedList<BluetoothGattCharacteristic>(); 
    /**
     * Pending descriptor writes, kept by the same rule: the head is the write already in flight.
     */
    Queue<BluetoothGattDescriptor> descriptorQueue = new LinkedList<BluetoothGattDescriptor>();
    public Queue<BluetoothGattCharacteristic> writeQueue = new LinkedList<>();
    public Queue<byte[]> writeValueQueue = new LinkedList<>();
	  
	/**
	 * Appends the descriptor and sends it only when it is the sole entry, meaning no descriptor
	 * write was pending; otherwise it waits behind the head. The value must already be set on the
	 * descriptor before this call.
	 */
	private void writeDesciptorQueued(BluetoothGattDescriptor d)
	{
		descriptorQueue.add(d);
		if(descriptorQueue.size() == 1)
			bluetoothGatt.writeDescriptor(d);
	}


	/**
	 * Created with a reference to this service and passed to connectGatt in connect, so it
	 * receives the events of each link this service opens.
	 */
	private final BluetoothGattCallback gattCallback = new BleGattCallback(this);

	/**
	 * Sends an Intent that carries only the action, with no extras.
	 */
	final void broadcast(final String action){
		sendBroadcast(new Intent(action));
	}

	/**
	 * Takes the control service from index 3 and the optional one from index 4 of the discovered
	 * list, so it depends on service order and must run after discovery. A list with only four
	 * services leaves fuelGaugeService null and skips that block.
	 */
	public void enableNotifications(){
		BluetoothGattService controlService = getServices().get(3);
		BluetoothGattService fuelGaugeService = null;
		try{
			 fuelGaugeService = getServices().get(4);
		}catch (Exception e){
			e.printStackTrace();
		}

		// Each setNotification call queues one descriptor write, so the five control and ten fuel
		// gauge subscriptions go out one at a time in this order.
		setNotification(
				controlService.getCharacteristic(UUID.fromString("f000db7f-0451-4000-b000-000000000000")),
				true);
		setNotification(
				controlService.getCharacteristic(UUID.fromString("f00076ff-0451-4000-b000-000000000000")),
				true);
		setNotification(
				controlService.getCharacteristic(UUID.fromString("f000fc10-0451-4000-b000-000000000000")),
				true);
		setNotification(
				controlService.getCharacteristic(UUID.fromString("f0001f2b-0451-4000-b000-000000000000")),
				true);
		setNotification(
				controlService.getCharacteristic(UUID.fromString("f000de2f-0451-4000-b000-000000000000")),
				true);

		if(fuelGaugeService != null){
			setNotification(
					fuelGaugeService.getCharacteristic(UUID.fromString("f0002cec-0451-4000-b000-000000000000")),
					true);
			setNotification(
					fuelGaugeService.getCharacteristic(UUID.fromString("f000ce36-0451-4000-b000-000000000000")),
					true);
			setNotification(
					fuelGaugeService.getCharacteristic(UUID.fromString("f000dd2a-0451-4000-b000-000000000000")),
					true);
			setNotification(
					fuelGaugeService.getCharacteristic(UUID.fromString("f000316d-0451-4000-b000-000000000000")),
					true);
			setNotification(
					fuelGaugeService.getCharacteristic(UUID.fromString("f000b77b-0451-4000-b000-000000000000")),
					true);
			setNotification(
					fuelGaugeService.getCharacteristic(UUID.fromString("f000927a-0451-4000-b000-000000000000")),
					true);
			setNotification(
					fuelGaugeService.getCharacteristic(UUID.fromString("f000f2c0-0451-4000-b000-000000000000")),
					true);
			setNotification(
					fuelGaugeService.getCharacteristic(UUID.fromString("f0000b44-0451-4000-b000-000000000000")),
					true);
			setNotification(
					fuelGaugeService.getCharacteristic(UUID.fromString("f00026a5-0451-4000-b000-000000000000")),
					true);
			setNotification(
					fuelGaugeService.getCharacteristic(UUID.fromString("f0006fed-0451-4000-b000-000000000000")),
					true);
		}
		// Set as soon as the writes are queued, not when the device confirms them.
		notificationsEnabled = true;
	}
		/**
		 * The same binder instance is returned by onBind to each client.
		 */
		private final IBinder binder = new BleBinder(this);

	public BLEService() {
	}

	/**
     * Read data from a BLE device. Read request it is unable to run in parallel.
     * Multiple read request are stored in a queue and it returns the data of one read request 
     * before it starts with the next.
     * 
     * @param characteristic The characteristic to read from.
     */
    public void readCharacteristicQueued(BluetoothGattCharacteristic characteristic) {
        if (bluetoothAdapter == null || bluetoothGatt == null) {
            return;
        }
        readQueue.add(characteristic);
        // Only a queue that was empty before this add starts a read; otherwise the request waits
        // behind the one in flight. If initialize has not succeeded or no link exists, the request
        // is dropped rather than queued.
        if(readQueue.size() == 1)
            bluetoothGatt.readCharacteristic(characteristic);
        
    }
    
    /**
     * Writes one characteristic at once, with no queue. The six UUIDs below take float_b as the
     * raw value. Every other characteristic gets type as one unsigned byte at offset 0, so only
     * its low eight bits are sent (300 goes out as 44) and float_b is ignored. Both paths ask for
     * a write with response.
     */
    public void writeCharacteristic(BluetoothGattCharacteristic characteristic, int type, byte[] float_b){
    	
    	if (bluetoothAdapter == null || bluetoothGatt == null) {
            return;
        }
        
        /* These six characteristics are written as raw byte arrays carrying float values */
        if((characteristic.getUuid().toString().equals("f0005d3d-0451-4000-b000-000000000000")) || (characteristic.getUuid().toString().equals("f00044b6-0451-4000-b000-000000000000")) || 
        		(characteristic.getUuid().toString().equals("f000db69-0451-4000-b000-000000000000")) || (characteristic.getUuid().toString().equals("f0000602-0451-4000-b000-000000000000")) ||
        		(characteristic.getUuid().toString().equals("f0004084-0451-4000-b000-000000000000")) || (characteristic.getUuid().toString().equals("f000d358-0451-4000-b000-000000000000"))){
        	characteristic.setValue(float_b);
        	characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
        	bluetoothGatt.writeCharacteristic(characteristic);
        }
        else{
	        characteristic.setValue(type, BluetoothGattCharacteristic.FORMAT_UINT8, 0);
	        characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
	        bluetoothGatt.writeCharacteristic(characteristic);
        }
    }

	/**
	 * Sets local notification delivery from the flag, then puts the enable value in the client
	 * configuration descriptor and queues its write so the device starts sending.
	 */
	public void setNotification(BluetoothGattCharacteristic characteristic, boolean enabled)
	{
		if (bluetoothAdapter == null || bluetoothGatt == null)
		{return;}
		bluetoothGatt.setCharacteristicNotification(characteristic, enabled);
		// The descriptor is found by a fixed UUID. Its write goes through the queue rather than
		// directly, because another descriptor write may still be in flight.
		BluetoothGattDescriptor clientConfig = characteristic.getDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"));
		clientConfig.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
		writeDesciptorQueued(clientConfig);
	}

	/**
	 * Decodes the characteristic's current value by UUID and broadcasts one Intent with the given
	 * action and one extra; an unknown UUID broadcasts nothing. Single-byte values are read as
	 * UINT8 and most others as 16-bit integers. Every getIntValue read starts at offset 0 and is
	 * little-endian.
	 */
	public void broadcastCharacteristic(final String action, final BluetoothGattCharacteristic characteristic){
		Intent intent = new Intent(action);
		byte[] someByteArray;
		ShortBuffer sb;
		FloatBuffer fb;
		LongBuffer lb;
		long[] longD = null;
		short[] shortD_1 = null;
		short[] shortD_2 = null;
		float[] floatD = null;

		String character_uuid = characteristic.getUuid().toString();
		switch(character_uuid){
		case "f000db7f-0451-4000-b000-000000000000":
			intent.putExtra("com.example.ti.wdmmFuelGauge.M_MODE", characteristic.getIntValue(characteristic.FORMAT_UINT8, 0).intValue());
			sendBroadcast(intent);
		break;
		case "f00076ff-0451-4000-b000-000000000000":
			intent.putExtra("com.example.ti.wdmmFuelGauge.V_RANGE", characteristic.getIntValue(characteristic.FORMAT_UINT8, 0).intValue());
			sendBroadcast(intent);
		break;
		case "f000fc10-0451-4000-b000-000000000000":
			intent.putExtra("com.example.ti.wdmmFuelGauge.CAPTIVATE", characteristic.getIntValue(characteristic.FORMAT_UINT8, 0).intValue());
			sendBroadcast(intent);
		break;
		case "f0009117-0451-4000-b000-000000000000":
			// Battery voltage on the device.
			intent.putExtra("com.example.ti.wdmmFuelGauge.BAT_V", Float.valueOf(characteristic.getIntValue(characteristic.FORMAT_UINT16, 0)));
			sendBroadcast(intent);
		break;
		case "f000a367-0451-4000-b000-000000000000":
			// Battery capacity on the device.
			intent.putExtra("com.example.ti.wdmmFuelGauge.BAT_CAP", characteristic.getIntValue(characteristic.FORMAT_UINT16, 0).intValue());
			sendBroadcast(intent);
		break;
		case "f000de2f-0451-4000-b000-000000000000":
			// Reversing the eight little-endian bytes lets the big-endian ByteBuffer read the
			// value. For example, bytes 10 27 00 00 00 00 00 00 give 0x2710 = 10000. The value
			// must hold at least eight bytes.
			someByteArray = characteristic.getValue();
			byte[] tempByteArray = new byte[8];
			tempByteArray[0] = someByteArray[7];
			tempByteArray[1] = someByteArray[6];
			tempByteArray[2] = someByteArray[5];
			tempByteArray[3] = someByteArray[4];
			tempByteArray[4] = someByteArray[3];
			tempByteArray[5] = someByteArray[2];
			tempByteArray[6] = someByteArray[1];
			tempByteArray[7] = someByteArray[0];
			lb = ByteBuffer.wrap(tempByteArray).asLongBuffer();
			longD = new long[lb.capacity()];
			lb.get(longD);
			intent.putExtra("com.example.ti.wdmmFuelGauge.AC", longD[0]);
			sendBroadcast(intent);
		break;
		case "f0001f2b-0451-4000-b000-000000000000":
			// Read as signed 32-bit, so bytes FF FF FF FF give -1.
			intent.putExtra("com.example.ti.wdmmFuelGauge.DC",characteristic.getIntValue(characteristic.FORMAT_SINT32, 0).intValue());
			sendBroadcast(intent);
		break;
		case "f000f2c0-0451-4000-b000-000000000000":
			// SINT16 here, so a wire value above 32767 comes out negative.
			intent.putExtra("com.example.ti.wdmmFuelGauge.FG_FULL_AVAILABLE_CAPACITY",characteristic.getIntValue(characteristic.FORMAT_SINT16, 0).intValue());
			sendBroadcast(intent);
		break;
		case "f000927a-0451-4000-b000-000000000000":
			intent.putExtra("com.example.ti.wdmmFuelGauge.FG_REMAINING_CAPACITY",characteristic.getIntValue(characteristic.FORMAT_SINT16, 0).intValue());
			sendBroadcast(intent);
		break;
		case "f000b77b-0451-4000-b000-000000000000":
			intent.putExtra("com.example.ti.wdmmFuelGauge.FG_AVG_CURRENT",characteristic.getIntValue(characteristic.FORMAT_SINT16, 0).intValue());
			sendBroadcast(intent);
		break;
		case "f000ce36-0451-4000-b000-000000000000":
			intent.putExtra("com.example.ti.wdmmFuelGauge.FG_FULL_CHARGE_CAPACITY",characteristic.getIntValue(characteristic.FORMAT_SINT16, 0).intValue());
			sendBroadcast(intent);
		break;
		case "f0002cec-0451-4000-b000-000000000000":
			intent.putExtra("com.example.ti.wdmmFuelGauge.AVG_POWER",characteristic.getIntValue(characteristic.FORMAT_SINT16, 0).intValue());
			sendBroadcast(intent);
		break;
		case "00002a26-0000-1000-8000-00805f9b34fb":
			// The whole value from offset 0 is read as a string.
			intent.putExtra("com.example.ti.wdmmFuelGauge.VERSION", characteristic.getStringValue(0));
			sendBroadcast(intent);
		break;
		case "f0000b44-0451-4000-b000-000000000000":
			intent.putExtra("com.example.ti.wdmmFuelGauge.FG_VOLTAGE", characteristic.getIntValue(characteristic.FORMAT_UINT16, 0).intValue());
			sendBroadcast(intent);
		break;
		case "f000dd2a-0451-4000-b000-000000000000":
			intent.putExtra("com.example.ti.wdmmFuelGauge.FG_STATE_HEALTH",characteristic.getIntValue(characteristic.FORMAT_UINT16, 0).intValue());
			sendBroadcast(intent);
		break;
		case "f000316d-0451-4000-b000-000000000000":
			intent.putExtra("com.example.ti.wdmmFuelGauge.FG_STATE_CHARGE",characteristic.getIntValue(characteristic.FORMAT_UINT16, 0).intValue());
			sendBroadcast(intent);
		break;
		case "f00026a5-0451-4000-b000-000000000000":
			intent.putExtra("com.example.ti.wdmmFuelGauge.FG_NOM_AVAILABLE_CAPACITY",characteristic.getIntValue(characteristic.FORMAT_UINT16, 0).intValue());
			sendBroadcast(intent);
		break;
		case "f0006fed-0451-4000-b000-000000000000":
			intent.putExtra("com.example.ti.wdmmFuelGauge.FG_FLAGS",characteristic.getIntValue(characteristic.FORMAT_UINT16, 0).intValue());
			sendBroadcast(intent);
		break;
		case "f000f0f3-0451-4000-b000-000000000000":
			intent.putExtra("com.example.ti.wdmmFuelGauge.FG_TEMPERATURE",characteristic.getIntValue(characteristic.FORMAT_UINT16, 0).intValue());
			sendBroadcast(intent);
		break;
		case "f0005d3d-0451-4000-b000-000000000000":
		case "f00044b6-0451-4000-b000-000000000000":
		case "f000db69-0451-4000-b000-000000000000":
		case "f0000602-0451-4000-b000-000000000000":
		case "f0004084-0451-4000-b000-000000000000":
		case "f000d358-0451-4000-b000-000000000000":
			// The value must hold at least twelve bytes: a little-endian float at 8..11 and two
			// little-endian 16-bit values at 4..5 and 0..1.
			someByteArray = characteristic.getValue();
			byte[] tempArray1 = new byte[4];
			byte[] tempArray2 = new byte[4];
			byte[] tempArray3 = new byte[4];
			// Float value from bytes 8..11, byte order reversed.
			tempArray1[0] = someByteArray[11];
			tempArray1[1] = someByteArray[10];
			tempArray1[2] = someByteArray[9];
			tempArray1[3] = someByteArray[8];
			fb = ByteBuffer.wrap(tempArray1).asFloatBuffer();
			floatD = new float[fb.capacity()];
			fb.get(floatD);
			// First short value from bytes 4..7, byte order reversed.
			tempArray2[0] = someByteArray[7];
			tempArray2[1] = someByteArray[6];
			tempArray2[2] = someByteArray[5];
			tempArray2[3] = someByteArray[4];
			sb = ByteBuffer.wrap(tempArray2).asShortBuffer();
			shortD_1 = new short[sb.capacity()];
			sb.get(shortD_1);
			// Second short value from bytes 0..3, byte order reversed.
			tempArray3[0] = someByteArray[3];
			tempArray3[1] = someByteArray[2];
			tempArray3[2] = someByteArray[1];
			tempArray3[3] = someByteArray[0];
			sb = ByteBuffer.wrap(tempArray3).asShortBuffer();
			shortD_2 = new short[sb.capacity()];
			sb.get(shortD_2);

			// Index 1 of each short pair holds the original bytes 5,4 and 1,0, so bytes 2..3 and
			// 6..7 are dropped. For example, bytes 0..1 = 07 00, 4..5 = 34 12 and 8..11 = 00 00 C0
			// 3F give "1.5,4660,7,", trailing comma included.
			String floatNshort = String.valueOf(floatD[0]) + "," + String.valueOf(shortD_1[1]) + "," + String.valueOf(shortD_2[1]) + ",";
			
			// The six UUIDs share this string format; only the extra key differs.
			switch (character_uuid){
			case "f0005d3d-0451-4000-b000-000000000000":
				intent.putExtra("com.example.ti.wdmmFuelGauge.V_CONSTANT_1",floatNshort);
				break;
			case "f00044b6-0451-4000-b000-000000000000":
				intent.putExtra("com.example.ti.wdmmFuelGauge.V_CONSTANT_2",floatNshort);
				break;
			case "f000db69-0451-4000-b000-000000000000":
				intent.putExtra("com.example.ti.wdmmFuelGauge.V_CONSTANT_3",floatNshort);
				break;
			case "f0000602-0451-4000-b000-000000000000":
				intent.putExtra("com.example.ti.wdmmFuelGauge.V_CONSTANT_4",floatNshort);
				break;
			case "f0004084-0451-4000-b000-000000000000":
				intent.putExtra("com.example.ti.wdmmFuelGauge.C_CONSTANT_1",floatNshort);
				break;
			case "f000d358-0451-4000-b000-000000000000":
				intent.putExtra("com.example.ti.wdmmFuelGauge.C_CONSTANT_2",floatNshort);
				break;
			default:
				break;
			}
			
			sendBroadcast(intent);
		break;
		default:
			break;
		}
	}

	/**
	 * Returns true once connectGatt has started, before the link is up; the outcome arrives
	 * through gattCallback. Repeating the last address while a GATT object exists reconnects that
	 * object instead of creating a second one. autoConnect is false, so a direct connection
	 * attempt is made.
	 */
	public boolean connect(final String address)
	{
		if ((bluetoothAdapter == null) || (address == null))
		{return false;}

		if ((deviceAddress != null) && (address.equals(deviceAddress))
				&& (bluetoothGatt != null)) {
			return bluetoothGatt.connect();
		}
		BluetoothDevice device = bluetoothAdapter.getRemoteDevice(address);
		if(device == null)
		{return false;}
		bluetoothGatt = device.connectGatt(this, false, gattCallback);
		deviceAddress = address;
		return true;
	}

	/**
	 * Must succeed before connect and the request methods do anything, since they return early
	 * while bluetoothAdapter is null. The manager is cached, but the adapter is fetched again on
	 * every call.
	 */
	public boolean initialize()
	{
		if (bluetoothManager == null)
		{
			bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
			if (bluetoothManager == null)
			{return false;}
		}
		bluetoothAdapter = bluetoothManager.getAdapter();
		if (bluetoothAdapter == null)
		{return false;}
		return true;
	}

	/**
	 * Drops the link but keeps bluetoothGatt, so connect with the same address can reuse it; close
	 * is what releases it.
	 */
	public void disconnect() {
		if ((bluetoothAdapter == null) || (bluetoothGatt == null)) {
			return;
		}
		bluetoothGatt.disconnect();
	}

	/**
	 * Releases the GATT client and clears the field. After this the request methods return early,
	 * and connect opens a new link.
	 */
	public void close()
	{
		if (bluetoothGatt == null) {
			return;
		}
		bluetoothGatt.close();
		bluetoothGatt = null;
	}

	/**
	 * Null when no link exists; otherwise the services from the last discovery, which is empty
	 * before discovery finishes.
	 */
	public List<BluetoothGattService> getServices() {
		if (bluetoothGatt == null) {
			return null;
		}
		return bluetoothGatt.getServices();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}


	@Override
	public boolean onUnbind(Intent intent)
	{
		// The link is closed when a client unbinds, so a later bind must call connect again.
		close();
		return super.onUnbind(intent);
	}
}
