/*
 * Wraps a JNI library that starts, activates and stops a VPN runtime and that checks, commits and
 * reads signed manifests kept in a state directory. The library is loaded once when the object
 * initializes. If loading failed, the Kotlin wrappers return a fixed fallback without calling
 * native code. State operations open the directory through withStateDirectoryFd and turn open or
 * dup failures into a zero handle, MANIFEST_STORAGE_FAILED or null. start yields a handle for
 * activate and stop, and 0 means no runtime was created.
 */
package com.prireto.notvpn

import android.os.ParcelFileDescriptor
import android.system.ErrnoException
import android.system.Os
import android.system.OsConstants
import androidx.annotation.Keep
import java.io.IOException
import java.util.concurrent.atomic.AtomicBoolean
import unnamed.EdgeLog

@Keep
object NativeNvtRuntime {
    /**
     * Linux close-on-exec open flag, so the raw directory descriptor is not inherited by exec'd
     * processes.
     */
    private const val O_CLOEXEC_LINUX = 0x00080000

    /**
     * activate itself returns ACTIVATE_UNKNOWN_HANDLE for a zero handle or a missing library; the
     * other codes come from native code.
     */
    const val ACTIVATE_OK = 0
    const val ACTIVATE_UNKNOWN_HANDLE = 1
    const val ACTIVATE_ALREADY_USED = 2
    /**
     * Non-negative manifest codes mean success, with IDEMPOTENT as a repeat of accepted state, and
     * negative codes mean rejection. STORAGE_FAILED and INTERNAL_FAILED are also produced on the
     * Kotlin side.
     */
    const val MANIFEST_ACCEPTED = 0
    const val MANIFEST_IDEMPOTENT = 1
    const val MANIFEST_INVALID_ARGUMENT = -1
    const val MANIFEST_CRYPTOGRAPHIC_REJECTED = -2
    const val MANIFEST_TEMPORAL_REJECTED = -3
    const val MANIFEST_PAYLOAD_REJECTED = -4
    const val MANIFEST_ROLLBACK_REJECTED = -5
    const val MANIFEST_STORAGE_FAILED = -6
    const val MANIFEST_INTERNAL_FAILED = -7

    private val loaded = AtomicBoolean(false)

    init {
        // runCatching catches any Throwable, including link errors, so a missing library leaves
        // the flag false instead of failing object initialization.
        loaded.set(runCatching { System.loadLibrary("nvt_android") }.isSuccess)
    }

    val isAvailable: Boolean
        get() = loaded.get()

    /**
     * This is not guarded by isAvailable, so calling it when the library did not load throws
     * UnsatisfiedLinkError.
     */
    external fun nativePublicDirectory(key: ByteArray): String?

    private external fun nativeStart(
        service: NvtVpnService,
        suspendServiceScope: Int,
        protectedSocketPolicy: Int,
        notificationSession: Long,
        notificationToken: ByteArray,
        stateDirectoryFd: Int,
        initialConfig: ByteArray,
        audioSharedSecret: ByteArray,
        configFeedback: ByteArray,
    ): Long

    private external fun nativeActivate(handle: Long): Int
    private external fun nativeStop(handle: Long): Int
    private external fun nativeAssessManifest(
        stateDirectoryFd: Int,
        manifest: ByteArray,
        signature: ByteArray,
        nowSeconds: Long,
    ): Int
    private external fun nativeCommitManifest(
        stateDirectoryFd: Int,
        manifest: ByteArray,
        signature: ByteArray,
        nowSeconds: Long,
    ): Int
    private external fun nativeCarrierAuthority(
        stateDirectoryFd: Int,
        manifest: ByteArray,
        signature: ByteArray,
        nowSeconds: Long,
    ): String?

    private external fun nativeCandidateCarrierAuthority(
        stateDirectoryFd: Int,
        manifest: ByteArray,
        signature: ByteArray,
        nowSeconds: Long,
    ): String?

    fun start(
        service: NvtVpnService,
        suspendServiceScope: Int,
        protectedSocketPolicy: Int,
        notificationSession: Long,
        notificationToken: ByteArray,
        stateDirectoryPath: String,
        initialConfig: ByteArray,
        audioSharedSecret: ByteArray,
        configFeedback: ByteArray,
    ): Long {
        if (!isAvailable) {
            EdgeLog.warn("native NVT runtime is unavailable")
            return 0L
        }
        return try {
            withStateDirectoryFd(stateDirectoryPath) { fd ->
                nativeStart(
                    service,
                    suspendServiceScope,
                    protectedSocketPolicy,
                    notificationSession,
                    notificationToken,
                    fd,
                    initialConfig,
                    audioSharedSecret,
                    configFeedback,
                )
            }
        } catch (e: ErrnoException) {
            // A failure to open the state directory returns the same 0L as a missing library, so
            // callers see one "not started" value for both.
            0L
        } catch (e: IOException) {
            0L
        } catch (e: SecurityException) {
            0L
        }
    }

