/*
 * Keeps signed manifests, their 64-byte signatures and optional carrier bundles as read-only files
 * in one private directory, each named after the SHA-256 of its bytes, and marks the active set
 * with a versioned pointer file that is swapped by atomic rename. All locking entry points share
 * one process-wide lock, so writes, pointer swaps and loads in this process never interleave.
 * Activation writes the component files, syncs the directory, has NativeNvtRuntime assess them,
 * publishes the pointer and then commits natively. Loading reads the pointer, checks each file's
 * hash against its name and commits again. Native statuses 0 and 1 mean success; local rejection
 * gives -1 and storage failure gives -6.
 */
package com.prireto.notvpn

import android.content.Context
import android.system.Os
import android.system.OsConstants
import android.util.Log
import androidx.annotation.Keep
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.security.MessageDigest
import unnamed.ActiveBundle
import unnamed.ActivePointer
import unnamed.CarrierBundle
import unnamed.LoadResult

@Keep
class NvtManifestStore(context: Context) {
    /**
     * Every component file, temporary and pointer sits flat in this one directory, so the name
     * patterns alone tell generations apart.
     */
    private val directory = context.filesDir.resolve(STATE_DIRECTORY)
    private val resources = context.resources

    /**
     * Stores a generation without a carrier bundle. The files are written before native
     * assessment, so they stay on disk even when assessment fails. The result is the native commit
     * status, or -1 or -6 for local failures.
     */
    fun activate(
        manifest: ByteArray,
        signature: ByteArray,
        nowSeconds: Long = System.currentTimeMillis() / 1_000
    ): Int = synchronized(PROCESS_LOCK) {
        // The manifest must be 1 to 1,048,576 bytes, and the signature exactly 64.
        if (manifest.isEmpty() || manifest.size > MAX_MANIFEST_BYTES ||
            signature.size != SIGNATURE_BYTES
        ) {
            return -1
        }
        try {
            ensurePrivateDirectory()
            val manifestDigest = sha256Hex(manifest)
            val signatureDigest = sha256Hex(signature)
            val manifestFile = directory.resolve("manifest-$manifestDigest.cbor")
            // The signature's name carries the manifest digest and then its own digest, so
            // identical signature bytes over two manifests land in separate files.
            // readContentAddressed verifies only the final digest.
            val signatureFile = directory.resolve("signature-$manifestDigest-$signatureDigest.sig")
            writeImmutable(manifestFile, manifest)
            writeImmutable(signatureFile, signature)
            // Makes the renamed entries durable before native code reads the directory and before
            // the pointer can name them.
            syncDirectory()
            val manifestPath = directory.absolutePath
            val assessment =
                NativeNvtRuntime.assessManifest(manifestPath, manifest, signature, nowSeconds)
            if (!assessment.isManifestSuccess()) {
                Log.e(LOG_TAG, "native manifest assessment failed status=$assessment")
                return assessment
            }
            // Written in the v1 pointer format, because no bundle name is passed.
            publishActivePointer(manifestFile.name, signatureFile.name)
            // By this point the pointer already names the new files, and a failed commit does not
            // restore the previous pointer.
            val commit = NativeNvtRuntime.commitManifest(
                directory.absolutePath,
                manifest,
                signature,
                nowSeconds
            )
            if (!commit.isManifestSuccess()) {
                Log.e(LOG_TAG, "native manifest commit failed status=$commit")
            }
            return commit
        } catch (error: IllegalArgumentException) {
            Log.e(LOG_TAG, "manifest store rejected local data", error)
            return -1
        } catch (error: IOException) {
            Log.e(LOG_TAG, "manifest store I/O failed", error)
            return -6
        } catch (error: SecurityException) {
            Log.e(LOG_TAG, "manifest store access failed", error)
            return -6
        }
    }

