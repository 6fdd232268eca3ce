package com.example.ti.wdmm;

import android.bluetooth.BluetoothDevice;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import app.wdmm.ti.wdmm_v1.R;

import java.util.ArrayList;

/*** LAYOUT ADAPTER FOR THE VIEW OF SCANNED BLUETOOTH DEVICES ***************************/

// Adapter for holding devices found through scanning.
class DeviceListAdapter extends BaseAdapter
{
    final Scan scan;

    private ArrayList<BluetoothDevice> devices;
    private LayoutInflater inflater;

    public DeviceListAdapter(Scan scan)
    {
        super();
        this.scan = scan;
        devices = new ArrayList<>();
        inflater = scan.getLayoutInflater();
    }

    public BluetoothDevice getDevice(int position)
    {
        // Throws IndexOutOfBoundsException for a position outside the list.
        return devices.get(position);
    }

    public void clear()
    {
        devices.clear();
    }

    public void addDevice(BluetoothDevice device)
    {
        // contains relies on BluetoothDevice.equals, which compares addresses, so repeated scan
        // reports of one device give one row.
        if(!devices.contains(device))
        {
            devices.add(device);
        }
    }

    @Override
    public int getCount()
    {
        return devices.size();
    }

    @Override
    public Object getItem(int i)
    {
        return devices.get(i);
    }

    @Override
    public long getItemId(int i)
    {
        // Ids are positions, so they change whenever the list is cleared or reordered.
        return i;
    }

    @Override
    // Each row is inflated from the scan layout and shows the device's name, address and
    // pairing state.
    public View getView(int i, View v, ViewGroup vg)
    {
        // A reused row keeps its ViewHolder in its tag.
        if(v == null)
        {
            v = inflater.inflate(R.layout.scan, null);
            // The holder is also kept on the Scan activity, so it always points at the row most
            // recently bound.
            scan.viewHolder = new DeviceViewHolder();
            scan.viewHolder.deviceAddress = (TextView)v.findViewById(R.id.device_address);
            scan.viewHolder.deviceName = (TextView)v.findViewById(R.id.device_name);
            scan.viewHolder.devicePaired = (TextView)v.findViewById(R.id.device_paired);
            v.setTag(scan.viewHolder);
        }
        else
        {
            scan.viewHolder = (DeviceViewHolder) v.getTag();
        }
        // This is where the name of the device established on the ViewHolder object gets set.
        BluetoothDevice device = devices.get(i);
        final String deviceName = device.getName();
        scan.viewHolder.devicePaired.setText("");
        // A null or empty name shows the unknown-device text instead.
        if(deviceName != null && deviceName.length() > 0)
        {
            scan.viewHolder.deviceName.setText(deviceName);
            if(device.getBondState() == BluetoothDevice.BOND_BONDED)
            {
                scan.viewHolder.devicePaired.setText(R.string.paired);
            }
        }
        else
        {
            scan.viewHolder.deviceName.setText(R.string.unknown_device);
        }
        // This is where the address of the device established on the ViewHolder object gets set.
        scan.viewHolder.deviceAddress.setText(device.getAddress());
        return v;
    }
}
