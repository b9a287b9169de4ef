/*
 * Turns Bluetooth system broadcasts into device updates for listeners. After
 * serviceRegister(context, true), onReceive turns adapter and device intents into messages on the
 * deviceReciver Handler, which calls the listeners on that Handler's looper. startBluetooth starts
 * discovery or enables the adapter, and when the adapter reports it is on, the handler reports
 * bonded devices again and starts discovery.
 */
package com.pridevio.glasscast.dbm;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.pridevio.glasscast.client.DeviceListAdaper;
import com.pridevio.glasscast.client.ListenerFactory;
import com.pridevio.glasscast.client.bdm.MyBluetoothDevice;

import java.util.Iterator;
import java.util.Set;
import java.util.UUID;

public class DeviceFinder extends BroadcastReceiver {

	private UUID uuid = UUID.fromString("fa87c0d0-afac-11de-8a39-0800200c9a66");
	/**
	 * Message codes from onReceive to deviceReciver; they only need to differ from each other.
	 */
	private final static int ENABLED = 0;
	private final static int FOUND = 1;
	private final static int CONNECTED = 2;
	private final static int DISCONNECTED = 3;
	private final static int DISCOVERY_FINISHED = 4;

	private BluetoothAdapter mBluetoothAdapter;
	private IntentFilter mFilter;
	private Set<BluetoothDevice> boundDevice;
	private DeviceFinderListener deviceListener;
	private BluetootEnableListener mBListener;
	/**
	 * When set, it maps a platform device to an existing wrapper, so found and connected flags are
	 * set on that instance.
	 */
	private DeviceListAdaper.DeviceLocationListener deviceLocation;

	ListenerFactory.ConnectionListener connectionListner;



	public interface DeviceFinderListener {
		public void updateDevice(MyBluetoothDevice pBd);
	}
	public interface BluetootEnableListener {
		public void bluetoothEnable(boolean isEnabled);
	}

	public BluetoothAdapter getBluetoothAdapter() {
		return mBluetoothAdapter;
	}
	
	/**
	 * Stores the listener and at once reports every bonded device to it as a new wrapper; it needs
	 * a non-null adapter, which getDefaultAdapter gives only on hardware with Bluetooth.
	 */
	public void setDeviceListener(DeviceFinderListener pDfl) {
		deviceListener = pDfl;
		boundDevice = mBluetoothAdapter.getBondedDevices();
		if(boundDevice != null) {
			Iterator<BluetoothDevice> it = boundDevice.iterator();
			while (it.hasNext()) {
				BluetoothDevice bd = it.next();
				pDfl.updateDevice(new MyBluetoothDevice(bd));
			}
			
		}
	}

	public void setDeviceLocationListener(DeviceListAdaper.DeviceLocationListener pDl) {
		deviceLocation = pDl;
	}

	public void setConnectionListner(ListenerFactory.ConnectionListener pConnectionListner) {
		connectionListner = pConnectionListner;
	}