    /**
     * Unlike activate, this assesses the manifest and checks the bundle before anything is
     * written, so a rejected generation leaves no files behind. On a successful commit it deletes
     * the files of every other generation.
     */
    fun activateGeneration(
        manifest: ByteArray,
        signature: ByteArray,
        carrierBundle: ByteArray,
        nowSeconds: Long = System.currentTimeMillis() / 1_000
    ): Int = synchronized(PROCESS_LOCK) {
        if (manifest.isEmpty() || manifest.size > MAX_MANIFEST_BYTES ||
            signature.size != SIGNATURE_BYTES || carrierBundle.isEmpty() ||
            carrierBundle.size > MAX_CARRIER_BUNDLE_BYTES
        ) {
            return -1
        }
        try {
            ensurePrivateDirectory()
            val assessment =
                NativeNvtRuntime.assessManifest(
                    directory.absolutePath,
                    manifest,
                    signature,
                    nowSeconds
                )
            if (!assessment.isManifestSuccess()) {
                return assessment
            }
            // A null candidate authority returns -4 with nothing written.
            val candidate = NativeNvtRuntime.candidateCarrierAuthority(
                directory.absolutePath,
                manifest,
                signature,
                nowSeconds
            ) ?: return -4
            // Validates the bundle against the candidate authority; rejection throws.
            CarrierBundle.parseBundleEdges(
                carrierBundle,
                CarrierBundle.parseManifest(candidate)
            )
            val manifestDigest = sha256Hex(manifest)
            val signatureDigest = sha256Hex(signature)
            val bundleDigest = sha256Hex(carrierBundle)
            val manifestFile = directory.resolve("manifest-$manifestDigest.cbor")
            val signatureFile = directory.resolve("signature-$manifestDigest-$signatureDigest.sig")
            // The bundle file is named by its own digest only and may be up to 65,536 bytes.
            val bundleFile = directory.resolve("carrier-bundle-$bundleDigest.json")
            writeImmutable(manifestFile, manifest)
            writeImmutable(signatureFile, signature)
            writeImmutable(bundleFile, carrierBundle)
            syncDirectory()
            publishActivePointer(manifestFile.name, signatureFile.name, bundleFile.name)
            val commit =
                NativeNvtRuntime.commitManifest(
                    directory.absolutePath,
                    manifest,
                    signature,
                    nowSeconds
                )
            if (commit.isManifestSuccess()) {
                // The keep set is exactly the three names just published, so every other matching
                // manifest, signature or bundle file is deleted, including ones staged by
                // activate.
                removeInactiveGenerationFiles(setOf(manifestFile.name, signatureFile.name, bundleFile.name))
            }
            return commit
        } catch (error: IllegalArgumentException) {
            Log.e(LOG_TAG, "generation rejected", error)
            -1
        } catch (error: IOException) {
            Log.e(LOG_TAG, "generation store I/O failed", error)
            -6
        } catch (error: SecurityException) {
            Log.e(LOG_TAG, "generation store access failed", error)
            -6
        }
    }

    /**
     * Returns MANIFEST_NOT_STAGED only when no pointer exists. Otherwise every component is
     * re-verified and committed again with the given time, and an ActiveBundle is returned only
     * for status 0 or 1. Any parse, hash or I/O failure becomes -6 with no bundle.
     */
    fun loadActive(nowSeconds: Long = System.currentTimeMillis() / 1_000): LoadResult = synchronized(
        PROCESS_LOCK
    ) {
        try {
            ensurePrivateDirectory()
            val pointerFile = directory.resolve(ACTIVE_POINTER)
            if (!pointerFile.exists()) {
                return LoadResult(MANIFEST_NOT_STAGED, null)
            }
            val names = readActivePointer(pointerFile)
            val manifest = readContentAddressed(names.manifest, MANIFEST_NAME, MAX_MANIFEST_BYTES)
            val signature = readContentAddressed(names.signature, SIGNATURE_NAME, SIGNATURE_BYTES)
            // A v1 pointer has no bundle name, so the bundle stays null.
            val bundle = names.bundle?.let {
                readContentAddressed(it, BUNDLE_NAME, MAX_CARRIER_BUNDLE_BYTES)
            }
            // readBounded treats 64 as a ceiling, so a shorter signature file would pass it; this
            // rejects that case.
            if (signature.size != SIGNATURE_BYTES) {
                return LoadResult(-6, null)
            }
            val status = NativeNvtRuntime.commitManifest(
                directory.absolutePath,
                manifest,
                signature,
                nowSeconds
            )
            return LoadResult(
                status,
                if (status.isManifestSuccess()) {
                    ActiveBundle(manifest, signature, bundle)
                } else {
                    null
                }
            )
        } catch (error: IllegalArgumentException) {
            return LoadResult(-6, null)
        } catch (error: IOException) {
            return LoadResult(-6, null)
        } catch (error: SecurityException) {
            return LoadResult(-6, null)
        }
    }

