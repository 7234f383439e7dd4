package evsaro.unityassets.nativebt.android.btlib;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.os.ParcelUuid;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.UUID;

import evsaro.unityassets.nativebt.android.btlib.event.IBluetoothEvents;
import evsaro.unityassets.nativebt.android.btlib.thread.BTAcceptThread;
import evsaro.unityassets.nativebt.android.btlib.thread.BTConnectThread;
import evsaro.unityassets.nativebt.android.btlib.thread.BTConnectedThread;

public class BTLib {


    /*-----------------------------------------------------------------------
    CONSTANTS
   -------------------------------------------------------------------------*/
    public static final int BTREQUEST_ENABLE_CODE = 1;



    /*-----------------------------------------------------------------------
    INNER CLASSES
    -------------------------------------------------------------------------*/
    public class BTLibBroadcastReceiver extends BroadcastReceiver{

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Actions not listed here are ignored.
            switch(action){
                case BluetoothAdapter.ACTION_DISCOVERY_STARTED:
                    handleBTAdapterDiscoveryStarted();
                    break;
                case BluetoothAdapter.ACTION_DISCOVERY_FINISHED:
                    handleBTAdapterDiscoveryFinished();
                    break;
                case BluetoothDevice.ACTION_FOUND:
                    handleBTDeviceFound(intent);
                    break;
                case BluetoothDevice.ACTION_ACL_CONNECTED:
                    handleBTDeviceConnected(intent);
                    break;
                case BluetoothDevice.ACTION_ACL_DISCONNECTED:
                    handleBTDeviceDisconnected(intent);
                    break;
                case BluetoothDevice.ACTION_PAIRING_REQUEST:
                    handleBTPairingRequest(intent);
                    break;
                case BluetoothDevice.ACTION_BOND_STATE_CHANGED:
                    handleBTBondStateChanged(intent);
                    break;
            }
        }
    }

    public class BTLibHandler extends Handler{

        /**
         * Worker threads send these what codes. The type of msg.obj depends on the code: a
         * BluetoothSocket for the two FINISHED codes, a BluetoothDevice for FAILED, and a String
         * for RECEIVED and SENT.
         */
        public static final int BTHANDLER_BTCONNECTTHREAD_FINISHED = 1;
        public static final int BTHANDLER_BTCONNECTTHREAD_FAILED = 2;
        public static final int BTHANDLER_BTACCEPTTHREAD_FINISHED = 3;
        public static final int BTHANDLER_BTMESSAGE_RECEIVED = 4;
        public static final int BTHANDLER_BTMESSAGE_SENT = 5;

        @Override
        public void handleMessage(Message msg){
            switch(msg.what){


                case BTHANDLER_BTCONNECTTHREAD_FINISHED:
                    handleBTConnectThreadFinished((BluetoothSocket)msg.obj);
                    break;
                case BTHANDLER_BTCONNECTTHREAD_FAILED:
                    _btEvents.onBTDeviceConnectingFailed((BluetoothDevice)msg.obj);
                    break;
                case BTHANDLER_BTACCEPTTHREAD_FINISHED:
                    handleBTAcceptThreadFinished((BluetoothSocket)msg.obj);
                    break;
                case BTHANDLER_BTMESSAGE_RECEIVED:
                    _btEvents.onBTMessageReceived((String)msg.obj);
                    break;
                case BTHANDLER_BTMESSAGE_SENT:
                    _btEvents.onBTMessageSent((String)msg.obj);
                    break;
            }
        }
    }

    /*-----------------------------------------------------------------------
    VARIABLES
     -------------------------------------------------------------------------*/
    private static BTLib instance = null;

    private Activity _activity;
    private BluetoothAdapter _btAdapter;
    private BroadcastReceiver _btReceiver;
    private IBluetoothEvents _btEvents;
    private ArrayList<BluetoothDevice> _btFoundDevices = new ArrayList<>();

    private String _delimeter = "\n";
    private BTConnectThread _btConnectThread;
    private BTAcceptThread _btAcceptThread;
    private BTConnectedThread _btConnectedThread;
    private Handler _btThreadHandler;

