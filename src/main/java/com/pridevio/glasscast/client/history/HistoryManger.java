/*
 * Process-wide singleton that loads history items from the default SharedPreferences, stored as
 * Gson JSON under the key history, collects new items in memory and writes them back with saveMe.
 */
package com.pridevio.glasscast.client.history;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.gson.Gson;

import java.util.ArrayList;

public class HistoryManger {
	private final String STORE_NAME = "history";

	private static HistoryManger instance;
	private SharedPreferences storage;

	private ArrayList<HistoryItem> historyCollection = new ArrayList<HistoryItem>();

	private HistoryManger() {

	}
	public static HistoryManger getInstance() {
		if(instance == null) {
			instance = new HistoryManger();
		}
		return instance;
	}

	public ArrayList<HistoryItem> getHistory(Context pContext) {
		// Storage is set only here, so getHistory must run before saveMe.
		if(storage == null) {
			storage = PreferenceManager.getDefaultSharedPreferences(pContext);
		}
		String data = storage.getString(STORE_NAME, null);
		// With stored data the in-memory list is replaced, so items added but not saved are lost;
		// the returned list is the manager's own, and saveMe writes whatever it then holds.
		if(data != null) {
			Gson gson = new Gson();
			CastHistory ch = gson.fromJson(data, CastHistory.class);
			historyCollection = ch.getHstoryItems();
		}
		return historyCollection;
	}

	public void addHistory(HistoryItem pHItem) {
		historyCollection.add(pHItem);
	}

	public void saveMe() {
		SharedPreferences.Editor se = storage.edit();
		CastHistory ch = new CastHistory();
		ch.setHstoryItems(historyCollection);
		Gson gson = new Gson();
		String data = gson.toJson(ch);
		se.putString(STORE_NAME, data);
		se.commit();
	}
}