	/**
	 * Built with the object, so messages run on the looper of the constructing thread, which must
	 * have one.
	 */
	Handler deviceReciver = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// The adapter just turned on, so bonded devices are reported again and startBluetooth
			// now finds it enabled and starts discovery.
			case ENABLED:
				if(deviceListener != null) {
					setDeviceListener(deviceListener);
				}
				startBluetooth();
				break;
			case CONNECTED:
				if(deviceListener != null) {
					deviceListener.updateDevice((MyBluetoothDevice) msg.obj);
				}
				if(connectionListner != null) {
					connectionListner.connected((MyBluetoothDevice) msg.obj);
				}
				break;
			// A null device tells the listener that the scan has ended.
			case DISCOVERY_FINISHED:
				mBluetoothAdapter.cancelDiscovery();
				if(deviceListener != null) {
					deviceListener.updateDevice(null);
				}
				break;
			case FOUND:
			case DISCONNECTED:
				if(deviceListener != null) {
					deviceListener.updateDevice((MyBluetoothDevice) msg.obj);
				}
				break;
			}
		}
	};

	public DeviceFinder(BluetootEnableListener pListener) {
		mBListener = pListener;
		init();
	}

	/**
	 * The enable listener hears the current state first; on an enabled adapter a running scan is
	 * cancelled so each call starts a fresh one, while a disabled adapter is switched on and later
	 * arrives as ACTION_STATE_CHANGED.
	 */
	public void startBluetooth() {
		if (mBluetoothAdapter != null) {
			if(mBListener != null) {
				mBListener.bluetoothEnable(mBluetoothAdapter.isEnabled());
			}
			if (mBluetoothAdapter.isEnabled()) {
				if(mBluetoothAdapter.isDiscovering()) {
					mBluetoothAdapter.cancelDiscovery();
				}
				mBluetoothAdapter.startDiscovery();
			} else {
				mBluetoothAdapter.enable();
			}
		}
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent.getAction().equalsIgnoreCase(
				BluetoothAdapter.ACTION_DISCOVERY_FINISHED)) {
			Log.e("Search finished", "Search finished");
			deviceReciver.obtainMessage(DISCOVERY_FINISHED).sendToTarget();
		} else if (intent.getAction().equalsIgnoreCase(
				BluetoothAdapter.ACTION_STATE_CHANGED)) {
			// Integer.MIN_VALUE as default means a missing extra never matches STATE_ON; other
			// states are ignored.
			int status = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE,
					Integer.MIN_VALUE);
			if (status == BluetoothAdapter.STATE_ON) {
				Log.e("ACTION_STATE_CHANGED", "Bluetooth on");
				deviceReciver.obtainMessage(ENABLED).sendToTarget();
			}

		} else if (intent.getAction().equalsIgnoreCase(
				BluetoothDevice.ACTION_BOND_STATE_CHANGED)) {
			// Bond changes are only logged.
			int bondState = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, -1);
			Log.e(intent.getAction(),bondState + " = BOND_BONDING : " + (bondState==BluetoothDevice.BOND_BONDING) + " ->> Bonded " + (bondState==BluetoothDevice.BOND_BONDED));
		} else {
			// The remaining registered actions are ACTION_FOUND and the two ACL actions, which
			// carry the device in EXTRA_DEVICE.
			BluetoothDevice bd = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
			MyBluetoothDevice mbd = null;
			if(deviceLocation != null && deviceLocation.getDeviceLocation(bd)!=null) {
				mbd = deviceLocation.getDeviceLocation(bd);
			} else {
				mbd = new MyBluetoothDevice(bd);
			}
			Log.e(intent.getAction(), bd.getName() + " ->> " + bd.getAddress() + " ->>" + bd.getBondState());
			if (intent.getAction().equalsIgnoreCase(BluetoothDevice.ACTION_FOUND)) {
				mbd.setFound(true);
				deviceReciver.obtainMessage(FOUND, mbd).sendToTarget();
			} else if(intent.getAction().equalsIgnoreCase(BluetoothDevice.ACTION_ACL_CONNECTED)) {
				Log.e("connected ", bd.getName() + " ");
				mbd.setConnected(true);
				deviceReciver.obtainMessage(CONNECTED, mbd).sendToTarget();
			} else if(intent.getAction().equalsIgnoreCase(BluetoothDevice.ACTION_ACL_DISCONNECTED)) {
				Log.e("disconnected ", bd.getName() + " ");
				// A disconnect clears both flags, so the device no longer counts as found either.
				mbd.setConnected(false);
				mbd.setFound(false);
				deviceReciver.obtainMessage(DISCONNECTED, mbd).sendToTarget();
			}
		}
	}

	private void init() {
		mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		mFilter = new IntentFilter();
		mFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
		mFilter.addAction(BluetoothDevice.ACTION_FOUND);
		mFilter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
		mFilter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
		mFilter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
		mFilter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
	}

	/**
	 * true registers with the filter built in init; false cancels discovery first and needs a
	 * prior register call, since unregistering an unregistered receiver throws.
	 */
	public void serviceRegister(Context pContext, boolean start ) {
		if(start) {
			pContext.registerReceiver(this, mFilter);
		} else {
			mBluetoothAdapter.cancelDiscovery();
			pContext.unregisterReceiver(this);
		}
	}

}
