/*
 * Downloads an app update APK over HTTPS, checks it, and starts an activity to install it.
 * downloadUpdate validates its arguments and the URL, then streams the body into the cache
 * "updates" directory while hashing it. It checks the size and digest and calls verifyUpdate on
 * the partial file before renaming it to its final name. verifyUpdate uses getPackageInfo to read
 * both the archive and the installed package, and getSignatureSet to compare their signer
 * fingerprints. installApk maps the resulting file to a FileProvider content URI and starts a VIEW
 * intent for it.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.net.Uri;
import android.os.Build;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.HttpsURLConnection;

public abstract class ApkUpdater {
    /**
     * downloadUpdate rejects any expectedSha256 that this pattern does not match, before it opens
     * a connection.
     */
    public static final PatternMatcher sha256Pattern = new PatternMatcher("[0-9a-f]{64}");
    /**
     * Host allowlist: downloadUpdate only connects when the URL's host is an element of this set.
     */
    public static final Set trustedHosts = ArrayFunctions.toSet(new String[]{"", "updates.example"});

    /**
     * Compares the downloaded archive with the running app. It needs the same package name, a
     * version code exactly equal to requiredVersionCode (a newer or older code fails) and a
     * non-empty signer fingerprint set identical to the installed one. Each failed check is logged
     * through EdgeLog.stateError and the method returns.
     */
    public static void verifyUpdate(final Context context, final File file, final int requiredVersionCode) throws PackageManager.NameNotFoundException {
        final PackageManager packageManager = context.getPackageManager();
        String absolutePath = file.getAbsolutePath();
        final PackageInfo update = getPackageInfo(packageManager, absolutePath, false);
        if (!Equality.areEqual(update.packageName, context.getPackageName())) {
            EdgeLog.stateError("Check failed.");
            return;
        }
        long versionCode;
        // From P on, getLongVersionCode also carries the major version bits, so the int
        // requiredVersionCode is widened and compared against the full long.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            versionCode = update.getLongVersionCode();
        } else {
            versionCode = update.versionCode;
        }
        if (versionCode != requiredVersionCode) {
            EdgeLog.stateError("Check failed.");
            return;
        }
        String packageName = context.getPackageName();
        // Here the string is a package name and the flag is true, so getPackageInfo queries the
        // installed package instead of parsing an archive.
        final PackageInfo packageInfo = getPackageInfo(packageManager, packageName, true);
        final Collection updateSignatures = getSignatureSet(update);
        final Set installedSignatures = getSignatureSet(packageInfo);
        // The non-empty test stops an archive with no readable signers from passing when the
        // installed set is also empty. Set equality ignores signer order and duplicates.
        if (!updateSignatures.isEmpty() && updateSignatures.equals(installedSignatures)) {
            return;
        }
        EdgeLog.stateError("Check failed.");
    }

    /**
     * Returns the verified file. When the digest pattern, the version code or the URL is rejected,
     * it logs through EdgeLog.argumentError and returns null. Errors raised during the download
     * delete the partial and final files, then propagate to the caller.
     */
    public static File downloadUpdate(Context context, String downloadUrl, String expectedSha256, int expectedVersionCode, ProgressCallback progressCallback, ProgressCallback completionCallback) throws PackageManager.NameNotFoundException, IOException, URISyntaxException, NoSuchAlgorithmException {
        context.getClass();
        if (!sha256Pattern.matches(expectedSha256) || expectedVersionCode <= 0) {
            EdgeLog.argumentError("Failed requirement.");
            return null;
        }
        final URI uri = new URI(downloadUrl);
        // The URL must use https, carry no user info and no explicit port (getPort gives -1 when
        // none is present), and have a host in trustedHosts. Anything else falls through to the
        // argument error at the end.
        if (Equality.areEqual(uri.getScheme(), "https") && uri.getUserInfo() == null && uri.getPort() == -1 && trustedHosts.contains(uri.getHost())) {
            String path = uri.getPath();
            // The path must name an .apk file, and the URL must have no fragment.
            if (path.endsWith(".apk") && uri.getFragment() == null) {
                final File cacheDir = context.getCacheDir();
                cacheDir.getClass();
                final File dir = FilePaths.resolve(cacheDir, "updates");

                // mkdirs returns false when the directory already exists, so this only fails when
                // the path is still not a directory afterwards.
                if (!dir.mkdirs() && !dir.isDirectory()) {
                    EdgeLog.stateError("Check failed.");
                    return null;
                }
                // Files left by earlier attempts are removed, so the directory holds only this
                // download's files.
                File[] files = dir.listFiles();
                if (files != null) {
                    for (int length = files.length, i = 0; i < length; ++i) {
                        files[i].delete();
                    }
                }
                // The body is written under a .part name and gets the final name only after the
                // size, digest and package checks have run. The final name therefore never holds a
                // partly written file.
                final File partFile = FilePaths.resolve(dir, "app-update.apk.part");
                final File finalFile = FilePaths.resolve(dir, "app-update.apk");
                final MessageDigest messageDigest = MessageDigest.getInstance("SHA-256");
                final HttpsURLConnection httpsURLConnection = (HttpsURLConnection) uri.toURL().openConnection();

                try {
                    try {
                        httpsURLConnection.setRequestMethod("GET");
                        // Redirects are not followed, so a 3xx response fails the 200 check below
                        // instead of fetching from a host that trustedHosts never vetted.
                        httpsURLConnection.setInstanceFollowRedirects(false);
                        httpsURLConnection.setUseCaches(false);
                        // Timeouts are in milliseconds: 10 seconds to connect and 60 seconds
                        // between reads.
                        httpsURLConnection.setConnectTimeout(10_000);
                        httpsURLConnection.setReadTimeout(60_000);
                        if (httpsURLConnection.getResponseCode() != 200) {
                            throw new IllegalStateException("Check failed.");
                        }
                        final long contentLength = httpsURLConnection.getContentLengthLong();
                        // A length of -1 means the server sent none. Otherwise the declared length
                        // must lie in 1..268435456 (256 MiB), so 0 or 300000000 is refused before
                        // any body is read.
                        if (contentLength != -1L && (1L > contentLength || contentLength >= 268435457L)) {
                            throw new IllegalStateException("Check failed.");
                        }
                        // totalLength is null when the length is unknown, and the callbacks
                        // receive that null as the total.
                        final Long totalLength = (contentLength > 0L) ? contentLength : null;
                        progressCallback.onProgress(0L, totalLength);
                        final InputStream inputStream = httpsURLConnection.getInputStream();
                        long bytesRead = 0L;
                        try {
                            final FileOutputStream fileOutputStream = new FileOutputStream(partFile, false);
                            try {
                                // Reads in 64 KiB chunks. Each chunk is counted, capped, hashed
                                // and written in that order, so the file and the digest cover the
                                // same bytes.
                                final byte[] buffer = new byte[0x10000];
                                long reportedBytes = 0L;
                                long reportedPercent = 0L;
                                while (true) {
                                    final int read = inputStream.read(buffer);
                                    if (read < 0) {
                                        break;
                                    }
                                    bytesRead += read;
                                    // Applies the same 256 MiB cap while streaming, which also
                                    // bounds bodies sent without a declared length.
                                    if (bytesRead > 268435456L) {
                                        throw new IllegalStateException("Check failed.");
                                    }
                                    messageDigest.update(buffer, 0, read);
                                    fileOutputStream.write(buffer, 0, read);
                                    // With a known total, progress is reported only when the
                                    // integer percentage rises. For a 1,000,000-byte file, the
                                    // first 65,536-byte chunk gives 100*65536/1000000 = 6, so a
                                    // report fires.
                                    if (totalLength != null) {
                                        final long percent = 100L * bytesRead / totalLength;
                                        if (percent <= reportedPercent) {
                                            continue;
                                        }
                                        reportedPercent = percent;
                                    } else if (bytesRead - reportedBytes < 262144L) {
                                        continue;
                                    }
                                    progressCallback.onProgress(bytesRead, totalLength);
                                    reportedBytes = bytesRead;
                                }
                                fileOutputStream.flush();
                            } catch (Throwable t) {
                                // On failure the output stream is closed through
                                // CloseUtil.closeFinally and the original throwable is rethrown.
                                // On success it is closed after the flush.
                                CloseUtil.closeFinally(fileOutputStream, t);
                                throw t;
                            }
                            fileOutputStream.close();
                        } catch (Throwable t) {
                            CloseUtil.closeFinally(inputStream, t);
                            throw t;
                        }
                        inputStream.close();
                        // Rejects an empty body and, when a length was declared, any count that
                        // differs from it; for example, 500 bytes read against a declared 1000
                        // fails here.
                        if (bytesRead <= 0L || contentLength != -1L && bytesRead != contentLength) {
                            throw new IllegalStateException("Check failed.");
                        }
                        // A final progress report with the exact byte count fires first, then
                        // completionCallback gets the same values. Both happen before the digest
                        // and package checks.
                        progressCallback.onProgress(bytesRead, totalLength);
                        completionCallback.onProgress(bytesRead, totalLength);
                        final byte[] digest = messageDigest.digest();
                        // The digest bytes are rendered to a string and compared byte for byte
                        // with expectedSha256 in the same charset. MessageDigest.isEqual does not
                        // stop at the first differing byte.
                        final String digestHex = ArrayFunctions.joinToString(digest, "", new ByteFormat(14), 30);
                        final Charset charset = Encodings.DEFAULT;

                        final byte[] actualBytes = digestHex.getBytes(charset);
                        final byte[] expectedBytes = expectedSha256.getBytes(charset);
                        if (!MessageDigest.isEqual(actualBytes, expectedBytes)) {
                            throw new IllegalStateException("Check failed.");
                        }
                        // Package identity, version and signers are checked on the .part file,
                        // before it gets its final name.
                        verifyUpdate(context, partFile, expectedVersionCode);
                        // renameTo reports failure by returning false, so a failed rename is
                        // turned into an exception and handled by the cleanup below.
                        if (!partFile.renameTo(finalFile)) {
                            throw new IllegalStateException("Check failed.");
                        }
                        return finalFile;
                    }
                    catch (Exception exception) {
                        // Any failure deletes both the partial and the final file before
                        // rethrowing, so a rejected download leaves no APK under the final name.
                        partFile.delete();
                        finalFile.delete();
                        throw exception;
                    }
                } finally {
                    // Runs on every exit path, including the successful return.
                    httpsURLConnection.disconnect();
                }
            }
        }

        EdgeLog.argumentError("Failed requirement.");
        return null;
    }

    /**
     * Requires an existing regular file; otherwise it logs through EdgeLog.stateError and returns.
     * The file must lie under one of the roots configured for the "<package>.update-files"
     * FileProvider authority, or an argument error is logged instead of starting the activity.
     */
    public static void installApk(Context context, File installFile) {
        context.getClass();
        installFile.getClass();
        if (!installFile.isFile()) {
            EdgeLog.stateError("Check failed.");
            return;
        }
        RootPaths provider = FileProvider.getPathStrategy(0, context, context.getPackageName() + ".update-files");
        String path;
        try {
            // The canonical path resolves symbolic links and ".." segments, so the prefix test
            // against the root paths sees the real location.
            path = installFile.getCanonicalPath();
        } catch (IOException e) {
            EdgeLog.argumentErrorFor("Failed to resolve canonical path for ", installFile);
            return;
        }

        Map.Entry root = null;
        // Keeps the root with the longest path that is a prefix of the file's path. Appending "/"
        // stops "/a/cache" from matching "/a/cachex/f". With nested roots "/a" and "/a/cache", a
        // file in "/a/cache" maps to the second.
        for (Map.Entry entry : (Set<Map.Entry>) provider.roots.entrySet()) {
            String rootPath = ((File) entry.getValue()).getPath();
            boolean belongsToRoot = FileProvider.removeTrailingSlash(path).startsWith(FileProvider.removeTrailingSlash(rootPath).concat("/"))
                    && (root == null || rootPath.length() > ((File) root.getValue()).getPath().length());
            if (belongsToRoot) {
                root = entry;
            }
        }
        if (root != null){
            String rootPath = ((File) root.getValue()).getPath();
            String relativePath;
            // Skips the root and its separator, so root "/a/cache" and path
            // "/a/cache/updates/app-update.apk" give "updates/app-update.apk".
            if (rootPath.endsWith("/")) {
                relativePath = path.substring(rootPath.length());
            } else {
                relativePath = path.substring(rootPath.length() + 1);
            }
            String encodedPath = Uri.encode((String) root.getKey()) + "/" + Uri.encode(relativePath, "/");
            Uri uri = new Uri.Builder().scheme("content").authority(provider.authority).encodedPath(encodedPath).build();
            // FLAG_GRANT_READ_URI_PERMISSION lets the activity that handles this intent read the
            // content URI.
            Intent intent = new Intent("android.intent.action.VIEW")
                    .setDataAndType(uri, "application/vnd.android.package-archive").addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            context.startActivity(intent);
        } else {
            EdgeLog.argumentError(DataEncoderRegistry.concat("Failed to find configured root that contains ", path));
        }
    }

    /**
     * keyRotation selects the lookup. When true, the string is the package name of an installed
     * app; when false, it is the path of an APK file to parse. Signing data is requested with
     * GET_SIGNING_CERTIFICATES on P and later and with GET_SIGNATURES before that, which matches
     * the fields getSignatureSet reads.
     */
    public static PackageInfo getPackageInfo(final PackageManager packageManager, final String packageName, final boolean keyRotation) throws PackageManager.NameNotFoundException {
        int flags;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            flags = PackageManager.GET_SIGNING_CERTIFICATES;
        } else {
            flags = PackageManager.GET_SIGNATURES;
        }

        if (keyRotation) {
            PackageInfo item;
            // From Tiramisu on, the PackageInfoFlags overload is used; older releases take the
            // int-flags overload.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                item = packageManager.getPackageInfo(packageName, PackageManager.PackageInfoFlags.of(flags));
            } else {
                item = packageManager.getPackageInfo(packageName, flags);
            }
            return item;
        }

        PackageInfo packageArchiveInfo;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            packageArchiveInfo = packageManager.getPackageArchiveInfo(packageName, PackageManager.PackageInfoFlags.of(flags));
        } else {
            packageArchiveInfo = packageManager.getPackageArchiveInfo(packageName, flags);
        }

        // getPackageArchiveInfo returns null for a file it cannot parse, and that case is logged
        // as an invalid archive.
        if (packageArchiveInfo != null) {
            return packageArchiveInfo;
        }
        EdgeLog.stateError("invalid APK archive");
        return null;
    }

    /**
     * Builds a set of fingerprints from the APK content signers on P and later, or from the legacy
     * signatures before that. Missing signing data gives an empty set rather than null, and
     * verifyUpdate rejects an empty set. Identical signatures collapse into one entry.
     */
    public static Set getSignatureSet(final PackageInfo packageInfo) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            final SigningInfo signingInfo = packageInfo.signingInfo;
            Signature[] apkContentsSigners = null;
            if (signingInfo != null) {
                apkContentsSigners = signingInfo.getApkContentsSigners();
            }
            if (apkContentsSigners == null) {
                apkContentsSigners = new Signature[0];
            }
            final Collection fingerprints = new ArrayList<>(apkContentsSigners.length);
            for (final Signature signature : apkContentsSigners) {
                fingerprints.add(ArrayFunctions.fingerprint(signature.toByteArray()));
            }
            return CollectionFunctions.toSet(fingerprints);
        }
        Signature[] signatures = packageInfo.signatures;

        if (signatures == null) {
            signatures = new Signature[0];
        }
        final Collection fingerprints = new ArrayList(signatures.length);
        for (final Signature signature : signatures) {
            fingerprints.add(ArrayFunctions.fingerprint(signature.toByteArray()));
        }
        return CollectionFunctions.toSet(fingerprints);
    }
}
