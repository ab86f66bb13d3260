/*
 * Runs a WifiServer on a free loopback port under Robolectric and drives it with real sockets. The
 * listener queues each received payload and lists each message's what code, which waitFor polls,
 * and clients connect only after code 2 arrives. Clients that leave must make room for new ones,
 * and closeServer must send 10 to the connected client and stop accepting.
 */
package com.fenvetix.remotecontrol.wifi

import android.os.Message
import com.fenvetix.remotecontrol.TestLink.waitFor
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class WifiServerTest {

    @Test
    fun clientsComeAndGoUntilTheServerIsClosed() {
        val received = LinkedBlockingQueue<ByteArray>()
        val codes = mutableListOf<Int>()
        val server = WifiServer()
        // ServerSocket(0) gets a free port from the system and is closed at once, so the server
        // can bind that port.
        server.port = ServerSocket(0).use { it.localPort }
        server.init()
        server.setOnSocketListener(object : SocketListener {
            override fun onReceive(msg: ByteArray) { received.add(msg) }
            override fun onWifiRecevieData(msg: Message) { codes.add(msg.what) }
        })
        /** A client the server has accepted (it answers 1). */
        fun client() = Socket(InetAddress.getLoopbackAddress(), server.port).apply {
            soTimeout = 5000
            assertEquals(1, getInputStream().read())
        }
        server.startServer()
        waitFor { 2 in codes }

        val first = client()
        first.getOutputStream().write(byteArrayOf(2, 0x93.toByte(), 1))
        // The listener should get the bytes after the leading 2; poll returns null after five
        // seconds, which fails the assert.
        assertArrayEquals(byteArrayOf(0x93.toByte(), 1), received.poll(5, TimeUnit.SECONDS))
        // a client that sends its close code, then one that just goes, each makes room for the next
        first.getOutputStream().write(10)
        client().close()
        val last = client()

        server.closeServer()
        assertEquals(10, last.getInputStream().read())
        waitFor { 7 in codes }
        Thread.sleep(300)
        assertTrue("closed server restarted", runCatching { Socket(InetAddress.getLoopbackAddress(), server.port).close() }.isFailure)
    }
}
