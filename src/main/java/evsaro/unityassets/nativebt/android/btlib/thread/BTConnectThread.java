package evsaro.unityassets.nativebt.android.btlib.thread;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Handler;
import android.os.Message;

import java.io.IOException;
import java.util.UUID;

import evsaro.unityassets.nativebt.android.btlib.BTLib.BTLibHandler;

/**
 * Makes one outgoing RFCOMM connection attempt per run.
 */
public class BTConnectThread extends Thread {
	public BTConnectThread(Handler btHandler, BluetoothDevice btDevice, UUID uuid) throws IOException {
		this._btHandler = btHandler;
		this._btDevice = btDevice;
		
		try {
			_btS = btDevice
					.createRfcommSocketToServiceRecord(uuid);
		} catch (IOException e) {
			throw new IOException(e);
		}
	}

	@Override
	public void run() {
		Message m;
		// cancel() may null the field while connect() blocks, so this run keeps its own reference.
		BluetoothSocket btS = _btS;

		try {
			// Blocks until connected or failed; cancel() closing the socket makes this throw,
			// which reports BTHANDLER_BTCONNECTTHREAD_FAILED.
			btS.connect();

			m = _btHandler.obtainMessage(BTLibHandler.BTHANDLER_BTCONNECTTHREAD_FINISHED, btS);
			_btHandler.sendMessage(m);
		} catch (IOException e) {
			m = _btHandler.obtainMessage(BTLibHandler.BTHANDLER_BTCONNECTTHREAD_FAILED, _btDevice);
			_btHandler.sendMessage(m);
			
			// The failure is already reported, so an error while closing is ignored.
			try {
				btS.close();
			} catch (IOException e1) {}
		}
	}

	public void cancel() throws IOException {
		if (_btS != null) {
			try {
				_btS.close();
				
				// Null makes a repeated cancel() do nothing.
				_btS = null;
			} catch (IOException e) {
				throw new IOException(e);
			}
		}
	}
	
	private Handler _btHandler;
	private BluetoothDevice _btDevice;
	private BluetoothSocket _btS;
}
