/*
 * One shared instance carries state between screens. init stores the activity and Bluetooth client
 * that isBluetoothOn and bluetoothOn use, so it must run before either of them. The Wi-Fi client
 * instead exists from construction and, being final, is never replaced. The connect flag and the
 * record screen are plain fields that callers set and read through the accessors.
 */
package com.fenvetix.remotecontrol;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;

import com.fenvetix.remotecontrol.bluetooth.BTConstant;
import com.fenvetix.remotecontrol.bluetooth.BluetoothClient;
import com.fenvetix.remotecontrol.wifi.WifiClient;

/**
 * Holds what the screens share: the control screen that asks to switch Bluetooth on, its
 * Bluetooth client and Wi-Fi client, the link state and the open installation-record screen.
 */
public class AppController {
    /**
     * Created when the class loads, so every screen and test reaches the same object.
     */
    public static final AppController Instance = new AppController();

    private Activity activity;
    private BluetoothClient bluetoothClient;
    private final WifiClient wifiClient = new WifiClient();
    /**
     * Starts false and changes only through setConnect.
     */
    private boolean connect = false;
    private Activity damdaActivity;

    public void init(Activity activity, BluetoothClient bluetoothClient) {
        this.activity = activity;
        this.bluetoothClient = bluetoothClient;
    }

    public boolean isBluetoothOn() {
        // Asks the adapter on each call, so it follows Bluetooth being switched off later.
        return bluetoothClient.getBtAdapter().isEnabled();
    }

    /**
     * The answer comes back to the activity given to init, in onActivityResult.
     */
    public void bluetoothOn() {
        activity.startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), BTConstant.BT_REQUEST_ENABLE);
    }

    public boolean isConnect() {
        return connect;
    }

    public void setConnect(boolean connect) {
        this.connect = connect;
    }

    public BluetoothClient getBluetoothClient() {
        return bluetoothClient;
    }

    public WifiClient getWifiClient() {
        return wifiClient;
    }

    public Activity getDamdaActivity() {
        return damdaActivity;
    }

    public void setDamdaActivity(Activity damdaActivity) {
        this.damdaActivity = damdaActivity;
    }
}
