/*
 * Runs the activity and the service together under Robolectric, printing the screen after each
 * step, so the proxy can serve real clients from the host machine for a set time. ServiceHost
 * stands in for the system and feeds every service intent the activity queues to one live service.
 * Without a port property, run stops after printing the first screen.
 */
package net.miravia.socksproxy

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

/**
 * Starts the app with Robolectric as its host: `mvn test -Dtest=Start [-Dport=1080 -Dseconds=60]`.
 * Not named like a test, so a plain `mvn test` skips it.
 */
@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun run() {
        val host = ServiceHost()
        val launch = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        val activity = Robolectric.buildActivity(MainActivity::class.java, launch).setup().get()
        val button = activity.findViewById<TextView>(R.id.controlButton)
        // Delivers any queued service intents, then prints the screen.
        fun show() = host.deliver().also { println(screen(activity)) }
        show()
        // With no port property, return ends the run before any start.
        activity.findViewById<TextView>(R.id.portInput).text = System.getProperty("port") ?: return
        button.performClick()
        show()
        // Each tick prints the uptime and client count from the service's timer; the default is 60
        // ticks.
        repeat(System.getProperty("seconds", "60").toInt()) {
            Thread.sleep(1000)
            show()
        }
        // The second click sends STOP.
        button.performClick()
        show()
    }
}

/** The screen's status, button, port and three info fields. */
fun screen(activity: Activity) =
    listOf(R.id.statusText, R.id.controlButton, R.id.portInput, R.id.infoPort, R.id.infoUptime, R.id.infoClients)
        .joinToString(" | ") { activity.findViewById<TextView>(it).text }

/** Starts SocksProxyService's intents on one live service, as the system would. */
class ServiceHost {
    private var service: ServiceController<SocksProxyService>? = null

    /**
     * Drains the whole intent queue, building the service on first need and reusing it after that.
     * A service that stopped itself is destroyed, so the next intent gets a fresh instance. The
     * looper is then idled, so posted statuses reach the activity.
     */
    fun deliver() {
        val application = shadowOf(RuntimeEnvironment.getApplication())
        while (true) {
            val intent = application.nextStartedService ?: break
            val controller = service ?: Robolectric.buildService(SocksProxyService::class.java).create()
            service = controller.withIntent(intent).startCommand(0, 1)
            if (shadowOf(controller.get()).isStoppedBySelf) destroy()
        }
        shadowOf(Looper.getMainLooper()).idle()
    }

    fun destroy() {
        service?.destroy()
        service = null
    }
}
