/*
 * Handler that logs the text of each received message; every message must carry a non-null obj.
 */
package com.pridevio.glasscast.messenger;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

public class BMessageHandler extends Handler {
	
	@Override
	public void handleMessage(Message pMessage) {
		Log.e("Message coming from Glass", " -->>" + pMessage.obj.toString());
	}
}
