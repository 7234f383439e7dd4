/*
 * Drives BTLibActivity under Robolectric and checks the IBluetoothEvents callbacks it raises, in
 * order and with their arguments. The setup sets the activity on itself, installs a proxy that
 * records every callback into events, then calls init and takes the BTLib and its adapter from it.
 * Each test feeds broadcasts, shadow sockets or lifecycle steps and compares events with lists
 * built by event(...). Broadcasts and other posted work only run once the main looper is idled, so
 * every helper idles it. Accept, connect and reader threads are joined or polled before any
 * assertion.
 */
package evsaro.unityassets.nativebt.android.btlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.os.Looper;
import android.os.ParcelUuid;

import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.util.ReflectionHelpers;

import evsaro.unityassets.nativebt.android.btlib.event.IBluetoothEvents;
import evsaro.unityassets.nativebt.android.btlib.thread.BTAcceptThread;
import evsaro.unityassets.nativebt.android.btlib.thread.BTConnectThread;

/** Each test starts BTLibActivity and wires it as Unity's script does; Robolectric plays the radio and the remote. */
@RunWith(RobolectricTestRunner.class)
public class BTLibActivityTest {
    /**
     * Used both to listen and to connect, and expected back as text from getUUIDS and
     * onBTDeviceListening. The client tests expect a socket made from device with this UUID to be
     * the same one BTLib connects through.
     */
    private static final String UUID_TEXT = "00001101-0000-1000-8000-00805f9b34fb";

    /**
     * One entry per callback: the method name, then its arguments. For example onBTPaired(device)
     * is recorded as ["onBTPaired", device], which equals event("onBTPaired", device) because
     * List.equals compares contents.
     */
    private final List<List<Object>> events = new ArrayList<>();
    /**
     * The one remote used by the link, bond and socket tests.
     */
    private final BluetoothDevice device = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
    private ActivityController<BTLibActivity> controller;
    private BTLibActivity activity;
    private BluetoothAdapter adapter;
    private BTLib btLib;

    @Before
    public void startAndWire() {
        // Clears BTLib's static instance so that init in this test does not reuse one from an
        // earlier test, with its delimiter or threads.
        ReflectionHelpers.setStaticField(BTLib.class, "instance", null);
        // setup() runs create, start and resume, so the activity is resumed when each test begins;
        // the first test relies on that.
        controller = Robolectric.buildActivity(BTLibActivity.class).setup();
        activity = controller.get();
        // The activity stands in for Unity's own activity here.
        activity.setActivity(activity);
        activity.setIBTEvents((IBluetoothEvents) Proxy.newProxyInstance(IBluetoothEvents.class.getClassLoader(),
                new Class<?>[] {IBluetoothEvents.class}, (proxy, method, args) -> {
                    List<Object> event = new ArrayList<>(List.of(method.getName()));
                    // Proxy passes null args for a callback without parameters, so such events
                    // hold only the name.
                    if (args != null) event.addAll(Arrays.asList(args));
                    events.add(event);
                    return null;
                }));
        // init must come before getBTLib and getBTAdapter, which read what it built.
        activity.init();
        btLib = activity.getBTLib();
        adapter = btLib.getBTAdapter();
    }

    @After
    public void endConnection() throws Exception {
        // Runs after every test, including ones that never connected, so disconnect must also cope
        // with no connection; it stops threads a test left open.
        btLib.disconnect();
    }

    @Test
    public void startRegistersTheReceiverWhileResumedAndDestroyClosesTheConnection() throws Exception {
        broadcast(BluetoothDevice.ACTION_ACL_CONNECTED, device);
        controller.pause();
        broadcast(BluetoothDevice.ACTION_ACL_CONNECTED, device);
        controller.resume();
        broadcast(BluetoothDevice.ACTION_ACL_CONNECTED, device);
        // Three broadcasts give two events: the one sent while paused is not delivered.
        assertEquals(List.of(event("onBTDeviceConnected", device), event("onBTDeviceConnected", device)), events);

        connectIncoming(true);
        // Destroying the activity must drop the accepted connection, so getConnectedDevice turns
        // null.
        controller.pause().stop().destroy();
        assertNull(btLib.getConnectedDevice());
    }

    @Test
    public void enableAndDisableRaiseAnEventOnlyWhenTheStateChanges() {
        // Starts off, so the first enable is a change and the second is not.
        shadowOf(adapter).setEnabled(false);
        btLib.enable();
        btLib.enable();
        assertTrue(adapter.isEnabled());
        btLib.disable();
        btLib.disable();
        assertFalse(adapter.isEnabled());
        // Two calls each way give one event each, because only a change of state is reported.
        assertEquals(List.of(event("onBTEnabled"), event("onBTDisabled")), events);
    }

