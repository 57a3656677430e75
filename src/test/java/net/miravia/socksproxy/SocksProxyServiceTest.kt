/*
 * Runs the real SocksProxyService under Robolectric on a free local port and talks to it over
 * loopback. Tests use Java's built-in SOCKS client and also hand-written handshake bytes. send
 * delivers an action and drains the main looper, so the value posted by publish has landed when it
 * returns. @After destroys the service and resets the static status.
 */
package net.miravia.socksproxy

import android.content.Intent
import android.os.Looper
import java.io.DataInputStream
import java.net.ConnectException
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.ServerSocket
import java.net.Socket
import kotlin.concurrent.thread
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

@RunWith(RobolectricTestRunner::class)
class SocksProxyServiceTest {
    private val service: ServiceController<SocksProxyService> =
        Robolectric.buildService(SocksProxyService::class.java).create()
    /**
     * Binding port 0 and closing it finds a port that is free at that moment; the service binds it
     * later.
     */
    private val port = ServerSocket(0).use { it.localPort }

    @After
    fun destroy() {
        service.destroy()
        SocksProxyService.statusLiveData.value = SocksProxyService.Status(false, 0, 0, 0)
    }

    private fun send(action: String, port: Int = this.port): SocksProxyService.Status {
        service.withIntent(Intent("net.miravia.socksproxy.$action").putExtra("PORT", port)).startCommand(0, 1)
        // publish uses postValue, so the status reaches the LiveData only once the main looper
        // runs.
        shadowOf(Looper.getMainLooper()).idle()
        return SocksProxyService.statusLiveData.value!!
    }

    private fun stoppedBySelf() = shadowOf(service.get()).isStoppedBySelf

    /** Sends a greeting and [request] by hand and gives the reply code. */
    private fun reply(vararg request: Int): Int = Socket("127.0.0.1", port).use { socket ->
        socket.getOutputStream().write(byteArrayOf(5, 1, 0) + request.map { it.toByte() })
        DataInputStream(socket.getInputStream()).run {
            // These three bytes are the method choice 5,0 and the VER byte of the reply; the next
            // byte is REP.
            readFully(ByteArray(3))
            readUnsignedByte()
        }
    }

    @Test
    fun startRelaysClientsByAddressAndByName() {
        val echo = ServerSocket(0)
        thread(isDaemon = true) {
            // The echo server writes back whatever it reads, one thread per connection.
            // runCatching ends the loop once echo is closed.
            runCatching { while (true) echo.accept().let { thread { it.use { s -> s.getInputStream().copyTo(s.getOutputStream()) } } } }
        }
        val started = send("START")
        assertTrue(started.isRunning)
        assertEquals(port, started.port)
        // The IPv4 literal goes out as ATYP 1. The unresolved name makes Java's SOCKS client send
        // ATYP 3, so the proxy resolves localhost itself.
        for (target in listOf(InetSocketAddress("127.0.0.1", echo.localPort), InetSocketAddress.createUnresolved("localhost", echo.localPort))) {
            Socket(Proxy(Proxy.Type.SOCKS, InetSocketAddress("127.0.0.1", port))).use {
                it.connect(target)
                it.getOutputStream().write("ping".toByteArray())
                assertEquals("ping", String(it.getInputStream().readNBytes(4)))
            }
        }
        // The two relayed clients give a count of 2.
        assertEquals(2, send("STATUS").connects)
        echo.close()
    }

    @Test
    fun stopClosesThePort() {
        send("START")
        assertFalse(send("STOP").isRunning)
        assertTrue(stoppedBySelf())
        assertThrows(ConnectException::class.java) { Socket("127.0.0.1", port).close() }
    }

    @Test
    fun statusAnswersRunningOrStopped() {
        assertFalse(send("STATUS").isRunning)
        assertTrue(stoppedBySelf())
        send("START")
        assertTrue(send("STATUS").isRunning)
    }

    @Test
    fun errorsAnswerWithTheirCodes() {
        send("START")
        val closed = ServerSocket(0).use { it.localPort }
        // CMD 2 gets 7, a closed port split into high and low bytes gets 5, and ATYP 9 gets 8.
        assertEquals(7, reply(5, 2, 0, 1, 127, 0, 0, 1, 0, 80))
        assertEquals(5, reply(5, 1, 0, 1, 127, 0, 0, 1, closed shr 8, closed and 0xFF))
        assertEquals(8, reply(5, 1, 0, 9))
        // A port held by another socket cannot be bound, so START reports stopped and the service
        // ends.
        ServerSocket(0).use { assertFalse(send("START", it.localPort).isRunning) }
        assertTrue(stoppedBySelf())
    }
}