    /**
     * A zero handle never reaches native code, since 0L is what start returns on any failure.
     */
    fun activate(handle: Long): Int =
        if (handle == 0L || !isAvailable) ACTIVATE_UNKNOWN_HANDLE else nativeActivate(handle)

    /**
     * Stopping a zero handle or stopping without the library is reported as 0, the same as a stop
     * that native code reports as 0.
     */
    fun stop(handle: Long): Int =
        if (handle == 0L || !isAvailable) 0 else nativeStop(handle)

    fun assessManifest(
        stateDirectoryPath: String,
        manifest: ByteArray,
        signature: ByteArray,
        nowSeconds: Long,
    ): Int = if (!isAvailable) {
        // A missing library counts as an internal failure, not a storage one, so callers can tell
        // it apart from directory errors.
        MANIFEST_INTERNAL_FAILED
    } else {
        try {
            withStateDirectoryFd(stateDirectoryPath) { fd ->
                nativeAssessManifest(fd, manifest, signature, nowSeconds)
            }
        } catch (e: ErrnoException) {
            MANIFEST_STORAGE_FAILED
        } catch (e: IOException) {
            MANIFEST_STORAGE_FAILED
        } catch (e: SecurityException) {
            MANIFEST_STORAGE_FAILED
        }
    }

    fun commitManifest(
        stateDirectoryPath: String,
        manifest: ByteArray,
        signature: ByteArray,
        nowSeconds: Long,
    ): Int = if (!isAvailable) {
        MANIFEST_INTERNAL_FAILED
    } else {
        try {
            withStateDirectoryFd(stateDirectoryPath) { fd ->
                nativeCommitManifest(fd, manifest, signature, nowSeconds)
            }
        } catch (e: ErrnoException) {
            MANIFEST_STORAGE_FAILED
        } catch (e: IOException) {
            MANIFEST_STORAGE_FAILED
        } catch (e: SecurityException) {
            MANIFEST_STORAGE_FAILED
        }
    }

    /**
     * The default time truncates epoch milliseconds to whole seconds; for example, 12_345 ms
     * becomes 12.
     */
    fun carrierAuthority(
        stateDirectoryPath: String,
        manifest: ByteArray,
        signature: ByteArray,
        nowSeconds: Long = System.currentTimeMillis() / 1000L,
    ): String? = if (!isAvailable) {
        null
    } else {
        try {
            withStateDirectoryFd(stateDirectoryPath) { fd ->
                nativeCarrierAuthority(fd, manifest, signature, nowSeconds)
            }
        } catch (e: ErrnoException) {
            null
        } catch (e: IOException) {
            null
        } catch (e: SecurityException) {
            null
        }
    }

    /**
     * This maps errors exactly as carrierAuthority does and differs only in the native function it
     * calls.
     */
    fun candidateCarrierAuthority(
        stateDirectoryPath: String,
        manifest: ByteArray,
        signature: ByteArray,
        nowSeconds: Long = System.currentTimeMillis() / 1000L,
    ): String? = if (!isAvailable) {
        null
    } else {
        try {
            withStateDirectoryFd(stateDirectoryPath) { fd ->
                nativeCandidateCarrierAuthority(fd, manifest, signature, nowSeconds)
            }
        } catch (e: ErrnoException) {
            null
        } catch (e: IOException) {
            null
        } catch (e: SecurityException) {
            null
        }
    }

    // Opens the state directory without following symlinks and hands a duplicated descriptor
    // to the operation; both descriptors are closed afterwards.
    private fun <T> withStateDirectoryFd(
        stateDirectoryPath: String,
        operation: (Int) -> T,
    ): T {
        // With O_NOFOLLOW, a symlink as the final path component makes open fail with
        // ErrnoException, which each caller catches.
        val descriptor = Os.open(
            stateDirectoryPath,
            OsConstants.O_RDONLY or OsConstants.O_NOFOLLOW or O_CLOEXEC_LINUX,
            0,
        )
        return try {
            // The duplicate is closed by use as soon as operation returns, so the fd number it
            // receives is valid only during the call.
            ParcelFileDescriptor.dup(descriptor).use { duplicate -> operation(duplicate.fd) }
        } finally {
            // The original descriptor is closed even when dup or the operation throws.
            Os.close(descriptor)
        }
    }
}