    @Test
    public void enableRequestResultGivesApprovedOrCanceledAndOtherRequestsNothing() {
        btLib.showBTEnableRequest();
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.intent.getAction());
        assertEquals(BTLib.BTREQUEST_ENABLE_CODE, request.requestCode);

        // receiveResult delivers to onActivityResult with the request's own code, first as
        // approved and then as canceled.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, null);
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
        // Any other request code must raise nothing.
        activity.onActivityResult(BTLib.BTREQUEST_ENABLE_CODE + 1, Activity.RESULT_OK, null);
        assertEquals(List.of(event("onBTEnableApproved"), event("onBTEnableCanceled")), events);
    }

    @Test
    public void discoverRequestStartsTheSystemRequestWithTheDuration() {
        btLib.showBTDiscoverRequest(120);
        Intent request = shadowOf(activity).getNextStartedActivity();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE, request.getAction());
        // The duration reaches the system request unchanged as the discoverable extra.
        assertEquals(120, request.getIntExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, 0));
    }

    @Test
    public void discoveryReportsFoundDevicesWhenFinishedAndWhenCanceled() {
        BluetoothDevice other = ShadowBluetoothDevice.newInstance("00:11:22:33:44:66");
        // Found before discovery starts: it still raises onBTDeviceFound, but it is not kept for
        // the list.
        broadcast(BluetoothDevice.ACTION_FOUND, other);
        btLib.startDiscoverDevices();
        assertTrue(adapter.isDiscovering());
        broadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_STARTED));
        broadcast(BluetoothDevice.ACTION_FOUND, device);
        broadcast(BluetoothDevice.ACTION_FOUND, other);
        broadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        // Cancelling after the finish broadcast raises canceled with the same list and stops the
        // shadow adapter discovering.
        btLib.cancelDiscoverDevices();

        // Only devices found after discovery began are kept: other appears once, after device,
        // although it was first found earlier.
        List<BluetoothDevice> found = List.of(device, other);
        assertEquals(List.of(event("onBTDeviceFound", other), event("onBTAdapterDiscoveryStarted"),
                event("onBTDeviceFound", device), event("onBTDeviceFound", other),
                event("onBTAdapterDiscoveryFinished", found), event("onBTAdapterDiscoveryCanceled", found)), events);
        assertFalse(adapter.isDiscovering());
    }

    @Test
    public void pairedDevicesAreListedOnlyWhileTheAdapterIsOn() {
        shadowOf(adapter).setBondedDevices(Set.of(device));
        shadowOf(adapter).setEnabled(true);
        // Bonded devices are returned only while the adapter is enabled; when it is off the list
        // is empty.
        assertEquals(List.of(device), btLib.getPairedDevices());
        shadowOf(adapter).setEnabled(false);
        assertEquals(List.of(), btLib.getPairedDevices());
    }

    @Test
    public void uuidsOfADeviceAreListedAsText() {
        // A device with no UUIDs gives an empty list, not null.
        assertEquals(List.of(), btLib.getUUIDS(device));
        shadowOf(device).setUuids(new ParcelUuid[] {ParcelUuid.fromString(UUID_TEXT)});
        assertEquals(List.of(UUID_TEXT), btLib.getUUIDS(device));
    }

    @Test
    public void createBondThenBondingToBondedGivesPaired() throws Exception {
        // Makes the shadow's createBond succeed; the test then expects the bond state to be
        // BONDED.
        shadowOf(device).setCreatedBond(true);
        btLib.createBond(device);
        assertEquals(BluetoothDevice.BOND_BONDED, device.getBondState());

        broadcast(BluetoothDevice.ACTION_PAIRING_REQUEST, device);
        // bondChange takes (previous, current) but the event passes (current, previous), so
        // BONDING to BONDED is recorded as (BOND_BONDED, BOND_BONDING), followed by onBTPaired.
        bondChange(BluetoothDevice.BOND_BONDING, BluetoothDevice.BOND_BONDED);
        assertEquals(List.of(event("onBTPairingRequest", device),
                event("onBTBondStateChanged", BluetoothDevice.BOND_BONDED, BluetoothDevice.BOND_BONDING),
                event("onBTPaired", device)), events);
    }

    @Test
    public void bondingToNoneFailsAndOtherChangesGiveOnlyTheRawChange() {
        // Only BONDING to NONE adds onBTPairingFailed; NONE to BONDING and BONDED to NONE give
        // just the raw change.
        bondChange(BluetoothDevice.BOND_BONDING, BluetoothDevice.BOND_NONE);
        bondChange(BluetoothDevice.BOND_NONE, BluetoothDevice.BOND_BONDING);
        bondChange(BluetoothDevice.BOND_BONDED, BluetoothDevice.BOND_NONE);
        assertEquals(List.of(event("onBTBondStateChanged", BluetoothDevice.BOND_NONE, BluetoothDevice.BOND_BONDING),
                event("onBTPairingFailed", device),
                event("onBTBondStateChanged", BluetoothDevice.BOND_BONDING, BluetoothDevice.BOND_NONE),
                event("onBTBondStateChanged", BluetoothDevice.BOND_NONE, BluetoothDevice.BOND_BONDED)), events);
    }

    @Test
    public void linkBroadcastsGiveConnectedAndDisconnected() {
        broadcast(BluetoothDevice.ACTION_ACL_CONNECTED, device);
        broadcast(BluetoothDevice.ACTION_ACL_DISCONNECTED, device);
        assertEquals(List.of(event("onBTDeviceConnected", device), event("onBTDeviceDisconnected", device)), events);
    }

    @Test
    public void connectAsClientGivesConnectingThenAConnection() throws Exception {
        BluetoothSocket remote = device.createRfcommSocketToServiceRecord(UUID.fromString(UUID_TEXT));
        connectOutgoing();
        btLib.send("ping");
        // Runs work queued on the main looper before the sink is read.
        idle();
        assertEquals("ping", readAll(shadowOf(remote).getOutputStreamSink()));
        // A client connection raises onBTDeviceConnecting but no connected event, then
        // onBTMessageSent once the write is done.
        assertEquals(List.of(event("onBTDeviceConnecting", device), event("onBTMessageSent", "ping")), events);
    }

    @Test
    public void refusedOrCancelledConnectGivesConnectingFailed() throws Exception {
        shadowOf(device.createRfcommSocketToServiceRecord(UUID.fromString(UUID_TEXT))).blockConnect();
        btLib.connectToDevice(device, UUID_TEXT);
        // BTLib keeps the pending connect thread in this field; the test watches it to know when
        // connect has blocked.
        BTConnectThread pending = ReflectionHelpers.getField(btLib, "_btConnectThread");
        List<Throwable> crashes = new ArrayList<>();
        // Any exception that escapes the thread is collected; the test expects none.
        pending.setUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        // Waits up to 500 tries of 10 ms, 5 s in all, for the thread to block in connect.
        for (int tries = 0; tries < 500 && pending.getState() != Thread.State.WAITING; tries++) Thread.sleep(10);
        // A second attempt cancels the blocked one and is refused, as the socket that both use is closed. Holding the
        // main queue keeps the blocked one from going on before the cancel is done.
        synchronized (Looper.getMainLooper().getQueue()) {
            btLib.connectToDevice(device, UUID_TEXT);
        }
        pending.join(5000);
        // Two connecting events and two failures, one for each attempt.
        awaitEvents(4);
        assertEquals(List.of(), crashes);
        assertEquals(List.of(event("onBTDeviceConnecting", device), event("onBTDeviceConnecting", device),
                event("onBTDeviceConnectingFailed", device), event("onBTDeviceConnectingFailed", device)), events);
    }

    @Test
    public void malformedUuidThrowsBeforeAnyEventOrCancel() {
        btLib.startDiscoverDevices();
        // UUID parsing must throw before anything else happens: discovery stays on and no event is
        // recorded.
        assertThrows(IllegalArgumentException.class, () -> btLib.connectToDevice(device, "not-a-uuid"));
        assertThrows(IllegalArgumentException.class, () -> btLib.listen(true, "not-a-uuid"));
        assertTrue(adapter.isDiscovering());
        assertEquals(List.of(), events);
    }

    @Test
    public void listenGivesListeningAndTheIncomingDeviceBecomesTheConnection() throws Exception {
        connectIncoming(true);
        // Accepting a device raises only onBTDeviceListening here, and the accepted device becomes
        // the connection.
        assertEquals(List.of(event("onBTDeviceListening", UUID_TEXT)), events);
        assertEquals(device, btLib.getConnectedDevice());
    }

    @Test
    public void sendWritesToTheRemoteAndIsDroppedWithoutAConnection() throws Exception {
        // With no connection the message is dropped, with no event and no exception.
        btLib.send("lost");
        // An insecure listen is expected to behave like a secure one.
        BluetoothSocket remote = connectIncoming(false);
        btLib.send("hello");
        idle();
        assertEquals("hello", readAll(shadowOf(remote).getOutputStreamSink()));
        assertEquals(List.of(event("onBTDeviceListening", UUID_TEXT), event("onBTMessageSent", "hello")), events);
    }

    @Test
    public void receiveGivesOneMessagePerDelimiter() throws Exception {
        BluetoothSocket remote = connectIncoming(true);
        // Two delimiters give two messages; with the listening event that makes three, which is
        // what awaitEvents waits for.
        shadowOf(remote).getInputStreamFeeder().write("one\ntwo\n".getBytes(StandardCharsets.UTF_8));
        awaitEvents(3);
        assertEquals(List.of(event("onBTDeviceListening", UUID_TEXT), event("onBTMessageReceived", "one"),
                event("onBTMessageReceived", "two")), events);
    }

    @Test
    public void delimiterCharactersNeverEnterAMessage() throws Exception {
        btLib.setDelimeter("\r\n");
        BluetoothSocket remote = connectIncoming(true);
        // The message ends only at the full "\r\n" and stray "\r" or "\n" are dropped: "hi\r\n"
        // gives "hi", and "a\rb\n\r\n" gives "ab".
        shadowOf(remote).getInputStreamFeeder().write("hi\r\na\rb\n\r\n".getBytes(StandardCharsets.UTF_8));
        awaitEvents(3);
        btLib.setDelimeter("\n");
        remote = connectIncoming(true);
        // With "\n", two bare delimiters give two empty messages, not none.
        shadowOf(remote).getInputStreamFeeder().write("\n\n".getBytes(StandardCharsets.UTF_8));
        awaitEvents(6);
        assertEquals(List.of(event("onBTDeviceListening", UUID_TEXT), event("onBTMessageReceived", "hi"),
                event("onBTMessageReceived", "ab"), event("onBTDeviceListening", UUID_TEXT),
                event("onBTMessageReceived", ""), event("onBTMessageReceived", "")), events);
    }

    @Test
    public void disconnectEndsTheConnection() throws Exception {
        connectIncoming(true);
        btLib.disconnect();
        assertNull(btLib.getConnectedDevice());
    }

    private static List<Object> event(Object... parts) {
        return Arrays.asList(parts);
    }

    /**
     * Runs everything queued on the main looper, including broadcast delivery and posted
     * callbacks.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void broadcast(Intent intent) {
        // sendBroadcast only queues the delivery; the idle call is what reaches the receiver.
        activity.sendBroadcast(intent);
        idle();
    }

    private void broadcast(String action, BluetoothDevice btDevice) {
        broadcast(new Intent(action).putExtra(BluetoothDevice.EXTRA_DEVICE, btDevice));
    }

    private void bondChange(int previous, int current) {
        broadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED).putExtra(BluetoothDevice.EXTRA_DEVICE, device)
                .putExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, previous).putExtra(BluetoothDevice.EXTRA_BOND_STATE, current));
    }

    /** Listens, plays the remote device connecting and returns the socket as the remote's end. */
    private BluetoothSocket connectIncoming(boolean secure) throws Exception {
        // Starts the accept thread, which BTLib keeps in _btAcceptThread; its server socket is
        // read by reflection so that a remote can be played connecting.
        btLib.listen(secure, UUID_TEXT);
        BTAcceptThread acceptThread = ReflectionHelpers.getField(btLib, "_btAcceptThread");
        BluetoothServerSocket serverSocket = ReflectionHelpers.getField(acceptThread, "_btSS");
        // Makes the pending accept return, and gives back the remote's end of the new socket.
        BluetoothSocket socket = shadowOf(serverSocket).deviceConnected(device);
        // Waits up to 5 s for the accept thread to end after its one accept; idle then delivers
        // the events it posted.
        acceptThread.join(5000);
        idle();
        return socket;
    }

    /** Connects to the device as a client and waits for the connect thread's result. */
    private void connectOutgoing() throws Exception {
        btLib.connectToDevice(device, UUID_TEXT);
        BTConnectThread connectThread = ReflectionHelpers.getField(btLib, "_btConnectThread");
        // Waits up to 5 s for the connect attempt to end, then delivers its events.
        connectThread.join(5000);
        idle();
    }

    /** Idles the main looper until the worker threads have raised this many events. */
    private void awaitEvents(int count) throws InterruptedException {
        // Polls for up to 5 s, idling each time so that events posted by workers arrive; on
        // timeout it returns quietly and the assertion that follows reports the shortfall.
        for (int tries = 0; tries < 500 && events.size() < count; tries++) {
            Thread.sleep(10);
            idle();
        }
    }

    private static String readAll(InputStream remote) throws Exception {
        // Reads only what the sink holds at this moment, so callers idle first.
        byte[] bytes = new byte[remote.available()];
        remote.read(bytes);
        return new String(bytes, StandardCharsets.UTF_8);
    }
}
