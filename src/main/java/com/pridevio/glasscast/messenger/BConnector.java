/*
 * Owns one RFCOMM socket and, as a thread, connects it if needed and then starts a BCommunicator
 * on it. A socket passed in is treated as already connected; one built from a device is connected
 * in run. Listeners hear true once the communicator starts and false when close runs, while errors
 * go to the error listener.
 */
package com.pridevio.glasscast.messenger;

import android.bluetooth.BluetoothSocket;
import android.util.Log;

import com.pridevio.glasscast.client.ListenerFactory;
import com.pridevio.glasscast.client.bdm.MyBluetoothDevice;

import java.io.IOException;
import java.util.UUID;

public class BConnector extends Thread {
	private static String TAG = "client";
	private final BluetoothSocket connector;
	private UUID uuid = UUID.fromString("fa87c0d0-afac-11de-8a39-0800200c9a66");

	public interface IConnected {
		public void connectionUpdate(boolean isConnected);
	}
	private IConnected connectionListener;
	private boolean isConnected;
	private ListenerFactory.ErrorListner errorListener;
	public BConnector(BluetoothSocket pConnect) {
		this.connector = pConnect;
		// An accepted socket is already connected, so run skips connect.
		isConnected = true;
	}

	private IOException socketError;
	/**
	 * Client side: opens an RFCOMM socket to this device's service record. No error listener can
	 * be set yet, so a failure here is kept and passed on when run starts.
	 */
	public BConnector(MyBluetoothDevice PDevice) {
		BluetoothSocket tmp = null;
		try {
			tmp = PDevice.getDevice().createRfcommSocketToServiceRecord(
					uuid);
		} catch (IOException e) {
			socketError = e;
			sendError(e);
		}
		connector = tmp;
	}

	private BCommunicator mComminicatior;

	public void setErrorListener(ListenerFactory.ErrorListner pListener) {
		this.errorListener = pListener;
	}

	private void sendError(Exception e) {
		if(errorListener != null) {
			errorListener.onError(e);
		}
		
	}

	public void setConnectionListener(IConnected pConnected) {
		this.connectionListener = pConnected;
	}


	/**
	 * connect blocks until it succeeds or fails; on failure close notifies false before the error
	 * listener gets the exception, and no communicator starts.
	 */
	public void run() {
		Log.e(TAG, "start connection --> " + isConnected);
		try {
			if(!isConnected) {
				if(connector == null) {
					throw socketError;
				}
				connector.connect();
			}
		} catch (IOException connectException) {
			Log.e(TAG, "IOException -->> "+ connectException.getMessage());
			close();
			sendError(connectException);
			return;
		}
		Log.e(TAG, "communicator");
		startCommunication(connector);
	}

	/**
	 * The communicator exists before the listener hears true, so getComminicator is non-null
	 * inside that callback.
	 */
	private void startCommunication(BluetoothSocket pConnector) {
		mComminicatior = new BCommunicator(pConnector);
		mComminicatior.start();
		updateConnection(true);
	}

	public BCommunicator getComminicator() {
		return mComminicatior;
	}

	private void updateConnection(boolean isConnect) {
		if(connectionListener != null) {
			connectionListener.connectionUpdate(isConnect);
		}
	}

	/**
	 * Bytes use the platform default charset; nothing is sent before the communicator starts.
	 */
	public void send(StringBuilder contentSB) {
		if( contentSB != null && contentSB.toString()!=null && mComminicatior != null) {
			mComminicatior.send(contentSB.toString().getBytes());
			Log.e(TAG, "->>" + contentSB.toString());
		}
	}
	
	/**
	 * The listener is cleared after the false notification, so a second close does not notify
	 * again.
	 */
	public void close() {
		try {
			if(connector != null) {
				connector.close();
			}
			if(mComminicatior != null) {
				mComminicatior.close();
			}
		} catch (IOException e) { 
		} finally {
			Log.e(TAG, "close -->> " );
			updateConnection(false);
			connectionListener = null;
		}
	}

}
