/*
 * Holds callback interfaces for a device becoming connected and for reporting errors.
 */
package com.pridevio.glasscast.client;

import com.pridevio.glasscast.client.bdm.MyBluetoothDevice;

public class ListenerFactory {

	public interface ConnectionListener {
		void connected(MyBluetoothDevice pdevice);
	}
	
	public interface ErrorListner{
		void onError(final Exception  e);
	}

}