    /**
     * Holds no lock itself, because loadActive and activate each take the lock separately. An
     * anti-rollback file without a pointer gives -6. A loaded generation with a bundle keeps its
     * status. A failure other than not-staged or -3 is returned unchanged. Everything else falls
     * through to the packaged bootstrap. For example, status -3 with no active bundle activates
     * the bootstrap and returns that activation's status.
     */
    fun reconcileBootstrap(): Int {
        val current = loadActive()
        val active = current.active
        // Nothing staged while anti-rollback state exists means the active generation went missing.
        if (current.status == MANIFEST_NOT_STAGED && directory.resolve(ANTI_ROLLBACK_STATE).exists()) {
            return -6
        }
        if (active?.carrierBundle != null) {
            return current.status
        }
        if (active == null && current.status !in setOf(MANIFEST_NOT_STAGED, -3)) {
            return current.status
        }
        val bootstrapManifest =
            resources.openRawResource(R.raw.nvt_bootstrap_manifest).use(InputStream::readBytes)
        val bootstrapSignature = resources.openRawResource(R.raw.nvt_bootstrap_signature).use(InputStream::readBytes)
        // When the bootstrap bytes are already active, they are not re-activated.
        if (active != null && active.manifest.contentEquals(bootstrapManifest)) {
            return current.status
        }
        val provision = activate(bootstrapManifest, bootstrapSignature)
        // A loaded generation keeps its status when the packaged bootstrap cannot replace it.
        return if (active != null && !provision.isManifestSuccess()) {
            current.status
        } else {
            provision
        }
    }

    /**
     * The same as loadActive, but the bundle is dropped and only the status is returned.
     */
    fun recoverActive(nowSeconds: Long = System.currentTimeMillis() / 1_000): Int = loadActive(nowSeconds).status

    /**
     * Failures surface as IllegalArgumentException, which activate maps to -1 and loadActive to
     * -6.
     */
    private fun ensurePrivateDirectory() {
        if (!directory.exists() && !directory.mkdirs()) {
            throw IllegalArgumentException("could not create manifest state directory")
        }
        require(directory.isDirectory && !Files.isSymbolicLink(directory.toPath())) {
            "manifest state path is not a private directory"
        }
    }

    /**
     * MANIFEST_NOT_STAGED (2) and every negative code count as failure.
     */
    private fun Int.isManifestSuccess(): Boolean = this == 0 || this == 1

    private fun publishActivePointer(manifestName: String, signatureName: String, bundleName: String? = null) {
        // Each field ends in a newline, so splitting yields an empty final element, which
        // readActivePointer requires.
        val payload = if (bundleName == null) {
            "$LEGACY_POINTER_VERSION\n$manifestName\n$signatureName\n"
        } else {
            "$POINTER_VERSION\n$manifestName\n$signatureName\n$bundleName\n"
        }.toByteArray()
        val temporary = directory.resolve(ACTIVE_POINTER_TEMPORARY)
        // Clears a temporary left behind by an interrupted earlier publish.
        require(!temporary.exists() || temporary.delete()) { "could not remove stale active-pointer temporary" }
        java.io.FileOutputStream(temporary).use { stream ->
            stream.write(payload)
            // The pointer bytes reach storage before the rename makes them visible.
            stream.fd.sync()
        }
        try {
            // The replacement is atomic, so a reader sees either the old pointer or the new one,
            // never a partial file.
            Files.move(
                temporary.toPath(),
                directory.resolve(ACTIVE_POINTER).toPath(),
                StandardCopyOption.ATOMIC_MOVE,
                StandardCopyOption.REPLACE_EXISTING
            )
        } catch (error: java.nio.file.AtomicMoveNotSupportedException) {
            temporary.delete()
            throw IOException("atomic pointer move is unavailable", error)
        }
        syncDirectory()
    }

