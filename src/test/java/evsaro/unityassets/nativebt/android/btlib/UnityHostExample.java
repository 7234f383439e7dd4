/*
 * Example: does Unity's part and no more. Robolectric is the Android host that starts the
 * activity; the shadows play the radio and one remote device. Each callback is printed with its
 * arguments, then what the remote read. Run it with: mvn -q test -Dtest=UnityHostExample
 */
package evsaro.unityassets.nativebt.android.btlib;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.os.Looper;

import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.util.ReflectionHelpers;

import evsaro.unityassets.nativebt.android.btlib.event.IBluetoothEvents;
import evsaro.unityassets.nativebt.android.btlib.thread.BTAcceptThread;

/**
 * Prints and asserts nothing, so the run fails only if a call throws; the unbounded join and wait
 * loop below can hang instead of failing.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {

    @Test
    public void run() throws Exception {
        // Android starts the launcher activity.
        ActivityController<BTLibActivity> controller = Robolectric.buildActivity(BTLibActivity.class).setup();
        BTLibActivity activity = controller.get();

        // Unity's C# script: the activity itself, the events (an AndroidJavaProxy there), init, getBTLib.
        int[] received = {0};
        activity.setActivity(activity);
        activity.setIBTEvents((IBluetoothEvents) Proxy.newProxyInstance(IBluetoothEvents.class.getClassLoader(),
                new Class<?>[] {IBluetoothEvents.class}, (proxy, method, args) -> {
                    System.out.println(method.getName() + (args == null ? "" : Arrays.toString(args)));
                    // A one-element array, because the lambda may only capture effectively final
                    // locals; the count lets the loop below wait for both lines.
                    if (method.getName().equals("onBTMessageReceived")) received[0]++;
                    return null;
                }));
        activity.init();
        BTLib btLib = activity.getBTLib();

        // Switched off first, so enable has a change to report.
        shadowOf(btLib.getBTAdapter()).setEnabled(false);
        btLib.enable();

        // The radio reports a discovery that finds two devices.
        BluetoothDevice first = ShadowBluetoothDevice.newInstance("00:00:00:00:00:01");
        BluetoothDevice remote = ShadowBluetoothDevice.newInstance("00:00:00:00:00:02");
        // The shadow adapter only sets its discovering flag; the broadcasts below play the radio.
        btLib.startDiscoverDevices();
        radio(activity, new Intent(BluetoothAdapter.ACTION_DISCOVERY_STARTED));
        radio(activity, new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, first));
        radio(activity, new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, remote));
        radio(activity, new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));

        // Matches the line ends written below, giving the messages "hello" and "from the remote".
        btLib.setDelimeter("\n");
        btLib.listen(true, "00001101-0000-1000-8000-00805f9b34fb");

        // The remote device connects to the listening socket and writes two lines.
        BTAcceptThread acceptThread = ReflectionHelpers.getField(btLib, "_btAcceptThread");
        BluetoothServerSocket serverSocket = ReflectionHelpers.getField(acceptThread, "_btSS");
        // Releases the accept thread's pending accept and returns the remote's end of the socket.
        BluetoothSocket remoteEnd = shadowOf(serverSocket).deviceConnected(remote);
        // Joined with no timeout, then idled so the accept's callbacks are printed.
        acceptThread.join();
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(remoteEnd).getInputStreamFeeder().write("hello\nfrom the remote\n".getBytes(StandardCharsets.UTF_8));
        // Messages are read on a worker thread, so sleeping and idling by turns lets their
        // callbacks run; there is no time limit.
        while (received[0] < 2) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }

        btLib.send("thanks");
        // Lets the send finish before the remote's sink is read.
        shadowOf(Looper.getMainLooper()).idle();
        InputStream remoteInput = shadowOf(remoteEnd).getOutputStreamSink();
        byte[] read = new byte[remoteInput.available()];
        remoteInput.read(read);
        System.out.println("remote read: " + new String(read, StandardCharsets.UTF_8));

        btLib.disconnect();
        // Ends the activity's lifecycle after the connection is closed.
        controller.pause().stop().destroy();
    }

    private static void radio(BTLibActivity activity, Intent broadcast) {
        activity.sendBroadcast(broadcast);
        // sendBroadcast only queues the delivery; idling delivers it.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
