/*
 * Runs a SOCKS5 CONNECT proxy inside a foreground service, driven by START, STOP and STATUS intent
 * actions, and reports its state through a static LiveData. start opens the listening socket and
 * runs an accept loop on a daemon thread that hands each client to serve on its own thread. serve
 * does the handshake, connects to the target and then relays bytes both ways with two pipe calls.
 * Every live client and target socket sits in sockets, so closeAll can end all relays at once.
 * publish posts a Status on each state change and once a second from a timer while running.
 */
package net.miravia.socksproxy

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.os.IBinder
import androidx.lifecycle.MutableLiveData
import java.io.DataInputStream
import java.io.IOException
import java.io.OutputStream
import java.net.ConnectException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.NoRouteToHostException
import java.net.ServerSocket
import java.net.Socket
import java.net.UnknownHostException
import java.util.Timer
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import kotlin.concurrent.fixedRateTimer
import kotlin.concurrent.thread

/** SOCKS5 proxy (RFC 1928, CONNECT without authentication) run as a foreground service. */
class SocksProxyService : Service() {

    /**
     * uptime is whole seconds since the last successful start, and connects counts clients
     * accepted since then.
     */
    class Status(val isRunning: Boolean, val port: Int, val connects: Int, val uptime: Int)

    companion object {
        private const val CHANNEL_ID = "proxy"
        private val STOPPED = Status(false, 0, 0, 0)

        /**
         * Held in the companion, so the last posted status outlives any one service instance.
         */
        val statusLiveData = MutableLiveData(STOPPED)
    }