    /**
     * Example: "NVT-MANIFEST-ACTIVE-v1\nA\nB\n" splits into four parts, the last one empty, and is
     * accepted only if A and B match their patterns. A v2 payload splits into five parts.
     */
    private fun readActivePointer(file: File): ActivePointer {
        require(file.isFile && !Files.isSymbolicLink(file.toPath())) {
            "active manifest pointer is not a regular file"
        }
        val bytes = readBounded(file, MAX_POINTER_BYTES)
        // Invalid UTF-8 throws CharacterCodingException, which is an IOException, so loadActive
        // reports -6.
        val payload =
            bytes.decodeToString(throwOnInvalidSequence = true)
                .split('\n')
        if (payload.size == 4 && payload[0] == LEGACY_POINTER_VERSION && payload[3].isEmpty()) {
            if (MANIFEST_NAME.matches(payload[1]) && SIGNATURE_NAME.matches(payload[2])) {
                return ActivePointer(payload[1], payload[2], null)
            }
            throw IllegalArgumentException("active manifest pointer contains an invalid component")
        }
        if (payload.size == 5 && payload[0] == POINTER_VERSION && payload[4].isEmpty()) {
            if (MANIFEST_NAME.matches(payload[1]) &&
                SIGNATURE_NAME.matches(payload[2]) &&
                BUNDLE_NAME.matches(payload[3])
            ) {
                return ActivePointer(payload[1], payload[2], payload[3])
            }
            throw IllegalArgumentException("active generation pointer contains an invalid component")
        }
        throw IllegalArgumentException("active generation pointer is invalid")
    }

    /**
     * Sizes the buffer from the file length, fills it completely, then requires end of file. This
     * catches a file that shrank or grew after its length was read. An empty file yields an empty
     * array.
     */
    private fun readBounded(file: File, maximum: Int): ByteArray {
        val size = file.length()
        if (size < 0 || size > maximum) {
            throw IllegalArgumentException("manifest file is oversized")
        }
        val output = ByteArray(size.toInt())
        file.inputStream().use { input ->
            var offset = 0
            while (offset < output.size) {
                val read = input.read(output, offset, output.size - offset)
                if (read < 0) {
                    throw IOException("manifest file is truncated")
                }
                offset += read
            }
            // One extra read: any byte here means the file is longer than its reported length.
            if (input.read() != -1) {
                throw IOException("manifest file grew while reading")
            }
        }
        return output
    }

    /**
     * The name must match the pattern, and the hash embedded in the name must equal the SHA-256 of
     * the file's bytes.
     */
    private fun readContentAddressed(file: String, pattern: Regex, maximum: Int): ByteArray {
        require(pattern.matches(file)) { "invalid manifest component" }
        val target = directory.resolve(file)
        require(target.isFile && !Files.isSymbolicLink(target.toPath())) {
            "manifest component is not a regular file"
        }
        val bytes = readBounded(target, maximum)
        // Identity comparison works because every caller passes one of the companion's Regex
        // instances. For "signature-<m>-<s>.sig", only <s> is checked.
        val expected = if (pattern === MANIFEST_NAME) {
            file.removePrefix("manifest-").removeSuffix(".cbor")
        } else if (pattern === SIGNATURE_NAME) {
            file.substringAfterLast('-').removeSuffix(".sig")
        } else {
            file.removePrefix("carrier-bundle-").removeSuffix(".json")
        }
        require(sha256Hex(bytes) == expected) { "manifest component hash mismatch" }
        return bytes
    }

    private fun removeInactiveGenerationFiles(keep: Set<String>) {
        // A null listing counts as empty. Only regular files whose names match one of the three
        // patterns are deleted. Temporaries and pointer files never match. A failed delete is
        // logged and skipped.
        directory.listFiles().orEmpty().forEach { file ->
            if (file.name !in keep &&
                (MANIFEST_NAME.matches(file.name) || SIGNATURE_NAME.matches(file.name) ||
                    BUNDLE_NAME.matches(file.name)) &&
                file.isFile && !Files.isSymbolicLink(file.toPath()) &&
                !file.delete()
            ) {
                Log.w(LOG_TAG, "could not remove inactive ${file.name}")
            }
        }
        syncDirectory()
    }

