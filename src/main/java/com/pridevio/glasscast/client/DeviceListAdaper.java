/*
 * Adapter for the device ListView that keeps glasses-class devices in its own list instead of
 * ArrayAdapter's storage, which is why getItem, getCount and clear are overridden together.
 * DeviceFinder reaches it through updateDevice and through the location listener, which looks up
 * an existing entry by Bluetooth address. Each row shows the device name plus the colour and text
 * of its current status, and row clicks are passed on to the ListView as item clicks.
 */
package com.pridevio.glasscast.client;

import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.pridevio.glasscast.client.bdm.MyBluetoothDevice;
import com.pridevio.glasscast.dbm.DeviceFinder;

import java.util.ArrayList;

public class DeviceListAdaper extends ArrayAdapter<MyBluetoothDevice>
		implements DeviceFinder.DeviceFinderListener {

	/**
	 * Compares addresses ignoring case and returns the first match, or null when the device is not
	 * listed yet.
	 */
	private DeviceLocationListener dlocationL = new DeviceLocationListener() {

		@Override
		public MyBluetoothDevice getDeviceLocation(BluetoothDevice bd) {

			MyBluetoothDevice mbd = null;
			for (MyBluetoothDevice entry : boundedDevice) {
				if (entry.getDevice().getAddress()
						.equalsIgnoreCase(bd.getAddress())) {
					mbd = entry;
					break;
				}
			}
			return mbd;
		}
	};

	public interface DeviceLocationListener {
		MyBluetoothDevice getDeviceLocation(BluetoothDevice bd);
	}

	private ArrayList<MyBluetoothDevice> boundedDevice = new ArrayList<MyBluetoothDevice>();
	LayoutInflater layoutInf;

	public DeviceListAdaper(Context context, int textViewResourceId) {
		super(context, textViewResourceId);
		layoutInf = LayoutInflater.from(context);
	}

	public DeviceLocationListener getDevicaLocationListener() {
		return dlocationL;
	}

	/**
	 * Upserts by address. A device already at index 2 is replaced at index 2, so the order is
	 * kept, while a new address is appended. Non-glasses devices change nothing, though the view
	 * is still refreshed.
	 */
	@Override
	public void updateDevice(MyBluetoothDevice mbd) {
		if (mbd.getDevice().getBluetoothClass().getDeviceClass() == BluetoothClass.Device.WEARABLE_GLASSES) {
			MyBluetoothDevice tempDevice = dlocationL.getDeviceLocation(mbd
					.getDevice());
			if (tempDevice == null) {
				boundedDevice.add(mbd);
			} else {
				int index = boundedDevice.indexOf(tempDevice);
				boundedDevice.set(index, mbd);
			}
		}
		notifyDataSetChanged();
	}

	@Override
	public MyBluetoothDevice getItem(int position) {
		return boundedDevice.get(position);
	}

	@Override
	public void clear() {
		boundedDevice.clear();
		super.clear();
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return boundedDevice.size();
	}

	@Override
	public View getView(final int position, View convertView, final ViewGroup parent) {

		// Reuses the inflated row through its DeviceHolder tag so findViewById runs only when a
		// row is first inflated.
		MyBluetoothDevice mdb = getItem(position);
		DeviceHolder dv;
		if (convertView == null) {
			convertView = layoutInf.inflate(R.layout.device_layout, null);
			dv = new DeviceHolder();
			dv.nameTv = convertView.findViewById(R.id.devideName);
			dv.statusTv = convertView.findViewById(R.id.status);
			convertView.setTag(dv);
		} else {
			dv = ((DeviceHolder) convertView.getTag());
		}
		dv.nameTv.setText(mdb.getDevice().getName());

		MyBluetoothDevice.Status status = mdb.getCurrentStatus();
		dv.statusTv.setTextColor(status.getColor());
		dv.statusTv.setText(status.getMessage());
		// The row's own click listener re-issues the click as a ListView item click, so the
		// activity's onItemClick still runs.
		convertView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (parent instanceof ListView) {
					((ListView) parent).performItemClick(v, position,
							getItemId(position));
				}
			}
		});
		return convertView;
	}

	static class DeviceHolder {
		TextView nameTv;
		TextView statusTv;
	}

}
