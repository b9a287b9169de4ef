/*
 * Process-wide singleton that owns the one Bluetooth client connection. createConnection posts to
 * connectH. An unbonded device is first bonded through the createBond method found by reflection,
 * and the connect step runs once DeviceFinder reports that same device via connected; a bonded
 * device connects directly. connectMe starts a BConnector with this manager as its connection and
 * error listener. On success it installs msgHandler on the communicator before telling the
 * activity's listener, and on error it closes the client before calling errorListener. setHandler
 * and setErrorListener must be called before createConnection to take effect.
 */
package com.pridevio.glasscast.client.bdm;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.pridevio.glasscast.client.ListenerFactory;
import com.pridevio.glasscast.messenger.BConnector;
import com.pridevio.glasscast.messenger.BMessageHandler;
import com.pridevio.glasscast.messenger.Server;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class ClientManager implements ListenerFactory.ConnectionListener,BConnector.IConnected,ListenerFactory.ErrorListner{

	private MyBluetoothDevice currentDevice;
	private boolean isCallingAfterPair;
	private static final int BOND = 0;
	private static final int CONNECT = 1;
	private BConnector mclient;
	private BMessageHandler msgHandler;
	private static ClientManager intsance;
	private BConnector.IConnected mConnectionListener;
	private ListenerFactory.ErrorListner errorListener;

	private ClientManager() {
	}

	public static ClientManager getInstance() {
		if (intsance == null) {
			intsance = new ClientManager();
		}
		return intsance;
	}

	/**
	 * Built with the no-argument Handler constructor while the singleton is constructed, so it
	 * runs on the looper of the thread that first calls getInstance.
	 */
	Handler connectH = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case BOND:
				// Marks that the next matching connected callback should trigger the connect step.
				isCallingAfterPair = true;
				pair(currentDevice.getDevice());
				break;
			case CONNECT:
				isCallingAfterPair = false;
				connectMe(ClientManager.this);
				break;
			default:
				break;
			}
		}
	};

	public void createConnection(MyBluetoothDevice pCurrentDevice,BConnector.IConnected pConListener) {
		currentDevice = pCurrentDevice;
		mConnectionListener = pConListener;
		// Any bond state other than none, including bonding, goes straight to connect.
		if (currentDevice.getDevice().getBondState()==BluetoothDevice.BOND_NONE) {
			connectH.obtainMessage(BOND).sendToTarget();
		} else {
			connectH.obtainMessage(CONNECT).sendToTarget();
		}
	}
	
	public void setErrorListener(ListenerFactory.ErrorListner errorListener){
		this.errorListener = errorListener;		
	}

	private void connectMe(BConnector.IConnected pConListener) {
		Log.e("Connectme","---> init connection");
		mclient = new BConnector(currentDevice);
		mclient.setErrorListener(this);
		mclient.setConnectionListener(pConListener);
		mclient.start();
	}

	public BConnector getClient() {
		return mclient;
	}
	
	private void pair(BluetoothDevice bd) {
		Log.e("Glass", "start pairing");
		try {
			// Any reflection failure is only printed, so the connect step is never posted for that
			// attempt.
			Method m = bd.getClass().getMethod("createBond");
			m.invoke(bd);
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		}
	}

	private void createServer(){
		Server s = new Server(BluetoothAdapter.getDefaultAdapter());
		s.setHandler(msgHandler);
		s.start();
	}
	
	@Override
	public void connected(MyBluetoothDevice pdevice) {
		// Acts only after a pairing started here and only for the device being connected;
		// callbacks for other devices are ignored.
		if(isCallingAfterPair)
		if(pdevice!=null&&pdevice.getDevice().equals(currentDevice.getDevice()))
		connectH.obtainMessage(CONNECT).sendToTarget();
	}

	public void setHandler(BMessageHandler bMessageHandler) {
		msgHandler = bMessageHandler;
	}

	@Override
	public void connectionUpdate(boolean isConnected) {
		Log.e("Connection Esatblish","Client Manager --->> connected or not "+isConnected);
		// Only success is passed on, and only while a client exists; the handler is attached first
		// so the communicator has it before the activity opens chat.
		if(isConnected){
			if(getInstance().getClient()!=null){
				getInstance().getClient().getComminicator().setMessageHandler(msgHandler);
				mConnectionListener.connectionUpdate(isConnected);
			}
		}
	}

	/**
	 * Clearing mclient makes getClient return null, so the next tap reconnects instead of opening
	 * chat.
	 */
	public void close() {
		if(mclient!=null) {
			mclient.close();
			mclient = null;
		}
	}

	@Override
	public void onError(final Exception e) {
		close();
		if(errorListener!=null)
			errorListener.onError(e);
	}	
}
