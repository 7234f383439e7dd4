/*
 * Opens an RFCOMM server socket, secure or insecure, and waits on a background thread for one
 * client. The first accepted socket goes to the Handler as BTHANDLER_BTACCEPTTHREAD_FINISHED, and
 * the server socket is then closed.
 */
package evsaro.unityassets.nativebt.android.btlib.thread;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.os.Handler;
import android.os.Message;

import java.io.IOException;
import java.util.UUID;

import evsaro.unityassets.nativebt.android.btlib.BTLib.BTLibHandler;

public class BTAcceptThread extends Thread {
	public BTAcceptThread(Handler btHandler, BluetoothAdapter btAdapter, boolean isSecure, String connectionName, UUID uuid)
			throws IOException {
		_btHandler = btHandler;
		
		try {
			if (isSecure){
				_btSS = btAdapter.listenUsingRfcommWithServiceRecord(connectionName, uuid);
			}else{
				_btSS = btAdapter.listenUsingInsecureRfcommWithServiceRecord(connectionName, uuid);
			}
		} catch (IOException e) {
			throw new IOException(e);
		}
	}

	@Override
	public void run() {
		BluetoothSocket btS;
		Message m;

		while (_doRun) {
			try {
				btS = _btSS.accept();

				if (btS != null) {
					m = _btHandler.obtainMessage(BTLibHandler.BTHANDLER_BTACCEPTTHREAD_FINISHED, btS); 
					_btHandler.sendMessage(m);
					// Closing the server socket after the first client means only one connection
					// is handed over. The next accept() then throws, which also ends the loop.
					cancel();
				}
			} catch (IOException e) {
				// accept() also throws here when cancel() closes the server socket from another
				// thread.
				_doRun = false;
			}
		}
	}

	public void cancel() throws IOException {
		_doRun = false;

		if (_btSS != null) {
			try {
				_btSS.close();
			} catch (IOException e) {
				throw new IOException(e);
			}
		}
	}
	
	/**
	 * It is volatile so that a cancel() from another thread is seen by the run loop.
	 */
	private volatile boolean _doRun = true;
	private BluetoothServerSocket _btSS;
	private Handler _btHandler;
}
