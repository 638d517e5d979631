package com.prireto.notvpn

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import androidx.annotation.Keep
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import unnamed.ChannelCallHandler
import unnamed.ChannelResult
import unnamed.VpnMethodCallHandler

@Keep
class MainActivity : Activity() {
    /** The open VPN consent request; only one can be pending. */
    @JvmField
    var permissionResult: ChannelResult? = null

    @JvmField
    val executor: ExecutorService = Executors.newSingleThreadExecutor()

    @JvmField
    val updateRunning = AtomicBoolean(false)

    /** The method-channel handlers by channel name, as the Flutter engine looks them up. */
    @JvmField
    val handlers = LinkedHashMap<String, ChannelCallHandler>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The position in CHANNELS is the handler index: consent, notifications, apps, updates, VPN.
        CHANNELS.forEachIndexed { index, name -> handlers[name] = VpnMethodCallHandler(this, index) }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == VPN_CONSENT_REQUEST) {
            // Cleared before answering, so the next request can open a new consent dialog.
            val pending = permissionResult
            permissionResult = null
            pending?.success(resultCode == RESULT_OK)
        }
    }

    override fun onDestroy() {
        executor.shutdown()
        super.onDestroy()
    }

    companion object {
        const val VPN_CONSENT_REQUEST = 4711

        @JvmField
        val CHANNELS = listOf(
            "com.prireto.notvpn/permission",
            "com.prireto.notvpn/notifications",
            "com.prireto.notvpn/apps",
            "com.prireto.notvpn/update",
            "com.prireto.notvpn/vpn",
        )
    }
}
