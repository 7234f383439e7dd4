/*
 * Ties the shared BTLib to this Unity activity's lifecycle: init() builds it and registers the
 * broadcast receiver, onPause and onResume unregister and re-register that receiver, onDestroy
 * stops its threads, and activity results are forwarded to it. setActivity and setIBTEvents must
 * be called before init().
 */
package evsaro.unityassets.nativebt.android.btlib;

import android.content.Intent;
import android.os.Bundle;

import com.unity3d.player.UnityPlayerActivity;

import evsaro.unityassets.nativebt.android.btlib.event.IBluetoothEvents;

public class BTLibActivity extends UnityPlayerActivity {

    private UnityPlayerActivity _activity;
    private IBluetoothEvents _iBTEvents;
    private BTLib _btLib;

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
    }


    @Override
    protected void onPause(){
        super.onPause();
        if(_btLib != null)
            _btLib.unregisterListeners();
    }

    @Override
    protected void onResume(){
        super.onResume();
        // Both checks are needed because registerListeners also stores the events object that
        // every BTLib callback uses.
        if(_btLib != null && _iBTEvents != null )
            _btLib.registerListeners(_iBTEvents);
    }


    @Override
    protected void onDestroy(){
        super.onDestroy();
        if(_btLib != null)
            _btLib.close();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(_btLib != null)
            _btLib.onActivityResult(requestCode,resultCode,data);
    }

/*-----------------------------------------------------------------------
PUBLIC METHODS
 -------------------------------------------------------------------------*/

    /***
     * Initialises the java side
     */
    public void init(){
        // BTLib is a singleton, so the activity passed here is used only on the first call; later
        // calls reuse the first instance.
        _btLib = BTLib.getInstance(_activity);
        _btLib.init();
        _btLib.registerListeners(_iBTEvents);
        // Handler() binds to the calling thread's Looper, so init() must run on a thread that has
        // one.
        _btLib.initBTHandler();
    }

    public void setActivity(UnityPlayerActivity activity){
        _activity = activity;
    }

    public void setIBTEvents(IBluetoothEvents iBTEvents){
        this._iBTEvents = iBTEvents;
    }

    public BTLib getBTLib(){
        return _btLib;
    }

}
