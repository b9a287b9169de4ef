/*
 * Both strings are set once by the constructor; url holds whatever text was cast, not only links.
 */
package com.pridevio.glasscast.client.history;

import java.io.Serializable;

/**
 * One cast text, with the date and time it was cast as its title.
 */
public class HistoryItem implements Serializable {

	/**
	 * Fixed so serialized items keep matching this class after recompiling.
	 */
	private static final long serialVersionUID = 2457188346720941310L;
	private String title;
	private String url;

	public HistoryItem(String pTitle, String pUrl) {
		title = pTitle;
		url = pUrl;
	}

	public String getTitle() {
		return title;
	}

	public String getUrl() {
		return url;
	}
}
