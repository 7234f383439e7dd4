/*
 * Declares the callbacks a Bluetooth layer reports through: enabling and disabling, discovery and
 * found devices, listening, connecting and disconnecting, messages received and sent, and bonding
 * and pairing. Each method has one event and passes a device, a device list, a UUID string,
 * message text or a pair of bond-state ints. The interface holds no state and sets no order of
 * calls.
 */
package evsaro.unityassets.nativebt.android.btlib.event;

import android.bluetooth.BluetoothDevice;

import java.util.ArrayList;

public interface IBluetoothEvents {
	void onBTEnableApproved();

	void onBTEnableCanceled();

	void onBTEnabled();

	void onBTDisabled();

	void onBTAdapterDiscoveryStarted();

	void onBTAdapterDiscoveryFinished(ArrayList<BluetoothDevice> btDeviceList);

	void onBTAdapterDiscoveryCanceled(ArrayList<BluetoothDevice> btDeviceList);

	void onBTDeviceFound(BluetoothDevice btDevice);

	void onBTDeviceListening(String uuid);

	void onBTDeviceConnecting(BluetoothDevice btDevice);

	void onBTDeviceConnected(BluetoothDevice connectedBTDevice);

	void onBTDeviceConnectingFailed(BluetoothDevice btDevice);

	void onBTDeviceDisconnected(BluetoothDevice disconnectedBTDevice);

	void onBTMessageReceived(String message);

	void onBTMessageSent(String message);

	void onBTBondStateChanged(int bondState, int previousBondState);

	void onBTPairingRequest(BluetoothDevice btDevice);

	void onBTPaired(BluetoothDevice btDevice);

	void onBTPairingFailed(BluetoothDevice btDevice);
}
