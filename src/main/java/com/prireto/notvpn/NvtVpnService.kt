/*
 * Runs the VPN as a foreground service whose connects and disconnects run in turn on one worker
 * thread. Connect reconciles the bootstrap manifest, refreshes it through ManifestUpdater, loads
 * the active generation, gets the carrier authority from NativeNvtRuntime, then starts the carrier
 * engines and the native runtime, stopping at the first failure with a status or an error report.
 * Progress reaches the app through VpnStatusHolder's status source, and stopRuntime clears handle
 * and engines before each connect, on disconnect and on destroy.
 */
package com.prireto.notvpn

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Intent
import android.net.ConnectivityManager
import android.net.VpnService
import android.util.Log
import androidx.annotation.Keep
import java.security.MessageDigest
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject
import unnamed.CarrierBundle
import unnamed.CarrierEngines
import unnamed.ErrorReporter
import unnamed.ManifestUpdater
import unnamed.NetworkProvider
import unnamed.VpnStatusHolder

@Keep
class NvtVpnService : VpnService() {
    /** Connects and disconnects run here, one after another, off the main thread. */
    private val worker: ExecutorService = Executors.newSingleThreadExecutor()
    /**
     * 0 means no native runtime is running; only jobs on worker read or write this field and
     * engines.
     */
    private var handle = 0L
    private var engines: CarrierEngines? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (intent?.action == ACTION_DISCONNECT) {
            worker.execute { disconnect() }
        } else {
            // connect comes through startForegroundService, which this call answers.
            startForeground(NOTIFICATION_ID, notification())
            // With no key, as on a null intent, the service only enters the foreground and nothing
            // is queued.
            val key = intent?.getStringExtra("key")
            if (key != null) {
                val excludedApps = intent.getStringArrayListExtra("excludedApps").orEmpty()
                val request = intent.getStringExtra("connectRequest")
                // connecting is set on the calling thread before the job is queued, so it shows
                // even while an earlier job still runs on the worker.
                VpnStatusHolder.statusSource.update("connecting", null)
                worker.execute { connect(key, excludedApps, request) }
            }
        }
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        worker.execute {
            stopRuntime()
            // Ended by the system (a revoke) while connected: the tunnel is gone.
            if (VpnStatusHolder.statusSource.snapshot()["state"] == "connected") {
                VpnStatusHolder.statusSource.update("disconnected", null)
            }
        }
        // shutdown still runs the teardown queued above but rejects any later job.
        worker.shutdown()
        super.onDestroy()
    }

    private fun connect(key: String, excludedApps: List<String>, request: String?) {
        val status = VpnStatusHolder.statusSource
        // Any earlier runtime and engines are stopped first, so a repeated connect leaves only one
        // running.
        stopRuntime()
        try {
            val store = NvtManifestStore(this)
            val bootstrap = store.reconcileBootstrap()
            // A negative code is a rejection; for example -2 gives the reason
            // "manifestRejected:-2".
            if (bootstrap < 0) {
                status.update("failed", "manifestRejected:$bootstrap")
                return
            }
            // The store's directory is the state directory that the native calls take.
            val stateDirectory = filesDir.resolve("nvt").absolutePath
            val connectivity = getSystemService(ConnectivityManager::class.java)
            // The updater gets the key only as its SHA-256 hex, and reads the active network each
            // time it asks the provider.
            val updater = ManifestUpdater(
                this,
                NetworkProvider { connectivity?.activeNetwork },
                stateDirectory,
                sha256Hex(key),
                emptyList<Any>(),
            )
            // Its result is not read here; what loadActive returns next decides whether connect
            // goes on.
            updater.update(store, false)
            val loaded = store.loadActive()
            val active = loaded.active
            if (loaded.status < 0 || active == null) {
                status.update("failed", "manifestRejected:${loaded.status}")
                return
            }
            // Carriers come only with a generation from the mirrors; the bootstrap carries none.
            val bundle = active.carrierBundle
            if (bundle == null) {
                status.update("failed", updater.failureReason)
                return
            }
            val authority =
                NativeNvtRuntime.carrierAuthority(stateDirectory, active.manifest, active.signature)
            engines = authority?.let { CarrierBundle.startEngines(this, bundle, it) }
            // A null authority also lands here, since no engines start without it.
            if (engines == null) {
                ErrorReporter.reporter.report(request)
                return
            }
            // The runtime builds the tunnel; it gets the apps to keep out of it.
            val config = JSONObject().put("excludedApps", JSONArray(excludedApps)).toString()
            handle = NativeNvtRuntime.start(
                this, 0, 0, 0L, ByteArray(0), stateDirectory, config.toByteArray(),
                ByteArray(0), ByteArray(0),
            )
            // activate runs only for a nonzero handle; on either failure stopRuntime also stops
            // the engines started above.
            if (handle == 0L || NativeNvtRuntime.activate(handle) != NativeNvtRuntime.ACTIVATE_OK) {
                stopRuntime()
                ErrorReporter.reporter.report(request)
                return
            }
            status.update("connected", null)
        } catch (e: Exception) {
            Log.e("NvtVpnService", "connect failed", e)
            // Whatever had started before the exception is stopped before the report.
            stopRuntime()
            ErrorReporter.reporter.report(request)
        }
    }

    private fun disconnect() {
        stopRuntime()
        VpnStatusHolder.statusSource.update("disconnected", null)
        // REMOVE also takes the notification away before the service stops itself.
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
    }

    private fun stopRuntime() {
        NativeNvtRuntime.stop(handle)
        handle = 0L
        engines?.stop()
        engines = null
    }

    /** The ongoing notification of a foreground VPN, on a channel of its own. */
    private fun notification(): Notification {
        // Creating the "vpn" channel again on a later connect leaves a single channel with that
        // id.
        val label = applicationInfo.loadLabel(packageManager)
        val channel = NotificationChannel("vpn", label, NotificationManager.IMPORTANCE_LOW)
        getSystemService(NotificationManager::class.java)?.createNotificationChannel(channel)
        return Notification.Builder(this, channel.id)
            .setContentTitle(label)
            .setSmallIcon(android.R.drawable.ic_lock_lock)
            .setOngoing(true)
            .build()
    }

    /**
     * The 32 digest bytes give 64 characters; Java formats a Byte of -1 as "ff".
     */
    private fun sha256Hex(text: String): String =
        MessageDigest.getInstance("SHA-256")
            .digest(text.toByteArray())
            .joinToString(separator = "") { "%02x".format(it) }

    companion object {
        const val ACTION_DISCONNECT = "com.prireto.notvpn.DISCONNECT"
        const val NOTIFICATION_ID = 1
    }
}
