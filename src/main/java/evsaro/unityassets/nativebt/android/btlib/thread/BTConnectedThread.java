/*
 * Runs the read loop for one connected socket and turns the incoming bytes into
 * delimiter-separated messages. Each message is posted to the Handler as
 * BTHANDLER_BTMESSAGE_RECEIVED. write() sends on the caller's thread and posts
 * BTHANDLER_BTMESSAGE_SENT. cancel() stops the loop and closes both streams and then the socket.
 */
package evsaro.unityassets.nativebt.android.btlib.thread;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Handler;
import android.os.Message;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import evsaro.unityassets.nativebt.android.btlib.BTLib.BTLibHandler;

public class BTConnectedThread extends Thread {
	
	public BTConnectedThread(Handler btHandler, BluetoothSocket btS, String delimeter) throws IOException {
		this._btHandler = btHandler;
		this._btS = btS;
		this._delimeter = delimeter;
		
		try {
			_inputStream = this._btS.getInputStream();
			_outputStream = this._btS.getOutputStream();
		} catch (IOException e) {
			throw new IOException(e);
		}
	}

	@Override
	public void run() {
		byte[] availableBytesBuffer = null;
		int x;
		int cntAvailableBytes;
		char c;
		StringBuilder readMessageTmpBuilder = new StringBuilder();
		StringBuilder readMessageBuilder = new StringBuilder();
		// cancel() nulls the field, so the loop reads through its own reference.
		InputStream inputStream = _inputStream;
		
		while (_doRun) {
			try {
				// available() does not block, so the loop keeps polling until bytes arrive. It
				// ends through _doRun or an IOException.
				cntAvailableBytes = inputStream.available();

				if (cntAvailableBytes > 0) {
					availableBytesBuffer = new byte[cntAvailableBytes];

					inputStream.read(availableBytesBuffer);
					
					for (x = 0; x < availableBytesBuffer.length; x++) {
						// Each byte maps to one char from 0 to 255, so multi-byte text is split
						// here and rebuilt in sendReadMessage.
						c = (char) (availableBytesBuffer[x] & 0xFF);
						// Characters that occur in the delimiter collect in readMessageTmpBuilder.
						// When that builder ends with the full delimiter, the message is sent.
						// With the delimiter "\r\n", the input "hi\r\n" puts h and i into the
						// message, and then "\r" and "\r\n" into the temp builder. The second one
						// matches, so "hi" is sent. Back-to-back delimiters send an empty message.
						if (_delimeter.indexOf(c) >= 0){
							readMessageTmpBuilder.append(c);
							
							if(containsDelimeter(readMessageTmpBuilder.toString())){
								sendReadMessage(readMessageBuilder.toString());	
								readMessageBuilder = new StringBuilder();
								readMessageTmpBuilder = new StringBuilder();
							}
						}else{
							readMessageBuilder.append(c);
							// A non-delimiter character resets any partial match. The delimiter
							// characters held so far never reach the message.
							readMessageTmpBuilder = new StringBuilder();
						}
					}
				}
			} catch (IOException e) {
				_doRun = false;
			}
		}
	}
	
	private boolean containsDelimeter(String readMessage){
		int delimeterLength = _delimeter.length();
		int readMessageLength = readMessage.length();
		
		if(readMessageLength < delimeterLength){
			return false;
		}else{
			return readMessage.substring(readMessageLength - delimeterLength).equals(_delimeter);
		}
	}
	
	private void sendReadMessage(String readMessage){
		// Each char holds one byte, so the bytes are decoded here with the platform default
		// charset that write() encodes with.
		Message m = _btHandler.obtainMessage(BTLibHandler.BTHANDLER_BTMESSAGE_RECEIVED, new String(readMessage.getBytes(StandardCharsets.ISO_8859_1))); 
		_btHandler.sendMessage(m);
	}

	/**
	 * Returns null after cancel().
	 */
	public BluetoothDevice getConnectedDevice() {
		if (_btS != null) {
			return _btS.getRemoteDevice();
		} else {
			return null;
		}
	}

	public void write(String message) throws IOException {
		try {
			// getBytes() encodes with the platform default charset.
			write(message.getBytes());
		} catch (IOException e) {
			throw new IOException(e);
		}
	}

	public void write(byte[] bytes) throws IOException {
		try {
			_outputStream.write(bytes);
			
			// This is posted only after the stream write returns without throwing.
			Message m = _btHandler.obtainMessage(BTLibHandler.BTHANDLER_BTMESSAGE_SENT, new String(bytes)); 
			_btHandler.sendMessage(m);
		} catch (IOException e) {
			throw new IOException(e);
		}
	}

	public void cancel() throws IOException {
		// Closing the input stream makes a pending read in run() throw, which ends the loop.
		_doRun = false;

		if (_btS != null) {
			try {
				_inputStream.close();
				_inputStream = null;
				_outputStream.close();
				_outputStream = null;
				_btS.close();
				_btS = null;
			} catch (IOException e) {
				throw new IOException(e);
			}
		}
	}

	private volatile boolean _doRun = true;
	private Handler _btHandler;
	private BluetoothSocket _btS;
	/**
	 * The constructor always replaces this initial value with its argument.
	 */
	private String _delimeter = "\n";
	private InputStream _inputStream;
	private OutputStream _outputStream;
}