/*-----------------------------------------------------------------------
PROPERTIES
 -------------------------------------------------------------------------*/

    protected static BTLib getInstance(Activity activity) {
        // Only the first activity passed in is kept.
        if(instance == null) {
            instance = new BTLib(activity);
        }
        return instance;
    }



    /*-----------------------------------------------------------------------
    INITS AND CLEANS
    -------------------------------------------------------------------------*/

    private BTLib(Activity activity) {
        _activity = activity;
    }

    /***
     * Inits the BTLib
     */
    protected void init(){
        _btReceiver= new BTLibBroadcastReceiver();
        _btAdapter = BluetoothAdapter.getDefaultAdapter();
    }

    protected void initBTHandler(){
        // new Handler() binds to the Looper of the calling thread. The worker threads post to it,
        // so the IBluetoothEvents callbacks run on that thread, and it must have a Looper.
        _btThreadHandler = new BTLibHandler();
    }

    /***
     * Register the Broadcast Listeners
     */
    protected void registerListeners(IBluetoothEvents btEvents){
        this._btEvents = btEvents;

        //Register the receiver for the appropriate events
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        filter.addAction(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
        filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        // The pairing request action is only added to the filter from KitKat on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            filter.addAction(BluetoothDevice.ACTION_PAIRING_REQUEST);
        }
        filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        _activity.registerReceiver(_btReceiver,filter);
    }

    /***
     * Unregister the BroadcastReceiver
     */
    protected void unregisterListeners(){
        _activity.unregisterReceiver(_btReceiver);
    }

    /***
     * Takes the activity's onActivityResult and sets the BluetoothLib results
     * @param requestCode request code that brought up the activity
     * @param resultCode the result code Ok or Canceled
     * @param data data that is different depending on the requestCode
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the enable request is handled. Other request codes, and result codes other than OK
        // and CANCELED, are dropped.
        switch (requestCode) {
            case BTREQUEST_ENABLE_CODE:
                if (resultCode == Activity.RESULT_OK) {
                    handleBTEnableApproved();
                } else if (resultCode == Activity.RESULT_CANCELED) {
                    handleBTEnableCanceled();
                }
                break;
        }
    }

    protected void close(){
        // The steps run in this order. If cancelling the accept thread throws, the other steps
        // are skipped and the exception is dropped.
        try{
            stopAcceptThread();
            // A pending connect attempt is cancelled, which closes its socket; a result that it
            // still reports is then ignored.
            if (_btConnectThread != null) {
                _btConnectThread.cancel();
            }
            stopConnectThread();
            stopConnectedThread();
        }
        catch(IOException ioe){}
    }

/*-----------------------------------------------------------------------
PUBLIC METHODS
 -------------------------------------------------------------------------*/
    /***

     * Enables the bluetooth adapter if it was disabled
     * @event onBtEnabled
     */
    public void enable(){
        // onBTEnabled fires as soon as the request is made, not when the adapter reports that it
        // is on. Adapter.enable() returns before the switch finishes.
        if(!_btAdapter.isEnabled()){
            _btAdapter.enable();
            _btEvents.onBTEnabled();
        }
    }

    /***
     * Disables the bluetooth adapter if it was enabled.
     * @event onBTDisabled
     */
    public void disable(){
        if(_btAdapter.isEnabled()){
            _btAdapter.disable();
            _btEvents.onBTDisabled();
        }
    }


    /***
     * Requests the user to enable BT through the systems popup
     */
    public void showBTEnableRequest(){
        Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
        _activity.startActivityForResult(enableBtIntent, BTREQUEST_ENABLE_CODE);
    }

    /***
     * Request the user to set the BTAdapter to discoverable
     * @param duration Time to be discoverable
     */
    public void showBTDiscoverRequest(int duration){
        Intent discoverableBTIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE);
        // The duration is in seconds.
        discoverableBTIntent.putExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, duration);
        _activity.startActivity(discoverableBTIntent);
    }






    private void startConnectThread(BluetoothDevice btDevice,UUID uuid) throws IOException
    {
        // Only one connection is kept at a time, so an open connected thread is closed before a
        // new attempt starts.
        disconnect();

        // Cancel any thread which tries to make a connection
        if (_btConnectThread != null) {
            // The old attempt is cancelled before its reference is replaced; otherwise it would
            // keep running untracked.
            _btConnectThread.cancel();
        }

        try{
            _btConnectThread = new BTConnectThread(_btThreadHandler,btDevice,uuid);
            _btConnectThread.start();
            // Fires only if the thread was built and started.
            _btEvents.onBTDeviceConnecting(btDevice);
        }
        catch(IOException ioe){
            // Each layer wraps the exception again. A failure from connectToDevice(String) ends up
            // three IOExceptions deep.
            throw new IOException(ioe);
        }
    }

    private void stopConnectThread(){
        // Only the reference is cleared. handleBTConnectThreadFinished relies on this to mark the
        // result as consumed.
        _btConnectThread = null;
    }

    private void startAcceptThread(boolean isSecure,UUID uuid) throws IOException
    {
        disconnect();

        // Cancel any thread which is already listening for connections
        if (_btAcceptThread != null) {
            _btAcceptThread.cancel();
        }

        try{
            // "NativeBT" is the service name published with the UUID.
            _btAcceptThread = new BTAcceptThread(_btThreadHandler,_btAdapter,isSecure,"NativeBT",uuid);
            _btAcceptThread.start();
            _btEvents.onBTDeviceListening(uuid.toString());
        }
        catch(IOException ioe){
            throw new IOException(ioe);
        }
    }

    private void stopAcceptThread() throws IOException{
        if (_btAcceptThread != null) {
            try{
                _btAcceptThread.cancel();
                // The reference is cleared only when cancel succeeds.
                _btAcceptThread = null;
            }
            catch(IOException ioe){
                throw new IOException(ioe);
            }
        }
    }

    private void startConnectedThread(BluetoothSocket btSocket) throws IOException{
       disconnect();

        try{
            // The delimiter is handed over when the thread is built. Later setDelimeter calls
            // reassign the field and do not reach a thread that is already running.
            _btConnectedThread = new BTConnectedThread(_btThreadHandler,btSocket,_delimeter);
            _btConnectedThread.start();
        }
        catch(IOException ioe)
        {
            throw new IOException(ioe);
        }
    }

    private void  stopConnectedThread() throws IOException{
        if(_btConnectedThread != null){
            try{
                _btConnectedThread.cancel();
                _btConnectedThread = null;
            }
            catch(IOException ioe){
                throw new IOException(ioe);
            }
        }
    }

    /***
     *   Cancels the discover devices
     */
    public void cancelDiscoverDevices(){
        if(_btAdapter.isDiscovering()){
            _btAdapter.cancelDiscovery();
            // The list is the one built since the last discovery-started broadcast, or since the
            // receiver was registered if none has arrived yet.
            _btEvents.onBTAdapterDiscoveryCanceled(_btFoundDevices);
        }
    }

    /***
     * Starts discovering devices if no discovery is running
     */
    public void startDiscoverDevices(){
        if(!_btAdapter.isDiscovering()){
            // Started and finished are reported through broadcasts, not here. The call does
            // nothing while a discovery is running.
            _btAdapter.startDiscovery();
        }
    }

    /***
     * Sets the delimeter to be used with the sending and recieving bluetooth device
     * @param delimeter
     */
    public void setDelimeter(String delimeter){
        _delimeter = delimeter;
    }

    public BluetoothAdapter getBTAdapter(){
        return _btAdapter;
    }

    /***
     * Returns all paired devices of the systems bluetoothadapter
     * @return empty list if no devices are paired or the adapter is unavailable
     */
    public ArrayList<BluetoothDevice> getPairedDevices(){

        ArrayList<BluetoothDevice> pairedDevices = new ArrayList<>();

        // The list is empty when the adapter is missing or off.
        if(_btAdapter != null && _btAdapter.isEnabled()){
            for(BluetoothDevice device: _btAdapter.getBondedDevices()){
                pairedDevices.add(device);
            }
        }


        return pairedDevices;
    }

    /***
     * Returns an ArrayList of String uuids for the specified device
     * @param dev
     * @return
     */
    public ArrayList<String> getUUIDS(BluetoothDevice dev)
    {
        ArrayList<String> uuids = new ArrayList<String>();

        // getUuids exists from API 15. Below that, and when it returns null, the list is empty.
        if (Build.VERSION.SDK_INT>= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1){

            ParcelUuid[] puuids = dev.getUuids();
            if(puuids != null) {
                for(ParcelUuid puuid: puuids) {
                    uuids.add(puuid.getUuid().toString());
                }
            }
        }

        return uuids;
    }

    /***
     * Attempts to create a bond between specified bt device
     * @param btDevice device to create a bond with
     */
    public void createBond(BluetoothDevice btDevice) throws Exception {

        try{
            // The method is called through reflection. The outcome arrives later as
            // ACTION_BOND_STATE_CHANGED.
            Method method = btDevice.getClass().getMethod("createBond");
            if(method != null){
                method.invoke(btDevice);
            }
        }
        catch(NoSuchMethodException nsme){
            // The same exception types are thrown again. The first two keep only the message, and
            // the third wraps the original.
            throw new NoSuchMethodException(nsme.getMessage());
        }
        catch(IllegalAccessException iae){
            throw new IllegalAccessException(iae.getMessage());
        }
        catch(InvocationTargetException ite){
            throw new InvocationTargetException(ite);
        }
    }

    /***
     * Returns the currently connected BluetoothDevice if there is one
     * @return null if no BluetoothDevice is connected
     */
    public BluetoothDevice getConnectedDevice(){
        if(_btConnectedThread != null){
            return _btConnectedThread.getConnectedDevice();
        }
        return null;
    }

    /***
     * Attempts to connect to the specified device with the given uuid
     * @param btDevice BluetoothDevice to attempt connection with
     * @param uuidString String representation of a uuid
     * @throws IOException
     */
    public void connectToDevice(BluetoothDevice btDevice,String uuidString) throws IOException{
        // A malformed string throws IllegalArgumentException here, before discovery is cancelled
        // or any thread is touched.
        UUID uuid = UUID.fromString(uuidString);

        try{
            connectToDevice(btDevice,uuid);
        }
        catch(IOException ioe){
            throw new IOException(ioe);
        }
    }

    /***
     * Attempts to connect to the specified device with the given uuid
     * @param btDevice BluetoothDevice to attempt conncetion with
     * @param uuid UUID to use for connections
     * @throws IOException
     */
    public void connectToDevice(BluetoothDevice btDevice,UUID uuid) throws IOException{
        // Discovery is cancelled first because a running discovery slows connection attempts.
        _btAdapter.cancelDiscovery();
        try{
            startConnectThread(btDevice,uuid);
        }
        catch(IOException ioe){
            throw new IOException(ioe);
        }
    }

    /***
     * Disconnects from the currently connected thread
     * @throws IOException
     */
    public void disconnect() throws IOException{
        // Only the connected thread is stopped. A pending connect or accept thread keeps running.
        stopConnectedThread();
    }

    public void listen(boolean isSecure, String uuidString) throws IOException{
        UUID uuid = UUID.fromString(uuidString);
        try{
            listen(isSecure,uuid);
        }
        catch(IOException ioe){
            throw new IOException(ioe);
        }
    }



    public void listen(boolean isSecure,UUID uuid) throws IOException{
        // Discovery is cancelled before listening, as with connecting.
        _btAdapter.cancelDiscovery();
        try{
            startAcceptThread(isSecure,uuid);
        }
        catch(IOException ioe){
            throw new IOException(ioe);
        }
    }

    public void send(String toSend) throws IOException {
        try{
            // getBytes uses the platform default charset, which is UTF-8 on Android.
            send(toSend.getBytes());
        }
        catch(IOException ioe){
            throw new IOException(ioe);
        }
    }

    public void send(byte[] toSend) throws IOException{
        // With no connection, the data is dropped without an error.
        if(_btConnectedThread != null){
            try{
                _btConnectedThread.write(toSend);
            }
            catch(IOException ioe){
                throw new IOException(ioe);
            }
        }
    }

    /*-----------------------------------------------------------------------
    HANDLERS
    -------------------------------------------------------------------------*/

    /***
     * Sends the approved state if the user approved enabling of bluetooth
     * @Event onBTEnableApproved
     */
    private void handleBTEnableApproved(){
        _btEvents.onBTEnableApproved();
    }

    /***
     * Sends the canceled state if the user canceled enabling of bluetooth
     * @Event onBTEnableCanceled
     */
    private void handleBTEnableCanceled(){
        _btEvents.onBTEnableCanceled();
    }

    /***
     * Sends the discovery started state
     * @Event onBTAdapterDiscoveryStarted
     */
    private void handleBTAdapterDiscoveryStarted(){
        _btEvents.onBTAdapterDiscoveryStarted();
        // A fresh list is made on each discovery start, so the finished event carries only this
        // round's devices.
        _btFoundDevices = new ArrayList<>();
    }

    /***
     * Sends the discovery finished state
     * @Event onBTAdapterDiscoveryFinished
     */
    private void handleBTAdapterDiscoveryFinished(){
        _btEvents.onBTAdapterDiscoveryFinished(_btFoundDevices);
    }

    /***
     * Adds the found device to the current list and sends the deviceFound event
     * @event onBTDeviceFound
     * @param intent containing the EXTRA_DEVICE
     */
    private void handleBTDeviceFound(Intent intent){
        BluetoothDevice btDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
        if(btDevice != null){
            // Devices are not de-duplicated; a device reported twice is added twice.
            _btFoundDevices.add(btDevice);
            _btEvents.onBTDeviceFound(btDevice);
        }
    }

    /***
     * Handles the ACL Connected event and sends the device connected event
     * @param intent containing the needed EXTRA_DEVICE
     */
    private void handleBTDeviceConnected(Intent intent){
        BluetoothDevice btDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
        if(btDevice != null){
            _btEvents.onBTDeviceConnected(btDevice);
        }
    }

    /***
     * Handles the ACL disconnected event and sends the device disconnected event
     * @param intent containing the needed EXTRA_DEVICE
     */
    private void handleBTDeviceDisconnected(Intent intent){
        BluetoothDevice btDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
        if(btDevice != null){
            _btEvents.onBTDeviceDisconnected(btDevice);
        }
    }

    /***
     * Handles the ACTION_PAIRING_REQUEST and sends the pairing on BTPairingRequest event
     * @param intent with the needed EXTRA_DEVICE Extra
     */
    private void handleBTPairingRequest(Intent intent){
        BluetoothDevice btDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
        if(btDevice != null){
            _btEvents.onBTPairingRequest(btDevice);
        }
    }

    /***
     * handles the ACT_BOND_STATE_CHANGED action sends the onBTBondStateChanged and finally the onBTPaired
     * if the bond state succeeded
     * @param intent
     */
    private void handleBTBondStateChanged(Intent intent){

        // A missing extra reads as BluetoothDevice.ERROR.
        int currentState = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE,BluetoothDevice.ERROR);
        int previousState = intent.getIntExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, BluetoothDevice.ERROR);
        BluetoothDevice btDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

        // Every change is reported with its raw states. btDevice may be null in the events below.
        _btEvents.onBTBondStateChanged(currentState,previousState);

        // onBTPaired fires only for BONDING to BONDED.
        if(currentState == BluetoothDevice.BOND_BONDED && previousState == BluetoothDevice.BOND_BONDING){
            _btEvents.onBTPaired(btDevice);
        }
        // onBTPairingFailed fires only for BONDING to NONE. Other transitions get only the raw
        // event.
        if(currentState == BluetoothDevice.BOND_NONE && previousState == BluetoothDevice.BOND_BONDING){
            _btEvents.onBTPairingFailed(btDevice);
        }
    }

    private void handleBTAcceptThreadFinished(BluetoothSocket btS)
    {
        // A socket arriving when no accept thread is tracked is ignored. The accept thread is
        // stopped before the socket is handed on, and failures are dropped without an event.
        if(_btAcceptThread != null){
            try{
                stopAcceptThread();
                startConnectedThread(btS);
            }
            catch(IOException ioe){

            }
        }
    }

    private void handleBTConnectThreadFinished(BluetoothSocket btS)
    {
        // The connect result is used only while an attempt is tracked, and the reference is
        // cleared before the connection is handed on.
        if(_btConnectThread != null){
            try{
                stopConnectThread();
                startConnectedThread(btS);
            }
            catch(IOException ioe){

            }
        }
    }



}
