/*
 * Manages one RFCOMM client connection to a Bluetooth device and reports its events to an optional
 * SocketListener. connectToServer first tears down any earlier link, then starts a ClientThread
 * that opens a socket on the SPP UUID; if that fails, it falls back to channel 1 through
 * reflection. On success the socket is handed to a CommThread, which publishes the socket's
 * streams into shared fields and loops on reads. sendData and sendDataVideo write through the
 * published outputStream, so they return silently until a connection has finished.
 * disconnectFromServer closes the streams to end the read loop, then cancels the client socket.
 */
package com.fenvetix.remotecontrol.bluetooth

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothSocket
import android.util.Log
import com.fenvetix.remotecontrol.MyApplication
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.util.UUID

class BluetoothClient {
    var btAdapter: BluetoothAdapter

    /**
     * Both threads are replaced on every connect and cleared on disconnect. The stream fields are
     * written by CommThread.run and read from the caller's thread.
     */
    private var clientThread: ClientThread? = null
    private var commThread: CommThread? = null
    private var inputStream: InputStream? = null
    private var outputStream: OutputStream? = null

    private var socketListener: SocketListener? = null

    init {
        this.btAdapter = BluetoothAdapter.getDefaultAdapter()
    }

    fun setOnSocketListener(listener: SocketListener?) {
        socketListener = listener
    }

    /**
     * These forwarders call the listener if one is set; when no listener is set they do nothing.
     */
    fun onConnect() {
        socketListener?.onConnect()
    }

    fun onDisconnect() {
        socketListener?.onDisconnect()
    }

    fun onLogPrint(message: String?) {
        socketListener?.onLogPrint(message)
    }

    fun onError(e: Exception) {
        socketListener?.onError(e)
    }

    fun onReceive(msg: ByteArray) {
        socketListener?.onReceive(msg)
    }

    fun onSend(msg: String) {
        socketListener?.onSend(msg)
    }

    /**
     * Copies the bonded set into a new list, which is empty when no device is paired.
     */
    fun getPairedDevices(): ArrayList<BluetoothDevice> {
        val deviceList = arrayListOf<BluetoothDevice>()
        val pairedDevices = btAdapter.bondedDevices
        if (pairedDevices.size > 0) {
            for (device in pairedDevices) {
                deviceList.add(device)
            }
        }
        return deviceList
    }

    /**
     * Returns right after starting the thread, so success or failure arrives later through
     * onConnect or onError.
     */
    fun connectToServer(device: BluetoothDevice) {
        disconnectFromServer()
        onLogPrint("Connect to server.")
        ClientThread(device).also { clientThread = it }.start()
    }

