/*
 * Main screen: it lists nearby Glass devices found over Bluetooth, connects to one on tap and
 * opens ChatActivity, carrying any text shared into the app through an ACTION_SEND intent.
 * onCreate builds the views and captures the shared text. onResume wires the adapter and
 * DeviceFinder listeners, starts discovery when the list is empty, then handles the pending text.
 * DeviceFinder reports devices through updateDevice, and ClientManager reports the result through
 * connectionUpdate or onError. One ProgressDialog field is reused for searching and connecting,
 * and these callbacks dismiss it.
 */
package com.pridevio.glasscast.client;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothClass;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.pridevio.glasscast.client.bdm.ClientManager;
import com.pridevio.glasscast.client.bdm.MyBluetoothDevice;
import com.pridevio.glasscast.dbm.DeviceFinder;
import com.pridevio.glasscast.messenger.BConnector;
import com.pridevio.glasscast.messenger.BMessageHandler;

public class DGlassCast extends Activity implements DeviceFinder.BluetootEnableListener,
		AdapterView.OnItemClickListener, BConnector.IConnected, ListenerFactory.ErrorListner,
		DeviceFinder.DeviceFinderListener {

	private ListView deviceList;
	private DeviceListAdaper deviceListAdaptor;
	private DeviceFinder deviceFinder;
	private String sharedText;
	private String extraData;
	private ProgressDialog progress;
	private AdView adView;

	/**
	 * Shows the message's obj, through toString, in an alert whose OK button only closes it;
	 * handleSendText and onError post their strings here.
	 */
	Handler errorHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			new AlertDialog.Builder(DGlassCast.this)
			.setTitle("Error")
			.setMessage(msg.obj.toString())
			.setNeutralButton(android.R.string.ok,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
						}
					}).setIcon(android.R.drawable.ic_dialog_alert).show();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		deviceList = findViewById(R.id.deviceList);
		deviceListAdaptor = new DeviceListAdaper(this,
				android.R.layout.simple_list_item_1);
		deviceFinder = new DeviceFinder(this);

		LinearLayout addLayout = findViewById(R.id.addLayout);
		adView = new AdView(this);
		adView.setAdSize(AdSize.SMART_BANNER);
		adView.setAdUnitId("YOUR_AD_UNIT_ID");
		addLayout.addView(adView);
	    AdRequest adRequest = new AdRequest.Builder().build();
	    adView.loadAd(adRequest);
	    
	    ((TextView)(findViewById(R.id.apptv))).setText("https://glasscast.example/download");
	    
		Intent intent = getIntent();
		String action = intent.getAction();
		String type = intent.getType();

		// Only a send intent with a MIME type yields shared text, which waits in sharedText until
		// onResume handles it.
		if (Intent.ACTION_SEND.equals(action) && type != null) {
			sharedText = intent.getStringExtra(Intent.EXTRA_TEXT);
		}
		// The adapter was just created, so its count is 0 and the searching dialog is shown on
		// every fresh create; updateDevice dismisses it when the first glasses device arrives.
		if(deviceListAdaptor.getCount()==0){
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					progress = ProgressDialog.show(DGlassCast.this,
							"Searching Glass", "Please wait.");
					progress.setCancelable(true);
				}
			});
		}
	}

	/**
	 * Consumes the shared text once: moving it to extraData and clearing sharedText keeps a later
	 * onResume from sending it again. With an open client it goes straight to chat. Otherwise it
	 * auto-connects only when exactly one device is listed: a count of 1 connects to position 0,
	 * while 0 or 2 devices show the connect prompt.
	 */
	private void handleSendText() {
		if (sharedText!=null) {
			extraData = sharedText;
			sharedText=null;
			Log.e("Message", extraData+" : "+sharedText);
			if(ClientManager.getInstance().getClient()!=null)
				invokeChat();
			else{
				if(deviceListAdaptor.getCount()==1){
					startChatOnCast(0);
				}else{
					Message msg = errorHandler.obtainMessage();
					msg.obj = "Please connect the glass.";
					msg.sendToTarget();
				}
			}
		}
	}

	/**
	 * Runs on every resume, so listeners and service registration are set again each time;
	 * discovery restarts only while no device is listed.
	 */
	private void initVariable() {
		deviceList.setAdapter(deviceListAdaptor);
		deviceList.setOnItemClickListener(this);
		deviceFinder.setDeviceListener(this);
		deviceFinder
				.setDeviceLocationListener(deviceListAdaptor
						.getDevicaLocationListener());
		// ClientManager gets DeviceFinder's connected callbacks and uses them to continue a
		// connection after pairing.
		deviceFinder.setConnectionListner(ClientManager.getInstance());
		deviceFinder.serviceRegister(this, true);
		if (deviceListAdaptor.getCount() == 0)
			deviceFinder.startBluetooth();
	}

	@Override
	protected void onResume() {
		super.onResume();
		initVariable();
		handleSendText();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Log.e("OnDestroy", "Application is going to destory");
		// Tells the peer to reset before the shared client is closed, because close() then drops
		// the client reference.
		if (ClientManager.getInstance().getClient() != null)
			ClientManager.getInstance()
					.getClient().send(new StringBuilder("resetconnection"));
		ClientManager.getInstance().close();
		deviceFinder.serviceRegister(this, false);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.glass_cast_client, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// True for the three handled items; other ids return the superclass result.
		boolean flag=true;
		switch (item.getItemId()) {
		case R.id.action_refresh:
			progress = ProgressDialog.show(DGlassCast.this, "Searching Glass",
					"Please wait.");
			progress.setCancelable(true);
			deviceFinder.startBluetooth();
			break;
		case R.id.action_invite:
			Intent sendIntent = new Intent(Intent.ACTION_SEND);
			sendIntent.setAction(Intent.ACTION_SEND);
			sendIntent.putExtra(Intent.EXTRA_TEXT, "market://details?id="+ getPackageName());
			sendIntent.setType("text/plain");
			startActivity(sendIntent);
			break;
			
		case R.id.action_faqs:
			startActivity(new Intent(this, FaqsActivity.class));
			break;
		default:
			flag=super.onOptionsItemSelected(item);
			break;
		}
		return flag;
	}

	@Override
	public void bluetoothEnable(boolean isEnable) {
		Log.e("bluetoothEnable", ">>" + isEnable);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		startChatOnCast(position);
	}

	/**
	 * Without a client, it installs a fresh message handler and this activity as error listener on
	 * the ClientManager singleton before connecting, so the outcome arrives later in
	 * connectionUpdate or onError; with a client it opens chat at once.
	 */
	private void startChatOnCast(int position) {
		if (ClientManager.getInstance().getClient() == null) {
			progress = ProgressDialog.show(DGlassCast.this, "Connecting",
					"Please wait");
			progress.setCancelable(true);
			ClientManager.getInstance().setHandler(new BMessageHandler());
			ClientManager.getInstance().setErrorListener(this);
			ClientManager.getInstance().createConnection(
					deviceListAdaptor.getItem(position), this);
		} else {
			invokeChat();
		}
	}

	/**
	 * extraData is null when nothing was shared; ChatActivity reads it under the "cast" key.
	 */
	private void invokeChat() {
		Intent in = new Intent(DGlassCast.this, ChatActivity.class);
		in.putExtra("cast", extraData);
		startActivity(in);
	}

	@Override
	public void connectionUpdate(boolean isConnected) {
		Log.e("Connection Esatblish","--->> connected or not "+isConnected);
		// The connecting dialog is dismissed whatever the result; only a successful connection
		// opens chat.
		progress.dismiss();
		if(isConnected)
			invokeChat();
	}

	@Override
	public void onError(Exception e) {
		if(progress.isShowing())
		progress.dismiss();
		Message msg = errorHandler.obtainMessage();
		msg.obj = "Please try again."+e.getMessage();
		msg.sendToTarget();
	}

	@Override
	public void updateDevice(MyBluetoothDevice mbd) {
		
		// A null device with an empty list restarts discovery; a non-null device is listed only if
		// its class is wearable glasses, and its arrival dismisses the searching dialog.
		if(mbd==null&&deviceListAdaptor.getCount() == 0){
			deviceFinder.startBluetooth();
		}
		else if (mbd!=null&&mbd.getDevice().getBluetoothClass().getDeviceClass() == BluetoothClass.Device.WEARABLE_GLASSES) {
				if(progress.isShowing())
				progress.dismiss();
				deviceListAdaptor.updateDevice(mbd);
	}
	}
}
