/*
 * Lets the user cast text to the glass, and re-cast or delete earlier casts. onCreate loads the
 * saved list from the HistoryManger singleton into a HistoryListAdaptor, then casts the intent's
 * "cast" extra. That extra, the send button and a history tap all go through cast, which needs
 * ClientManager's current client, sends, appends a dated entry and saves. A long press removes an
 * entry and saves at once.
 */
package com.pridevio.glasscast.client;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.pridevio.glasscast.client.bdm.ClientManager;
import com.pridevio.glasscast.client.history.HistoryItem;
import com.pridevio.glasscast.client.history.HistoryListAdaptor;
import com.pridevio.glasscast.client.history.HistoryManger;
import com.pridevio.glasscast.messenger.BConnector;

import java.text.DateFormat;
import java.util.Date;

/**
 * Casts the shared text in the extra "cast", and text typed here, to the connected glass, and keeps
 * each cast in the saved history.
 */
public class ChatActivity extends Activity implements View.OnClickListener,
		AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {

	private HistoryListAdaptor historyAdaptor;
	private EditText castText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.chat);
		castText = findViewById(R.id.castText);
		findViewById(R.id.castButton).setOnClickListener(this);
		historyAdaptor = new HistoryListAdaptor(this);
		// Must come before the cast at the end of onCreate, because cast adds to this adaptor.
		historyAdaptor.setHistory(HistoryManger.getInstance().getHistory(this));
		ListView historyList = findViewById(R.id.historyList);
		historyList.setAdapter(historyAdaptor);
		historyList.setOnItemClickListener(this);
		historyList.setOnItemLongClickListener(this);
		// A missing extra gives null, which cast ignores, so opening the chat without a share
		// sends nothing.
		cast(getIntent().getStringExtra("cast"));
	}

	/**
	 * Sends the text over the open client and records it. Empty text is ignored.
	 */
	private void cast(String text) {
		if (text == null || text.length() == 0)
			return;
		BConnector client = ClientManager.getInstance().getClient();
		// Without a client only a toast is shown: nothing is sent and the history stays unchanged.
		if (client == null) {
			Toast.makeText(this, "Please connect the glass.", Toast.LENGTH_SHORT).show();
			return;
		}
		client.send(new StringBuilder(text));
		// The adaptor's list is the manager's, so adding here is what saveMe writes.
		historyAdaptor.add(new HistoryItem(DateFormat.getDateTimeInstance().format(new Date()), text));
		HistoryManger.getInstance().saveMe();
	}

	@Override
	public void onClick(View v) {
		cast(castText.getText().toString());
		// Cleared even when cast sent nothing, including when no client was connected.
		castText.setText("");
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Re-casts the stored text, which also adds a new dated entry rather than moving this one.
		cast(historyAdaptor.getItem(position).getUrl());
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		historyAdaptor.remove(historyAdaptor.getItem(position));
		HistoryManger.getInstance().saveMe();
		// Returning true consumes the long press, so the row's normal click does not fire too.
		return true;
	}
}
