/*
 * The start of the app under Robolectric, its host here (not a test: surefire's default includes
 * do not match it). It does the host's part: turns the stand-in Bluetooth radio on, puts one
 * bonded stand-in glass on it, starts DGlassCast as the launcher does (or, with -Dshare=TEXT, as a
 * share of text/plain does), starts each activity the app asks for, and prints what the user sees
 * and what the glass received.
 *   mvn -q test -Dtest=GlassCastHost [-Dglass=NAME] [-Dshare=TEXT]
 */
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.pridevio.glasscast.client.DGlassCast;
import com.pridevio.glasscast.client.R;
import com.pridevio.glasscast.client.bdm.ClientManager;
import com.pridevio.glasscast.messenger.BConnector;

import java.io.InputStream;
import java.util.Collections;
import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(RobolectricTestRunner.class)
public class GlassCastHost {

	@Test
	public void start() throws Exception {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(true);
		BluetoothDevice glass = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
		shadowOf(glass).setName(System.getProperty("glass", "Glass"));
		shadowOf(glass).setBondState(BluetoothDevice.BOND_BONDED);
		shadowOf(glass).setBluetoothClass(ReflectionHelpers.callConstructor(BluetoothClass.class,
				ClassParameter.from(int.class, BluetoothClass.Device.WEARABLE_GLASSES)));
		shadowOf(adapter).setBondedDevices(Collections.singleton(glass));
		BluetoothSocket socket = glass.createRfcommSocketToServiceRecord(
				UUID.fromString("fa87c0d0-afac-11de-8a39-0800200c9a66"));

		Intent intent = new Intent(Intent.ACTION_MAIN);
		String share = System.getProperty("share");
		if (share != null) {
			intent = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, share);
		}
		Activity front = Robolectric.buildActivity(DGlassCast.class, intent).setup().get();
		ListView deviceList = front.findViewById(R.id.deviceList);
		for (Intent next = settle(); next != null; next = settle()) {
			front = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName())
					.asSubclass(Activity.class), next).setup().get();
		}

		for (int i = 0; i < deviceList.getAdapter().getCount(); i++) {
			android.view.View row = deviceList.getAdapter().getView(i, null, deviceList);
			System.out.println("device: " + ((TextView) row.findViewById(R.id.devideName)).getText()
					+ " - " + ((TextView) row.findViewById(R.id.status)).getText());
		}
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		if (dialog != null && dialog.isShowing()) {
			System.out.println("dialog: " + shadowOf(dialog).getTitle() + ": " + shadowOf(dialog).getMessage());
		}
		System.out.println("in front: " + front.getClass().getSimpleName());
		InputStream received = shadowOf(socket).getOutputStreamSink();
		byte[] bytes = new byte[received.available()];
		received.read(bytes);
		System.out.println("glass received: " + new String(bytes));
	}

	/**
	 * Runs the main looper and the connection's thread until both are idle, and returns the next
	 * activity the app started, if any.
	 */
	private Intent settle() throws InterruptedException {
		shadowOf(Looper.getMainLooper()).idle();
		BConnector client = ClientManager.getInstance().getClient();
		if (client != null) {
			client.join(5000);
		}
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}
}