    /**
     * Checks the length first so that readBounded, capped at content.size, reads exactly the
     * expected number of bytes before the byte-by-byte comparison.
     */
    private fun requireExactFile(file: File, content: ByteArray) {
        require(
            file.isFile && !Files.isSymbolicLink(file.toPath()) &&
                file.length() == content.size.toLong()
        ) { "content-addressed manifest file conflicts" }
        require(MessageDigest.isEqual(readBounded(file, content.size), content)) {
            "content-addressed manifest bytes conflict"
        }
    }

    /**
     * Produces 64 lowercase hex characters, the form the name patterns expect.
     */
    private fun sha256Hex(bytes: ByteArray): String =
        MessageDigest.getInstance("SHA-256")
            .digest(bytes)
            .joinToString(separator = "") { "%02x".format(it) }

    /**
     * An fsync on the directory descriptor persists the entries just created or renamed in it. The
     * descriptor is closed even if the sync throws.
     */
    private fun syncDirectory() {
        val descriptor =
            Os.open(directory.absolutePath, OsConstants.O_RDONLY or O_CLOEXEC_LINUX, 0)
        try {
            Os.fsync(descriptor)
        } finally {
            Os.close(descriptor)
        }
    }

    /**
     * An existing file must match byte for byte, so writing the same content again is a no-op,
     * while different bytes under the same name throw.
     */
    private fun writeImmutable(file: File, content: ByteArray) {
        if (file.exists()) {
            requireExactFile(file, content)
            return
        }
        val temporary = directory.resolve("${file.name}.tmp")
        require(!temporary.exists() || temporary.delete()) { "could not remove stale manifest temporary" }
        java.io.FileOutputStream(temporary).use { stream ->
            stream.write(content)
            stream.fd.sync()
        }
        try {
            // There is no REPLACE_EXISTING here: if another writer creates the file first, the
            // move fails and that file is verified instead.
            Files.move(
                temporary.toPath(),
                file.toPath(),
                StandardCopyOption.ATOMIC_MOVE
            )
        } catch (_: java.nio.file.FileAlreadyExistsException) {
            require(temporary.delete()) { "could not remove raced temporary" }
            requireExactFile(file, content)
            return
        } catch (error: java.nio.file.AtomicMoveNotSupportedException) {
            temporary.delete()
            throw IOException("atomic manifest move is unavailable", error)
        }
        // The file is made read-only only after a successful move, so a file that was already
        // present returns earlier without this step.
        require(file.setReadOnly()) { "could not seal immutable manifest bytes" }
    }

    companion object {
        /**
         * This is public so that callers can tell an empty store apart from a failure.
         */
        const val MANIFEST_NOT_STAGED = 2
        private const val LOG_TAG = "NvtManifestStore"
        private const val STATE_DIRECTORY = "nvt"
        /**
         * The pointer file keeps this one name for both v1 and v2 payloads.
         */
        private const val ACTIVE_POINTER = "manifest-active-v1.state"
        private const val LEGACY_POINTER_VERSION = "NVT-MANIFEST-ACTIVE-v1"
        private const val POINTER_VERSION = "NVT-GENERATION-ACTIVE-v2"
        private const val ANTI_ROLLBACK_STATE = "manifest-anti-rollback-v1.state"
        private const val ACTIVE_POINTER_TEMPORARY = "manifest-active-v1.state.tmp"
        private const val O_CLOEXEC_LINUX = 0x80_000
        private const val MAX_MANIFEST_BYTES = 1_048_576
        private const val SIGNATURE_BYTES = 64
        private const val MAX_CARRIER_BUNDLE_BYTES = 65_536
        private const val MAX_POINTER_BYTES = 512
        private val MANIFEST_NAME = Regex("manifest-[0-9a-f]{64}\\.cbor")
        private val SIGNATURE_NAME = Regex("signature-[0-9a-f]{64}-[0-9a-f]{64}\\.sig")
        private val BUNDLE_NAME = Regex("carrier-bundle-[0-9a-f]{64}\\.json")
        /**
         * Held in the companion object, so the lock is shared by every instance in the process.
         */
        private val PROCESS_LOCK = Any()
    }
}
