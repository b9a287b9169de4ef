/*
 * Serializable holder for the history list, so Gson can read and write it as one JSON object.
 */
package com.pridevio.glasscast.client.history;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;

public class CastHistory implements Serializable{

	private static final long serialVersionUID = -6735843542488433074L;
	/**
	 * Gson maps this field to the JSON key historyItem.
	 */
	@SerializedName("historyItem") private ArrayList<HistoryItem> hstoryItems;

	public void setHstoryItems(ArrayList<HistoryItem> hstoryItems) {
		this.hstoryItems = hstoryItems;
	}

	public ArrayList<HistoryItem> getHstoryItems() {
		return hstoryItems;
	}
	

}
