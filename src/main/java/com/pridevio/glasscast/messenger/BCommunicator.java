package com.pridevio.glasscast.messenger;

import android.bluetooth.BluetoothSocket;
import android.os.Handler;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Reads from the socket on its own thread and posts each chunk to the message handler.
 */
public class BCommunicator extends Thread {

	public static final int MESSAGE_READ = 10;
	private final BluetoothSocket scoket;
	private final InputStream mReader;
	private final OutputStream mWriter;
	private boolean isClosed;

	private Handler messageHandler;

	private String TAG = "RECEVER"; 
	public BCommunicator(BluetoothSocket bSoket) {
		this.scoket = bSoket;
		InputStream tempIo = null;
		OutputStream tempOut = null;
		try {
			// If either stream cannot be fetched, both fields are set from whatever was obtained
			// before the failure.
			tempIo = this.scoket.getInputStream();
			tempOut = this.scoket.getOutputStream();
		} catch (IOException e) {
			e.printStackTrace();
		}
		mReader = tempIo;
		mWriter = tempOut;
	}

	public void setMessageHandler(Handler pHandler) {
		this.messageHandler = pHandler;
	}


	public void run() {
		byte[] buffer = new byte[1024];
		int bytes;
		while(!isClosed) {
			try {
				// read blocks until data arrives; the end of the stream or an IOException, such as
				// after close, ends the loop.
				bytes = mReader.read(buffer);
				if(bytes < 0) {
					break;
				}
				if(messageHandler != null) {
					// arg1 carries the number of bytes read, and obj is a String of just those bytes.
					messageHandler.obtainMessage(MESSAGE_READ, bytes,-1, new String(buffer, 0, bytes)).sendToTarget();
				}
			} catch (IOException e) {
				break;
			}
		}
	}

	public void send(byte[] bytes) {
		try {
			mWriter.write(bytes);
		} catch (IOException e) {
		}
	}

	public void close() {
		// The flag is set first so the loop exits once closing the stream unblocks read.
		isClosed = true;
		if(mReader != null) {
			try {
			mReader.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		if(mWriter != null) {
			try {
			mWriter.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
	}
}
