/*
 * Starts a Server on the default adapter, connects a shadow device to its listening socket and
 * waits up to five seconds for the connection callback. It then writes "hello" into the connected
 * socket and polls the main looper until the handler has it. The handler's message carries a
 * String in obj, and its first arg1 characters are the received text.
 */
package com.pridevio.glasscast.messenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ServerTest {

	@Test
	public void acceptsOneConnectionAndHandsOnWhatArrives() throws Exception {
		final StringBuilder arrived = new StringBuilder();
		final CountDownLatch connected = new CountDownLatch(1);
		Server server = new Server(BluetoothAdapter.getDefaultAdapter());
		server.setHandler(new Handler(Looper.getMainLooper()) {
			public void handleMessage(Message msg) {
				arrived.append(((String) msg.obj).substring(0, msg.arg1));
			}
		});
		server.setConnectionListener(new BConnector.IConnected() {
			public void connectionUpdate(boolean isConnected) {
				if (isConnected)
					connected.countDown();
			}
		});
		server.start();
		// Read from the private field by name, so the shadow can hand the listening socket an
		// incoming device.
		BluetoothServerSocket listening = ReflectionHelpers.getField(server, "serverConnection");
		BluetoothSocket socket = shadowOf(listening).deviceConnected(
				ShadowBluetoothDevice.newInstance("00:11:22:33:44:55"));
		assertTrue(connected.await(5, TimeUnit.SECONDS));

		shadowOf(socket).getInputStreamFeeder().write("hello".getBytes());
		// At most 50 waits of 100 ms; each idle of the main looper runs the handler on this
		// thread.
		for (int i = 0; i < 50 && arrived.length() == 0; i++) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals("hello", arrived.toString());
	}
}
