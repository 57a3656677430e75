/*
 * Activity that lets the user start and stop the SOCKS proxy service on a chosen port and shows
 * its state. Clicks send START or STOP intents to SocksProxyService, but the screen changes only
 * when a status arrives through the service's statusLiveData. The activity never assumes the
 * outcome of a request. On creation it subscribes to that LiveData, deals with notification
 * permission, and sends a STATUS intent to the service. isServiceRunning mirrors the last status
 * received, and the button reads it to decide which action to send.
 */
package net.miravia.socksproxy

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.view.View
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import com.google.android.material.button.MaterialButton

class MainActivity : AppCompatActivity() {

    /**
     * Written only by updateUI from an observed status, so a click acts on the service's last
     * reported state rather than on what was requested.
     */
    private var isServiceRunning = false
    /**
     * Last port that passed validation, starting at 1080. Each status reporting the service as
     * stopped writes it back into the input field.
     */
    private var currentPort = 1080

    private lateinit var statusDot: View
    private lateinit var statusText: TextView
    private lateinit var portInput: EditText
    private lateinit var controlButton: MaterialButton
    private lateinit var infoPort: TextView
    private lateinit var infoUptime: TextView
    private lateinit var infoClients: TextView

    /**
     * Registered as a field initializer because the Activity Result API requires registration
     * before the activity reaches STARTED. On denial it shows a toast and opens the app's
     * notification settings.
     */
    private val requestNotificationPermission =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { isGranted ->

            if (!isGranted) {
                Toast.makeText(
                    this,
                    "Разрешите уведомления для стабильной работы прокси",
                    Toast.LENGTH_LONG
                ).show()
                openNotificationSettings()
            }
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_main)

        initViews()
        setupUI()
        observeServiceStatus()

        // When a permission request was launched, its callback handles a denial. Only when no
        // request was needed (API below 33, or already granted) does it check whether
        // notifications are switched off at app level.
        if (!requestNotificationPermissionIfNeeded()) {
            ensureNotificationsEnabled()
        }

        // Uses plain startService rather than startForegroundService, since STATUS only asks the
        // service to report.
        checkServiceStatus()

        findViewById<TextView>(R.id.linkMiraVia).setOnClickListener {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://vendor.example")))
        }
    }

    private fun initViews() {
        statusDot = findViewById(R.id.statusDot)
        statusText = findViewById(R.id.statusText)
        portInput = findViewById(R.id.portInput)
        controlButton = findViewById(R.id.controlButton)
        infoPort = findViewById(R.id.infoPort)
        infoUptime = findViewById(R.id.infoUptime)
        infoClients = findViewById(R.id.infoClients)
    }

    private fun setupUI() {
        controlButton.setOnClickListener {
            if (isServiceRunning) {
                stopService()
            } else {
                startService()
            }
        }
    }

    private fun observeServiceStatus() {
        // Bound to this activity's lifecycle. Each status rewrites every status view, so the
        // screen always reflects the latest report.
        SocksProxyService.statusLiveData.observe(this) { status ->
            updateUI(status.isRunning, status.port, status.connects, status.uptime)
        }
    }

    private fun requestNotificationPermissionIfNeeded(): Boolean {
        // POST_NOTIFICATIONS is a runtime permission only from API 33 (TIRAMISU); older versions
        // skip the request. Gives true when it launched the request.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        ) {
            requestNotificationPermission.launch(Manifest.permission.POST_NOTIFICATIONS)
            return true
        }
        return false
    }

    private fun ensureNotificationsEnabled() {
        if (!NotificationManagerCompat.from(this).areNotificationsEnabled()) {
            Toast.makeText(
                this,
                "Включите уведомления для стабильной работы прокси",
                Toast.LENGTH_LONG
            ).show()
            openNotificationSettings()
        }
    }

    private fun openNotificationSettings() {
        val intent = Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
        intent.putExtra(Settings.EXTRA_APP_PACKAGE, packageName)
        startActivity(intent)
    }

    private fun startService() {
        // toIntOrNull gives null for empty or non-numeric text. For example, "" and "abc" are
        // rejected, "80" fails the 1024 lower bound, and "1080" passes.
        val port = portInput.text.toString().toIntOrNull()

        if (port == null || port < 1024 || port > 65535) {
            portInput.error = "Порт от 1024 до 65535"
            return
        }

        currentPort = port

        val intent = Intent(this, SocksProxyService::class.java).apply {
            action = "net.miravia.socksproxy.START"
            putExtra("PORT", port)
        }

        // The button and port field stay disabled until updateUI re-enables them from the next
        // observed status.
        startForegroundService(intent)

        statusText.text = "Запуск..."
        controlButton.isEnabled = false
        portInput.isEnabled = false
    }

    private fun stopService() {
        val intent = Intent(this, SocksProxyService::class.java).apply {
            action = "net.miravia.socksproxy.STOP"
        }

        // The port field is left untouched here because updateUI already disabled it while the
        // service was running.
        startForegroundService(intent)

        statusText.text = "Остановка..."
        controlButton.isEnabled = false
    }

    private fun checkServiceStatus() {
        val intent = Intent(this, SocksProxyService::class.java).apply {
            action = "net.miravia.socksproxy.STATUS"
        }

        startService(intent)
    }

    private fun updateUI(running: Boolean, port: Int, connects: Int, uptime: Int) {
        isServiceRunning = running
        // Re-enables the button that startService or stopService disabled while the request was
        // pending.
        controlButton.isEnabled = true

        if (running) {
            statusDot.setBackgroundResource(R.drawable.bg_status_dot_green)
            statusText.text = "Работает"
            controlButton.text = "Остановить"
            controlButton.icon = ContextCompat.getDrawable(this, R.drawable.ic_stop)
            portInput.isEnabled = false

            infoPort.text = port.toString()
            infoUptime.text = formatUptime(uptime)
            infoClients.text = connects.toString()
        } else {
            statusDot.setBackgroundResource(R.drawable.bg_status_dot_red)
            statusText.text = "Отключено"
            controlButton.text = "Запустить"
            controlButton.icon = ContextCompat.getDrawable(this, R.drawable.ic_play)
            portInput.isEnabled = true
            // Each stopped status overwrites the field with currentPort, replacing any unsubmitted
            // edit.
            portInput.setText(currentPort.toString())

            infoPort.text = "-"
            infoUptime.text = "-"
            infoClients.text = "0"
        }
    }

    /**
     * Splits seconds into hours, minutes and seconds, e.g. 3725 gives 01:02:05. Hours do not wrap
     * at 24, so 90000 gives 25:00:00.
     */
    private fun formatUptime(sec: Int): String {
        val hours = sec / 3600
        val minutes = (sec % 3600) / 60
        val seconds = sec % 60

        return String.format("%02d:%02d:%02d", hours, minutes, seconds)
    }

    private fun formatBytes(b: Long): String {
        if (b < 1024) return "$b B"

        val kb = b / 1024.0
        if (kb < 1024) return String.format("%.1f KB", kb)

        val mb = kb / 1024.0
        if (mb < 1024) return String.format("%.1f MB", mb)

        val gb = mb / 1024.0
        return String.format("%.2f GB", gb)
    }
}