    /**
     * Written on the main thread but read by publish on the timer thread.
     */
    @Volatile
    private var server: ServerSocket? = null
    private var ticker: Timer? = null
    private var startedAt = 0L
    private val connects = AtomicInteger()
    /**
     * A concurrent set, because accept, serve and pipe threads add and remove sockets while
     * closeAll iterates on the main thread.
     */
    private val sockets: MutableSet<Socket> = ConcurrentHashMap.newKeySet()

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            "net.miravia.socksproxy.START" -> {
                val port = intent.getIntExtra("PORT", 1080)
                // startForeground comes before start, and also runs on STOP, so a start through
                // startForegroundService always gets its required startForeground call even when
                // the action only stops.
                startForeground(1, notification(port))
                start(port)
            }
            "net.miravia.socksproxy.STOP" -> {
                startForeground(1, notification(server?.localPort ?: 0))
                stop()
            }
            "net.miravia.socksproxy.STATUS" -> {
                publish()
                // A status query with no server running does not leave an idle service behind.
                if (server == null) stopSelf()
            }
        }
        // If the system kills the process, the service is not recreated, so the proxy stays off
        // until a new START.
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        closeAll()
        super.onDestroy()
    }

    private fun notification(port: Int): Notification {
        // Creating a channel whose id already exists does nothing, so calling this for every
        // notification is harmless.
        getSystemService(NotificationManager::class.java).createNotificationChannel(
            NotificationChannel(CHANNEL_ID, getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW)
        )
        return Notification.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_socks)
            .setContentTitle(getString(R.string.app_name))
            .setContentText("SOCKS5 на порту $port")
            .build()
    }

    private fun start(port: Int) {
        // A second START first drops the old server and all of its relays.
        closeAll()
        val socket = try {
            ServerSocket(port)
        } catch (e: IOException) {
            // A port that cannot be bound, for example one already in use, publishes STOPPED and
            // ends the service.
            stop()
            return
        }
        server = socket
        connects.set(0)
        // nanoTime is monotonic, so uptime ignores wall-clock changes.
        startedAt = System.nanoTime()
        thread(isDaemon = true) {
            while (true) {
                // accept throws once closeAll closes this socket, which ends the loop. The loop
                // holds the local socket, not the field, so a later start's server is unaffected.
                val client = try { socket.accept() } catch (e: IOException) { break }
                connects.incrementAndGet()
                sockets.add(client)
                thread(isDaemon = true) { serve(client) }
            }
        }
        publish()
        // The first tick comes a second after the start; publish above covers time zero.
        ticker = fixedRateTimer(daemon = true, initialDelay = 1000, period = 1000) { publish() }
    }

    private fun stop() {
        // closeAll must run before publish, so publish sees a null server and posts STOPPED.
        closeAll()
        publish()
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
    }

    private fun closeAll() {
        ticker?.cancel()
        ticker = null
        server?.close()
        server = null
        // Closing a socket makes the blocked reads in serve and pipe throw, which ends those
        // threads.
        sockets.forEach { it.close() }
        sockets.clear()
    }

    private fun publish() {
        val socket = server
        // postValue works from any thread and delivers on the main thread. Example:
        // 3,725,000,000,000 ns after the start gives an uptime of 3725.
        statusLiveData.postValue(
            if (socket == null) STOPPED
            else Status(true, socket.localPort, connects.get(), ((System.nanoTime() - startedAt) / 1_000_000_000).toInt())
        )
    }

    private fun serve(client: Socket) {
        // The target is registered before connecting, so closeAll can interrupt a pending connect.
        val target = Socket()
        sockets.add(target)
        try {
            val input = DataInputStream(client.getInputStream())
            val output = client.getOutputStream()
            // readFully throws EOFException, an IOException, when the client sends fewer bytes
            // than count.
            fun read(count: Int) = ByteArray(count).also { input.readFully(it) }
            if (input.readUnsignedByte() != 5) return
            // NMETHODS, then that many method codes. A greeting of 5,1,0 offers only method 0 and
            // is accepted; without 0 the reply is 5,0xFF.
            if (0.toByte() !in read(input.readUnsignedByte())) {
                output.write(byteArrayOf(5, 0xFF.toByte()))
                return
            }
            output.write(byteArrayOf(5, 0))

            val request = read(4) // VER CMD RSV ATYP
            // Only CMD 1 (CONNECT) is served; any other command gets code 7.
            if (request[1].toInt() != 1) return reply(output, 7)
            // ATYP 1 is 4 IPv4 bytes, 3 is a length-prefixed name, 4 is 16 IPv6 bytes, and
            // anything else gets 8 before any address bytes are read.
            val host = when (request[3].toInt()) {
                1 -> InetAddress.getByAddress(read(4)).hostAddress
                3 -> String(read(input.readUnsignedByte()), Charsets.US_ASCII)
                4 -> InetAddress.getByAddress(read(16)).hostAddress
                else -> return reply(output, 8)
            }
            try {
                // The port is the two big-endian bytes after the address; 0,80 gives 80. A name
                // that cannot be resolved leaves the address unresolved, and connect then throws
                // UnknownHostException.
                target.connect(InetSocketAddress(host, input.readUnsignedShort()))
            } catch (e: IOException) {
                // A refused connection gives 5, an unreachable or unknown host gives 4, and any
                // other failure gives 1.
                return reply(output, when (e) {
                    is ConnectException -> 5
                    is NoRouteToHostException, is UnknownHostException -> 4
                    else -> 1
                })
            }
            // The success reply carries the local address and port of the outbound connection.
            reply(output, 0, target.localAddress, target.localPort)

            // Whichever direction ends first closes both sockets, which makes the other copy throw
            // and stop.
            thread(isDaemon = true) { pipe(client, target) }
            pipe(target, client)
        } catch (e: IOException) {
            // The client left mid-handshake.
        } finally {
            // The finally block also runs after early returns, so the sockets close only after any
            // error reply has been written.
            close(client, target)
        }
    }

    private fun reply(output: OutputStream, code: Int, address: InetAddress? = null, port: Int = 0) {
        // With no address, the reply holds four zero bytes under ATYP 1, and a 16-byte address
        // gets ATYP 4. Port 1080 (0x0438) is written as 4, 56.
        val bytes = address?.address ?: ByteArray(4)
        output.write(
            byteArrayOf(5, code.toByte(), 0, if (bytes.size == 4) 1 else 4) + bytes +
                byteArrayOf((port shr 8).toByte(), port.toByte())
        )
    }

    /** Copies [from] to [to] until either side closes, then closes both. */
    private fun pipe(from: Socket, to: Socket) {
        try {
            // copyTo returns at end of stream on from.
            from.getInputStream().copyTo(to.getOutputStream())
        } catch (e: IOException) {
            // Either side closed.
        } finally {
            close(from, to)
        }
    }

    /**
     * Both pipes close both sockets, so each socket is closed twice; closing a closed Java socket
     * has no effect.
     */
    private fun close(vararg pair: Socket) {
        pair.forEach {
            it.close()
            sockets.remove(it)
        }
    }
}
