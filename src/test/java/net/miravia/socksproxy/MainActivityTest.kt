/*
 * Drives MainActivity under Robolectric and checks its screen against statuses set on
 * SocksProxyService.statusLiveData, along with the intents it starts. The Robolectric application
 * queues the service intents the activity sends. Tests either run them through ServiceHost.deliver
 * or take them off the queue with nextService to inspect. @After destroys any service the host
 * built and resets the static status, which would otherwise carry into the next test.
 */
package net.miravia.socksproxy

import android.Manifest
import android.app.NotificationManager
import android.content.Intent
import android.content.pm.PackageManager
import android.provider.Settings
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.google.android.material.button.MaterialButton
import net.miravia.socksproxy.databinding.ActivityMainBinding
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val host = ServiceHost()
    /**
     * Each test builds a fresh activity already through setup; setup is when the STATUS intent
     * checked below is queued.
     */
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private val button = activity.findViewById<MaterialButton>(R.id.controlButton)
    private val port = activity.findViewById<TextView>(R.id.portInput)
    private val status = activity.findViewById<TextView>(R.id.statusText)

    @After
    fun close() {
        host.destroy()
        SocksProxyService.statusLiveData.value = SocksProxyService.Status(false, 0, 0, 0)
    }

    /**
     * Drawables are compared by the resource id they were created from, since the Drawable objects
     * themselves cannot be compared.
     */
    private fun drawables() = listOf(activity.findViewById<View>(R.id.statusDot).background, button.icon)
        .map { shadowOf(it).createdFromResId }

    /**
     * Removes the intent from the queue, and gives null when none is queued.
     */
    private fun nextService() = shadowOf(activity.application).nextStartedService

    @Test
    fun openingQueriesTheServiceAndShowsStopped() {
        // peek leaves the intent queued, so host.deliver below still finds it.
        assertEquals("net.miravia.socksproxy.STATUS", shadowOf(activity.application).peekNextStartedService().action)
        host.deliver()
        assertEquals(listOf(R.drawable.bg_status_dot_red, R.drawable.ic_play), drawables())
        // The six texts are status, button, port input, shown port, uptime and clients. When
        // stopped, the input defaults to 1080 and the shown port and uptime are dashes.
        assertEquals("Отключено | Запустить | 1080 | - | - | 0", screen(activity))
    }

    @Test
    fun startSendsAValidPortAndRejectsOthers() {
        host.deliver()
        // Empty, non-numeric, below 1024 and above 65535 are all rejected, and none of them queues
        // an intent.
        for (wrong in listOf("", "abc", "80", "70000")) {
            port.text = wrong
            button.performClick()
            assertEquals("Порт от 1024 до 65535", port.error)
            assertNull(nextService())
        }
        port.text = "1024"
        button.performClick()
        val intent = nextService()
        assertEquals("net.miravia.socksproxy.START", intent.action)
        assertEquals(1024, intent.getIntExtra("PORT", 0))
        assertEquals("Запуск...", status.text)
        assertFalse(button.isEnabled || port.isEnabled)
    }

    @Test
    fun runningStatusShowsAndATapStops() {
        host.deliver()
        // setValue on the test thread reaches observers at once, with no looper idle. 3725 s is 1
        // h 2 min 5 s, shown as 01:02:05.
        SocksProxyService.statusLiveData.value = SocksProxyService.Status(true, 1080, 2, 3725)
        assertEquals(listOf(R.drawable.bg_status_dot_green, R.drawable.ic_stop), drawables())
        assertEquals("Работает | Остановить | 1080 | 1080 | 01:02:05 | 2", screen(activity))
        button.performClick()
        assertEquals("net.miravia.socksproxy.STOP", nextService().action)
        assertEquals("Остановка...", status.text)
    }

    @Test
    fun refusedOrDisabledNotificationsOpenTheirSettings() {
        // Notifications are off before a second activity is built. That activity asks for the
        // permission without a toast, then shows one only after the denial.
        shadowOf(activity.getSystemService(NotificationManager::class.java)).setNotificationsEnabled(false)
        val asking = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertNull(ShadowToast.getTextOfLatestToast())
        val request = shadowOf(asking).lastRequestedPermission
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, request.requestedPermissions.single())
        asking.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        assertOpensSettings("Разрешите уведомления для стабильной работы прокси", asking)

        // With the permission granted but notifications still off, a third activity toasts the
        // other message.
        shadowOf(activity.application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        assertOpensSettings(
            "Включите уведомления для стабильной работы прокси",
            Robolectric.buildActivity(MainActivity::class.java).setup().get()
        )
    }

    private fun assertOpensSettings(toast: String, opener: MainActivity) {
        assertEquals(toast, ShadowToast.getTextOfLatestToast())
        val intent = shadowOf(opener).nextStartedActivity
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, intent.action)
        // The settings intent targets the app's own package.
        assertEquals("net.miravia.socksproxy", intent.getStringExtra(Settings.EXTRA_APP_PACKAGE))
    }

    @Test
    fun linkOpensTheVendorSite() {
        // The link view opens an ACTION_VIEW intent with a fixed address.
        activity.findViewById<View>(R.id.linkMiraVia).performClick()
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("https://vendor.example", intent.dataString)
    }

    @Test
    fun bindingFindsEveryViewOrNamesTheMissingOne() {
        assertEquals(R.id.linkMiraVia, ActivityMainBinding.inflate(LayoutInflater.from(activity)).linkMiraVia.id)
        // Binding from the port field's parent returns the same button instance; binding an empty
        // layout throws NullPointerException naming controlButton.
        val bound = ActivityMainBinding.bind(port.parent as View)
        assertSame(button, bound.controlButton)
        val error = assertThrows(NullPointerException::class.java) { ActivityMainBinding.bind(LinearLayout(activity)) }
        assertEquals("Missing required view with ID: net.miravia.socksproxy:id/controlButton", error.message)
    }
}
