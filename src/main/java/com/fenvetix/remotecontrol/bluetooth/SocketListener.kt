/*
 * Callbacks through which BluetoothClient reports connection changes, log lines, errors, sent
 * messages and received bytes to its owner.
 */
package com.fenvetix.remotecontrol.bluetooth

import android.os.Message

interface SocketListener {
    fun onConnect()

    fun onDisconnect()

    fun onLogPrint(msg: String?)

    fun onError(e: Exception?)

    fun onSend(msg: String?)

    fun onReceive(msg: ByteArray)

    fun onReceive2(msg: ByteArray)

    fun onWifiRecevieData(msg: Message?)
}
