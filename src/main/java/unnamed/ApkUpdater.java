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
import java.net.URLConnection;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.HttpsURLConnection;

public abstract class ApkUpdater {
    public static final PatternMatcher logger = new PatternMatcher("[0-9a-f]{64}");
    public static final Set trustedHosts = ArrayFunctions.toSet(new String[]{"", "updates.example"});

    public static void verifyUpdate(final Context context, final File file, final int requiredVersionCode) throws PackageManager.NameNotFoundException {
        final PackageManager packageManager = context.getPackageManager();
        packageManager.getClass();
        String absolutePath = file.getAbsolutePath();
        absolutePath.getClass();
        final PackageInfo update = getPackageInfo(packageManager, absolutePath, false);
        if (!Equality.areEqual(update.packageName, context.getPackageName())) {
            EdgeLog.stateError("Check failed.");
            return;
        }
        long n;
        if (Build.VERSION.SDK_INT >= 28) {
            n = update.getLongVersionCode();
        } else {
            n = update.versionCode;
        }
        if (n != requiredVersionCode) {
            EdgeLog.stateError("Check failed.");
            return;
        }
        final PackageManager packageManager2 = context.getPackageManager();
        packageManager2.getClass();
        String packageName = context.getPackageName();
        packageName.getClass();
        final PackageInfo packageInfo = getPackageInfo(packageManager2, packageName, true);
        final Collection signatureSet = getSignatureSet(update);
        final Set set = getSignatureSet(packageInfo);
        if (!signatureSet.isEmpty() && signatureSet.equals(set)) {
            return;
        }
        EdgeLog.stateError("Check failed.");
    }

