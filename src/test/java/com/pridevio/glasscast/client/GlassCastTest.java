/*
 * Runs the app's flows end to end under Robolectric: listing and finding glasses, pairing,
 * connecting, sharing, the chat and its history, the menu and teardown. Before each test,
 * freshProcess clears both singletons and turns the shadow adapter on, so no client or loaded
 * history carries over. Each test sets bonded or found devices, starts an activity by intent, and
 * calls settle before checking rows, dialogs, started intents and the bytes written to socket.
 */
package com.pridevio.glasscast.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.ListView;
import android.widget.TextView;

import com.pridevio.glasscast.client.bdm.ClientManager;
import com.pridevio.glasscast.client.history.HistoryItem;
import com.pridevio.glasscast.client.history.HistoryManger;
import com.pridevio.glasscast.dbm.DeviceFinder;
import com.pridevio.glasscast.messenger.BConnector;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.UUID;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Runs what the app does from DGlassCast, with Robolectric's Bluetooth shadows as the radio and
 * the glass.
 */
@RunWith(RobolectricTestRunner.class)
public class GlassCastTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
	/**
	 * Only this wearable-glasses class is listed; startListsOnlyBondedGlasses also bonds a
	 * smartphone and expects it to be left out.
	 */
	private final BluetoothDevice glass = device("00:11:22:33:44:55", "Glass", BluetoothClass.Device.WEARABLE_GLASSES);
	private BluetoothSocket socket;

	@Before
	public void freshProcess() throws IOException {
		// The strings must match the declared static field names exactly. Nulling them makes the
		// next getInstance build a new singleton, as in a new process.
		ReflectionHelpers.setStaticField(ClientManager.class, "intsance", null);
		ReflectionHelpers.setStaticField(HistoryManger.class, "instance", null);
		// On by default so start goes straight to listing or searching;
		// radioOffIsSwitchedOnAndSearchesOnStateOn turns it off again.
		shadowOf(adapter).setEnabled(true);
		// Made anew for each test so received starts empty and a connect exception set by one test
		// is gone in the next. The tests expect the app's connection to write to this same socket.
		socket = glass.createRfcommSocketToServiceRecord(UUID.fromString("fa87c0d0-afac-11de-8a39-0800200c9a66"));
	}

	/**
	 * BluetoothClass has no public constructor, so its int constructor is called by reflection
	 * with the device class.
	 */
	private static BluetoothDevice device(String address, String name, int deviceClass) {
		BluetoothDevice device = ShadowBluetoothDevice.newInstance(address);
		shadowOf(device).setName(name);
		shadowOf(device).setBluetoothClass(ReflectionHelpers.callConstructor(BluetoothClass.class,
				ClassParameter.from(int.class, deviceClass)));
		return device;
	}

	/**
	 * Replaces the adapter's whole bonded set, so a second call does not add to the first.
	 */
	private void bonded(BluetoothDevice... devices) {
		for (BluetoothDevice device : devices) {
			shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
		}
		shadowOf(adapter).setBondedDevices(new HashSet<BluetoothDevice>(Arrays.asList(devices)));
	}

	/**
	 * setup drives create, start and resume and makes the view visible, so DGlassCast's startup
	 * work has run when this returns.
	 */
	private ActivityController<DGlassCast> start(Intent intent) {
		return Robolectric.buildActivity(DGlassCast.class, intent).setup();
	}

	/** Lets the main looper and the connecting thread finish; returns the next started activity. */
	private Intent settle() throws InterruptedException {
		shadowOf(Looper.getMainLooper()).idle();
		BConnector client = ClientManager.getInstance().getClient();
		if (client != null)
			client.join(5000);
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf(app).getNextStartedActivity();
	}

	/**
	 * The shadow only queues the broadcast on the main looper, so idle is what delivers it to the
	 * app's receivers.
	 */
	private void broadcast(Intent intent) {
		app.sendBroadcast(intent);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void found(BluetoothDevice device) {
		broadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
	}

	/**
	 * Each row's text is the name, a space, then the status, for example "Glass Ready to use".
	 */
	private List<String> rows(DGlassCast activity) {
		ListView list = activity.findViewById(R.id.deviceList);
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			android.view.View row = list.getAdapter().getView(i, null, list);
			rows.add(((TextView) row.findViewById(R.id.devideName)).getText() + " "
					+ ((TextView) row.findViewById(R.id.status)).getText());
		}
		return rows;
	}

	/**
	 * Clicks a freshly built row view, so this uses the click listener the adapter sets on each
	 * row, not the ListView's item listener.
	 */
	private void tap(DGlassCast activity, int position) {
		ListView list = activity.findViewById(R.id.deviceList);
		list.getAdapter().getView(position, null, list).performClick();
	}

	/**
	 * Gives "Title: message" for the latest dialog, or null once it is no longer showing.
	 */
	private String dialog() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		return dialog.isShowing() ? shadowOf(dialog).getTitle() + ": " + shadowOf(dialog).getMessage() : null;
	}

	/**
	 * Reads all waiting bytes, so each call returns only what was written since the previous call,
	 * and "" if nothing was.
	 */
	private String received() throws IOException {
		InputStream sink = shadowOf(socket).getOutputStreamSink();
		byte[] bytes = new byte[sink.available()];
		sink.read(bytes);
		return new String(bytes);
	}

	/** Opens the chat as a share does, with the glass connected. */
	private ChatActivity shareToChat(String text) throws InterruptedException {
		// With one bonded glass the share makes DGlassCast connect and start ChatActivity. settle
		// returns that intent, with the text as its "cast" extra, and building the chat casts it.
		bonded(glass);
		start(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text));
		return Robolectric.buildActivity(ChatActivity.class, settle()).setup().get();
	}

	@Test
	public void startListsOnlyBondedGlasses() {
		bonded(glass, device("66:55:44:33:22:11", "Phone", BluetoothClass.Device.PHONE_SMART));
		DGlassCast activity = start(new Intent(Intent.ACTION_MAIN)).get();
		assertEquals(Arrays.asList("Glass Ready to use"), rows(activity));
		// With a glass already bonded, no searching dialog is showing.
		assertNull(dialog());
		assertEquals(1, ((android.view.ViewGroup) activity.findViewById(R.id.addLayout)).getChildCount());
	}

	@Test
	public void discoveryListsGlassesAndSearchesAgainWhileNoneIsListed() {
		DGlassCast activity = start(new Intent(Intent.ACTION_MAIN)).get();
		assertEquals("Searching Glass: Please wait.", dialog());
		assertTrue(adapter.isDiscovering());
		// While no glass is listed, the end of a search starts another one at once.
		broadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
		assertTrue(adapter.isDiscovering());

		found(glass);
		assertEquals(Arrays.asList("Glass Found"), rows(activity));
		assertNull(dialog());
		// A second ACTION_FOUND for the same device updates its row from the new bond state
		// instead of adding a row.
		shadowOf(glass).setBondState(BluetoothDevice.BOND_BONDING);
		found(glass);
		assertEquals(Arrays.asList("Glass pairing"), rows(activity));
	}

	@Test
	public void radioOffIsSwitchedOnAndSearchesOnStateOn() {
		shadowOf(adapter).setEnabled(false);
		start(new Intent(Intent.ACTION_MAIN));
		assertTrue(adapter.isEnabled());
		// Turning the radio on does not start a search; discovery waits for the STATE_ON
		// broadcast.
		assertFalse(adapter.isDiscovering());
		Intent on = new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE,
				BluetoothAdapter.STATE_ON);
		broadcast(on);
		assertTrue(adapter.isDiscovering());

		// A finder with no device listener yet lists nothing on STATE_ON.
		bonded(glass);
		new DeviceFinder(null).serviceRegister(app, true);
		broadcast(on);
	}

	@Test
	public void tappingBondedGlassConnectsAndOpensChat() throws Exception {
		bonded(glass);
		tap(start(new Intent(Intent.ACTION_MAIN)).get(), 0);
		assertEquals(ChatActivity.class.getName(), settle().getComponent().getClassName());
		assertTrue(socket.isConnected());
	}

	@Test
	public void failedConnectionShowsErrorAndDropsClient() throws Exception {
		bonded(glass);
		// The connect fails with "refused". The dialog appends that message straight after "Please
		// try again.", and the failed client is dropped.
		socket.close();
		shadowOf(socket).setConnectException(new IOException("refused"));
		tap(start(new Intent(Intent.ACTION_MAIN)).get(), 0);
		assertNull(settle());
		assertEquals("Error: Please try again.refused", dialog());
		assertNull(ClientManager.getInstance().getClient());
	}

	@Test
	public void tappingUnbondedGlassPairsThenConnectsWhenItsLinkComesUp() throws Exception {
		DGlassCast activity = start(new Intent(Intent.ACTION_MAIN)).get();
		found(glass);
		// Lets the shadow's createBond succeed, so the tap bonds the glass; the chat starts only
		// after the link-up broadcast below.
		shadowOf(glass).setCreatedBond(true);
		tap(activity, 0);
		assertNull(settle());
		assertEquals(BluetoothDevice.BOND_BONDED, glass.getBondState());
		broadcast(new Intent(BluetoothDevice.ACTION_ACL_CONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, glass));
		assertEquals(ChatActivity.class.getName(), settle().getComponent().getClassName());
	}

	@Test
	public void sharedTextGoesToTheOnlyGlassOrAsksToConnect() throws Exception {
		// With no glass bonded, the share ends in an error dialog instead of a chat.
		start(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "a"));
		assertEquals("Error: Please connect the glass.", dialog());

		bonded(glass);
		start(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "https://example.org/a"));
		assertEquals("https://example.org/a", settle().getStringExtra("cast"));
	}

	@Test
	public void chatCastsSharedAndTypedTextAndKeepsTheHistory() throws Exception {
		ChatActivity chat = shareToChat("https://example.org/a");
		assertEquals("https://example.org/a", received());
		((TextView) chat.findViewById(R.id.castText)).setText("typed");
		chat.findViewById(R.id.castButton).performClick();
		assertEquals("typed", received());
		chat.findViewById(R.id.castButton).performClick();
		assertEquals("", received());

		// Clearing the singleton makes the new chat load from storage: the two sent texts, but not
		// the third, empty cast.
		ReflectionHelpers.setStaticField(HistoryManger.class, "instance", null);
		chat = Robolectric.buildActivity(ChatActivity.class).setup().get();
		ListView history = chat.findViewById(R.id.historyList);
		assertEquals(2, history.getAdapter().getCount());
		android.view.View row = history.getAdapter().getView(0, null, history);
		assertEquals("https://example.org/a", ((TextView) row.findViewById(R.id.urlTv)).getText().toString());
		// Tapping row 0 casts its text again and adds a third entry. The long press then deletes
		// row 0, leaving "typed" first and two entries.
		history.performItemClick(row, 0, 0);
		assertEquals("https://example.org/a", received());
		history.getOnItemLongClickListener().onItemLongClick(history, row, 0, 0);
		assertEquals("typed", ((HistoryItem) history.getAdapter().getItem(0)).getUrl());

		// Reloading from storage shows the deletion was saved: 2 entries remain.
		ReflectionHelpers.setStaticField(HistoryManger.class, "instance", null);
		assertEquals(2, HistoryManger.getInstance().getHistory(app).size());
	}

	@Test
	public void chatWithoutClientSendsNothing() {
		Robolectric.buildActivity(ChatActivity.class, new Intent().putExtra("cast", "a")).setup();
		assertEquals("Please connect the glass.", ShadowToast.getTextOfLatestToast());
		assertEquals(0, HistoryManger.getInstance().getHistory(app).size());
	}

	@Test
	public void historyStoredUnderHistoryItemLoadsInOrder() {
		// History is read from the default shared preferences under "history", as JSON whose
		// "historyItem" array keeps its order.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("history",
				"{\"historyItem\":[{\"title\":\"t1\",\"url\":\"a\"},{\"title\":\"t2\",\"url\":\"b\"}]}").commit();
		List<HistoryItem> items = HistoryManger.getInstance().getHistory(app);
		assertEquals("a", items.get(0).getUrl());
		assertEquals("b", items.get(1).getUrl());
	}

	@Test
	public void menuRefreshesInvitesAndShowsFaqs() throws Exception {
		bonded(glass);
		DGlassCast activity = start(new Intent(Intent.ACTION_MAIN)).get();
		assertFalse(adapter.isDiscovering());
		shadowOf(activity).clickMenuItem(R.id.action_refresh);
		assertTrue(adapter.isDiscovering());
		assertEquals("Searching Glass: Please wait.", dialog());

		shadowOf(activity).clickMenuItem(R.id.action_invite);
		Intent invite = settle();
		assertEquals(Intent.ACTION_SEND, invite.getAction());
		assertEquals("text/plain", invite.getType());
		assertEquals("market://details?id=com.pridevio.glasscast.client", invite.getStringExtra(Intent.EXTRA_TEXT));

		shadowOf(activity).clickMenuItem(R.id.action_faqs);
		FaqsActivity faqs = Robolectric.buildActivity(FaqsActivity.class, settle()).setup().get();
		TextView text = (TextView) ((android.view.ViewGroup) faqs.findViewById(android.R.id.content)).getChildAt(0);
		assertTrue(text.getText().toString().contains("Ready to use"));
	}

	@Test
	public void leavingResetsTheGlassAndStopsListening() throws Exception {
		bonded(glass);
		ActivityController<DGlassCast> controller = start(new Intent(Intent.ACTION_MAIN));
		tap(controller.get(), 0);
		settle();
		// Started by hand so the assertion below shows that leaving the activity cancels
		// discovery.
		adapter.startDiscovery();
		controller.pause().stop().destroy();
		// Leaving sends "resetconnection" to the glass, clears the client and unregisters every
		// receiver the app registered.
		assertEquals("resetconnection", received());
		assertNull(ClientManager.getInstance().getClient());
		assertFalse(adapter.isDiscovering());
		assertTrue(shadowOf(app).getRegisteredReceivers().isEmpty());
	}

	@Test
	public void messagesFromTheGlassReachTheHandler() throws Exception {
		bonded(glass);
		tap(start(new Intent(Intent.ACTION_MAIN)).get(), 0);
		settle();
		// The handler logs each message as " -->>" followed by its text; count picks the entry
		// because the log keeps all earlier ones.
		assertEquals(" -->>hello", fromGlass("hello", 1));
		assertEquals(" -->>hi", fromGlass("hi", 2));
	}

	/** Writes text as the glass does and returns the handler's log line for the count-th message. */
	private String fromGlass(String text, int count) throws Exception {
		shadowOf(socket).getInputStreamFeeder().write(text.getBytes());
		// Polls at most 50 times at 100 ms, so five seconds, idling the main looper each time so
		// the message the reader thread posted is handled.
		for (int i = 0; i < 50 && ShadowLog.getLogsForTag("Message coming from Glass").size() < count; i++) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return ShadowLog.getLogsForTag("Message coming from Glass").get(count - 1).msg;
	}
}
