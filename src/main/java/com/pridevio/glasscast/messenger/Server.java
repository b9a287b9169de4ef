/*
 * Thread that listens for one RFCOMM connection under the service name glasscast, wraps the
 * accepted socket in a BConnector and relays its connection state. It is that connector's
 * listener: on connect it attaches the Handler from setHandler to the communicator, then tells its
 * own listener.
 */
package com.pridevio.glasscast.messenger;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.os.Handler;
import android.util.Log;

import java.io.IOException;
import java.util.UUID;

public class Server extends Thread implements BConnector.IConnected {

	private final String NAME = "glasscast";
	private BluetoothServerSocket serverConnection;
	private final String TAG = "server";
	private UUID uuid = UUID.fromString("fa87c0d0-afac-11de-8a39-0800200c9a66");
	private BConnector.IConnected connectionListener;
	private BConnector mClient;
	private Handler hl;
	BluetoothAdapter mbp;
	public interface ErrorListener {
		public void onError(String pE);
	}
	/**
	 * Sends non-empty error text to the connected client, once a client exists.
	 */
	ErrorListener el = new ErrorListener() {

		@Override
		public void onError(String pE) {
			if(pE != null && pE.length() != 0) {
				if(mClient != null) {
					mClient.getComminicator().send(pE.getBytes());
				}
			}
		}
	};
	public Server(BluetoothAdapter bp) {
		this.mbp = bp;
		initServer(mbp);
	}

	private void initServer(BluetoothAdapter bp) {
		BluetoothServerSocket serverConnectionTmp = null;
		try {
			serverConnectionTmp = bp.listenUsingRfcommWithServiceRecord(NAME,
					uuid);
		} 
		catch (IOException e) { 
		}
		this.serverConnection = serverConnectionTmp;
	}

	public void setConnectionListener(BConnector.IConnected connectionListener) {
		this.connectionListener = connectionListener;
	}

	@Override
	public void connectionUpdate(boolean isConnected) {
		if(isConnected) {
			if(mClient != null) {
			// The handler is read here, so setHandler must be called before a client connects for
			// its messages to arrive there.
			mClient.getComminicator().setMessageHandler(hl);
				Log.e(TAG, "-->> client connected");
				if(connectionListener != null) {
					connectionListener.connectionUpdate(isConnected);
				}
			}
		} else if(connectionListener != null) {
			connectionListener.connectionUpdate(isConnected);
		}
	}


	/**
	 * initServer runs again if the socket could not be made in the constructor.
	 */
	public void run() {
		if (serverConnection == null) {
			synchronized (this) {
				initServer(mbp);
			}
		}  

		Log.e(TAG, "-->> waiting for connection");

		try {
			if (serverConnection == null) {
				throw new IOException("Could not listen for " + NAME);
			}
			// accept blocks until one client connects; the thread then ends, so each run serves
			// one client.
			BluetoothSocket accept = serverConnection.accept();
			// mClient is assigned before start, so it is non-null when the connector calls
			// connectionUpdate.
			mClient = new BConnector(accept);
			mClient.setConnectionListener(this);
			mClient.start();
			Log.e(TAG, "-->> connected for comunication" + accept.getRemoteDevice().getName());
			
		} catch (IOException e) {
			// A failed listen or accept tells the listener it is not connected.
			connectionUpdate(false);
		}
	}

	public BConnector getRemoteClient() {
		return mClient;
	}

	public void setHandler(Handler hl) {
		Log.e(TAG, "Setting message handler");
		this.hl = hl;
	}

	/**
	 * Closing the server socket also makes a blocked accept throw, which reports not connected.
	 */
	public void close() {
		if(serverConnection != null) {
			try {
				serverConnection.close();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				serverConnection = null;
			}
		}
		if(mClient != null) {
			mClient.close();
			mClient = null;
		}
	}

}
