/*
 * Wraps a BluetoothDevice with connected and found flags set by callers. It maps these, together
 * with the live bond state, to a display Status carrying the colour and text shown in the device
 * list.
 */
package com.pridevio.glasscast.client.bdm;

import android.bluetooth.BluetoothDevice;
import android.graphics.Color;

public class MyBluetoothDevice implements Comparable<MyBluetoothDevice>{

	/**
	 * Each constant fixes a colour int and a label used by the list rows.
	 */
	public enum Status{
		CONNECTED(Color.GREEN,"Ready to use"),DISCONNECTED(Color.GREEN,"Ready to use"),PAIR(Color.MAGENTA,"pairing"),
		FOUND(Color.BLUE,"Found");
		
		private int mColor;
		private String message;

		private Status(int color,String msg) {
			mColor = color;
			message = msg;
		}
		
		public int getColor(){
			return mColor;
		}

		public String getMessage() {
			return message;
		}
		
	}
	
	
	public MyBluetoothDevice(BluetoothDevice pBluetoothDevice) {
		mDevice = pBluetoothDevice;
	}
	
	public BluetoothDevice getDevice() {
		return mDevice;
	}
	public void setFound(boolean isFound) {
		this.isFound = isFound;
	}
	public void setConnected(boolean isConnected) {
		this.isConnected = isConnected;
	}
	


	public boolean isConnected() {
		return isConnected;
	}

	public boolean isFound() {
		return isFound;
	}

	private BluetoothDevice mDevice;
	private boolean isConnected;
	private boolean isFound;

	/**
	 * True only for a completed bond, not while bonding.
	 */
	public boolean isPair() {
		return mDevice.getBondState()==BluetoothDevice.BOND_BONDED;
	}

	/**
	 * Two connected devices are ordered by name. A disconnected one sorts before a connected one.
	 * Two disconnected devices compare equal.
	 */
	@Override
	public int compareTo(MyBluetoothDevice another) {
		if(isConnected()&&another.isConnected()){
			return getDevice().getName().compareTo(another.getDevice().getName());
		}else if(!isConnected()&&another.isConnected()){
			return -1;
		}else if(isConnected()&&!another.isConnected()){
			return 1;
		}
		return 0;
	}

	/**
	 * Checks in priority order: connected, then bonding, then found, else disconnected. A found
	 * device that is mid-bond, for example, shows as pairing.
	 */
	public Status getCurrentStatus() {
		if(isConnected())
			return Status.CONNECTED;
		else if (mDevice.getBondState()==BluetoothDevice.BOND_BONDING) 
			return Status.PAIR;
		else if(isFound) 
			return Status.FOUND;
		else
			return Status.DISCONNECTED;
	}
}