    fun disconnectFromServer() {

        // Nothing is torn down, and onDisconnect is not fired, unless both threads exist, which is
        // the case only after a connection succeeded.
        if (clientThread == null) return

        if (commThread == null) return

        // Closing the streams first makes the blocking read in CommThread throw, which ends its
        // loop.
        try {
            commThread?.stopThread()
            commThread!!.interrupt()
        } catch (e: Exception) {
            e.printStackTrace()
        }

        try {
            if (clientThread != null) {
                onDisconnect()
                clientThread!!.cancel()
                clientThread!!.interrupt()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        // With both fields cleared, a repeated call returns at the early checks.
        commThread = null
        clientThread = null
    }

    fun sendData(msg: ByteArray) {
        // A failed write is reported through onError and then drops the connection.
        if (outputStream == null) return
        try {
            outputStream!!.write(msg)
            outputStream!!.flush()
        } catch (e: Exception) {
            onError(e)
            e.printStackTrace()
            disconnectFromServer()
        }
    }

    fun sendDataVideo(path: String) {
        if (outputStream == null) return
        try {
            val dis = DataInputStream(FileInputStream(File(path)))
            val dos = DataOutputStream(outputStream)
            val buf = ByteArray(1024)
            var readBytes: Int
            dis.use {
                while (dis.read(buf).also { readBytes = it } > 0) {
                    dos.write(buf, 0, readBytes)
                }
            }
            // Closing the DataOutputStream also closes the wrapped socket output stream.
            dos.close()
        } catch (e: Exception) {
            onError(e)
            e.printStackTrace()
            disconnectFromServer()
        }
    }

    @Throws(IOException::class)
    private fun createBluetoothSocket(device: BluetoothDevice): BluetoothSocket? {
        try {
            val m = device.javaClass.getMethod(
                "createInsecureRfcommSocketToServiceRecord",
                UUID::class.java
            )

            return m.invoke(device, device.uuids[0].uuid) as BluetoothSocket
        } catch (e: Exception) {
            e.printStackTrace()
        }


        return device.createRfcommSocketToServiceRecord(BTConstant.BLUETOOTH_UUID_SPP)

    }

    inner class ClientThread(device: BluetoothDevice) : Thread() {
        /**
         * The socket is created on first access rather than in the constructor. A socket that
         * can't be created is reported through onError and leaves it null.
         */
        private val mmSocket: BluetoothSocket? by lazy(LazyThreadSafetyMode.NONE) {
            try {
                device.createRfcommSocketToServiceRecord(BTConstant.BLUETOOTH_UUID_SPP)
            } catch (e: Exception) {
                e.printStackTrace()
                onError(e)
                null
            }
        }
        private val mDevice: BluetoothDevice = device

        override fun run() {
            // Discovery is stopped before connecting because an ongoing scan slows the connect.
            btAdapter.cancelDiscovery()
            // If the lazy socket is null, run ends here, having reported only through onError.
            mmSocket?.let { socket ->
                try {
                    // Blocks until the link is up or an exception is thrown.
                    socket.connect()
                } catch (e: Exception) {
                    e.printStackTrace()
                    onError(e)
                    // Fall back to a socket on RFCOMM channel 1 through the hidden API
                    try {
                        val bluetoothSocket =
                            mDevice::class.java.getMethod("createRfcommSocket", Int::class.javaPrimitiveType).invoke(mDevice, 1) as BluetoothSocket
                        bluetoothSocket.connect()
                        onConnect()
                        // The fallback socket is not stored in mmSocket, so cancel() does not
                        // close it.
                        commThread = CommThread(bluetoothSocket)
                        commThread?.start()
                        MyApplication.prefs.btAddress = mDevice.address
                    } catch (e2: Exception) {
                        e2.printStackTrace()
                        onError(e2)
                        return
                    }

                    // Returns so the fallback path skips the primary-path setup below.
                    return
                }

                onConnect()
                // The address is saved only after a successful connect.
                MyApplication.prefs.btAddress = mDevice.address

                commThread = CommThread(socket)
                commThread?.start()
            }
        }

        fun cancel() {
            try {
                // Closing the socket also aborts a connect() still blocked in run.
                mmSocket?.close()
            } catch (e: IOException) {
                Log.e("BluetoothClient", "Could not close the client socket", e)
            }
        }
    }

    inner class CommThread(private val socket: BluetoothSocket?) : Thread() {
        override fun run() {
            try {
                // Publishing these streams is what lets sendData and stopThread act on this
                // connection.
                outputStream = socket?.outputStream
                inputStream = socket?.inputStream
            } catch (e: Exception) {
                e.printStackTrace()
            }

            var buffer = ByteArray(1024)
            var bytes: Int
            var data: ByteArray
            val baos = ByteArrayOutputStream()
            while (true) {
                try {
                    // At end of stream, read returns -1 and copyOf(-1) throws. The catch then
                    // treats this like any error and disconnects.
                    bytes = socket?.inputStream?.read(buffer)!!
                    data = buffer.copyOf(bytes)
                    // Example: a 1500-byte message is read as 1024 bytes with 476 still available,
                    // so nothing is delivered yet. The next read gets 476 bytes with 0 available,
                    // and one 1500-byte array goes to onReceive.
                    baos.write(data)
                    // Deliver the collected bytes once nothing more is pending
                    if (socket?.inputStream?.available() == 0) {
                        onReceive(baos.toByteArray())
                        baos.reset()
                    }
                } catch (e: Exception) {
                    onError(e)
                    e.printStackTrace()
                    // This re-enters disconnectFromServer from this thread, which calls stopThread
                    // and interrupt on this same thread before the loop breaks.
                    disconnectFromServer()
                    break
                }
            }
        }

        fun stopThread() {
            try {
                inputStream?.close()
                outputStream?.close()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }
}