    public static File downloadUpdate(Context context, String downloadUrl, String expectedSha256, int expectedVersionCode, ProgressCallback progressCallback, ProgressCallback completionCallback) throws PackageManager.NameNotFoundException, IOException, URISyntaxException, NoSuchAlgorithmException {
        context.getClass();
        if (!logger.matches(expectedSha256) || expectedVersionCode <= 0) {
            EdgeLog.argumentError("Failed requirement.");
            return null;
        }
        final URI uri = new URI(downloadUrl);
        final boolean b = Equality.areEqual(uri.getScheme(), "https");
        if (b && uri.getUserInfo() == null && uri.getPort() == -1 && trustedHosts.contains(uri.getHost())) {
            String path = uri.getPath();
            path.getClass();
            if (path.endsWith(".apk") && uri.getFragment() == null) {
                final File cacheDir = context.getCacheDir();
                cacheDir.getClass();
                final File dir = FilePaths.resolve(cacheDir, "updates");

                if (!dir.mkdirs() && !dir.isDirectory()) {
                    EdgeLog.stateError("Check failed.");
                    return null;
                }
                File[] listFiles = dir.listFiles();
                if (listFiles != null) {
                    File[] files = listFiles;
                    for (int length = files.length, i = 0; i < length; ++i) {
                        files[i].delete();
                    }
                }
                final File partFile = FilePaths.resolve(dir, "app-update.apk.part");
                final File finalFile = FilePaths.resolve(dir, "app-update.apk");
                final MessageDigest instance = MessageDigest.getInstance("SHA-256");
                final URLConnection connection = uri.toURL().openConnection();
                connection.getClass();
                final HttpsURLConnection httpsURLConnection = (HttpsURLConnection) connection;

                try {
                    try {
                        httpsURLConnection.setRequestMethod("GET");
                        httpsURLConnection.setInstanceFollowRedirects(false);
                        httpsURLConnection.setUseCaches(false);
                        httpsURLConnection.setConnectTimeout(10_000);
                        httpsURLConnection.setReadTimeout(60_000);
                        if (httpsURLConnection.getResponseCode() != 200) {
                            throw new IllegalStateException("Check failed.");
                        }
                        final long contentLength = httpsURLConnection.getContentLengthLong();
                        if (contentLength != -1L && (1L > contentLength || contentLength >= 268435457L)) {
                            throw new IllegalStateException("Check failed.");
                        }
                        final Long totalLength = (contentLength > 0L) ? contentLength : null;
                        progressCallback.onProgress(0L, totalLength);
                        final InputStream inputStream = httpsURLConnection.getInputStream();
                        long n2 = 0L;
                        try {
                            final FileOutputStream fileOutputStream = new FileOutputStream(partFile, false);
                            try {
                                final byte[] buffer = new byte[0x10000];
                                long n = 0L;
                                long progressTotal = 0L;
                                while (true) {
                                    final int read = inputStream.read(buffer);
                                    if (read < 0) {
                                        break;
                                    }
                                    n2 += read;
                                    if (n2 > 268435456L) {
                                        throw new IllegalStateException("Check failed.");
                                    }
                                    instance.update(buffer, 0, read);
                                    fileOutputStream.write(buffer, 0, read);
                                    if (totalLength != null) {
                                        final long n3 = 100L * n2 / totalLength;
                                        if (n3 <= progressTotal) {
                                            continue;
                                        }
                                        progressTotal = n3;
                                    } else if (n2 - n < 262144L) {
                                        continue;
                                    }
                                    progressCallback.onProgress(n2, totalLength);
                                    n = n2;
                                }
                                fileOutputStream.flush();
                            } catch (Throwable t6) {
                                CloseUtil.closeFinally(fileOutputStream, t6);
                                throw t6;
                            }
                            fileOutputStream.close();
                        } catch (Throwable t) {
                            CloseUtil.closeFinally(inputStream, t);
                            throw t;
                        }
                        inputStream.close();
                        if (n2 <= 0L || contentLength != -1L && n2 != contentLength) {
                            throw new IllegalStateException("Check failed.");
                        }
                        progressCallback.onProgress(n2, totalLength);
                        completionCallback.onProgress(n2, totalLength);
                        final byte[] digest = instance.digest();
                        digest.getClass();
                        final String digestHex = ArrayFunctions.joinToString(digest, "", new ByteFormat(14), 30);
                        final Charset utf8a = Encodings.DEFAULT;

                        final byte[] dataInputStream = digestHex.getBytes(utf8a);
                        dataInputStream.getClass();
                        final byte[] byteArray = expectedSha256.getBytes(utf8a);
                        byteArray.getClass();
                        if (!MessageDigest.isEqual(dataInputStream, byteArray)) {
                            throw new IllegalStateException("Check failed.");
                        }
                        verifyUpdate(context, partFile, expectedVersionCode);
                        if (!partFile.renameTo(finalFile)) {
                            throw new IllegalStateException("Check failed.");
                        }
                        return finalFile;
                    }
                    catch (Exception exception) {
                        partFile.delete();
                        finalFile.delete();
                        throw exception;
                    }
                } finally {
                    httpsURLConnection.disconnect();
                }
            }
        }

        EdgeLog.argumentError("Failed requirement.");
        return null;
    }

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
            path = installFile.getCanonicalPath();
        } catch (IOException e) {
            EdgeLog.argumentErrorFor("Failed to resolve canonical path for ", installFile);
            return;
        }

        Map.Entry config = null;
        for (Map.Entry entry : (Set<Map.Entry>) provider.roots.entrySet()) {
            String rootPath = ((File) entry.getValue()).getPath();
            boolean belongsToRoot = FileProvider.removeTrailingSlash(path).startsWith(FileProvider.removeTrailingSlash(rootPath).concat("/"))
                    && (config == null || rootPath.length() > ((File) config.getValue()).getPath().length());
            if (belongsToRoot) {
                config = entry;
            }
        }
        if (config != null){
            Map.Entry config2 = config;

            String rootPath = ((File) config2.getValue()).getPath();
            String relativePath;
            if (rootPath.endsWith("/")) {
                relativePath = path.substring(rootPath.length());
            } else {
                relativePath = path.substring(rootPath.length() + 1);
            }
            String encodedPath = Uri.encode((String) config2.getKey()) + "/" + Uri.encode(relativePath, "/");
            Uri uri = new Uri.Builder().scheme("content").authority(provider.authority).encodedPath(encodedPath).build();
            Intent intent = new Intent("android.intent.action.VIEW")
                    .setDataAndType(uri, "application/vnd.android.package-archive").addFlags(1);
            intent.getClass();
            context.startActivity(intent);
        } else {
            EdgeLog.argumentError(DataEncoderRegistry.concat("Failed to find configured root that contains ", path));
        }
    }

    public static PackageInfo getPackageInfo(final PackageManager packageManager, final String packageName, final boolean keyRotation) throws PackageManager.NameNotFoundException {
        int flags;
        if (Build.VERSION.SDK_INT >= 28) {
            flags = 134217728;
        } else {
            flags = 64;
        }

        if (keyRotation) {
            PackageInfo item;
            if (Build.VERSION.SDK_INT >= 33) {
                item = packageManager.getPackageInfo(packageName, PackageManager.PackageInfoFlags.of(flags));
            } else {
                item = packageManager.getPackageInfo(packageName, flags);
            }
            item.getClass();
            return item;
        }

        PackageInfo packageArchiveInfo;
        if (Build.VERSION.SDK_INT >= 33) {
            packageArchiveInfo = packageManager.getPackageArchiveInfo(packageName, PackageManager.PackageInfoFlags.of(flags));
        } else {
            packageArchiveInfo = packageManager.getPackageArchiveInfo(packageName, flags);
        }

        if (packageArchiveInfo != null) {
            return packageArchiveInfo;
        }
        EdgeLog.stateError("invalid APK archive");
        return null;
    }

    public static Set getSignatureSet(final PackageInfo item) {
        if (Build.VERSION.SDK_INT >= 28) {
            final SigningInfo signingInfo = item.signingInfo;
            Signature[] apkContentsSigners = null;
            if (signingInfo != null) {
                apkContentsSigners = signingInfo.getApkContentsSigners();
            }
            if (apkContentsSigners == null) {
                apkContentsSigners = new Signature[0];
            }
            final Collection list = new ArrayList<>(apkContentsSigners.length);
            for (final Signature value : apkContentsSigners) {
                final byte[] byteArray = value.toByteArray();
                byteArray.getClass();
                list.add(ArrayFunctions.fingerprint(byteArray));
            }
            return CollectionFunctions.toSet((Iterable) list);
        }
        Signature[] signatures = item.signatures;

        if (signatures == null) {
            signatures = new Signature[0];
        }
        final Collection list2 = new ArrayList(signatures.length);
        for (final Signature value2 : signatures) {
            final byte[] byteArray2 = value2.toByteArray();
            byteArray2.getClass();
            list2.add(ArrayFunctions.fingerprint(byteArray2));
        }
        return CollectionFunctions.toSet((Iterable) list2);
    }
}
