package unnamed;

import android.content.pm.Signature;
import android.content.pm.SigningInfo;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

import org.robolectric.annotation.ClassName;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowSigningInfo;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * What Robolectric's Android lacks to read an APK's signers (registered in robolectric.properties):
 * Android's v2/v3 verifier asks the incremental file system about the APK's descriptor and maps the
 * file into a DirectByteBuffer, neither of which the JVM allows; here the same bytes are read with
 * plain file I/O. The verification itself stays Android's. Robolectric's SigningInfo reports only
 * signers set on its shadow; one that the parser built reports the signers it was built with.
 */
public final class ApkArchiveShadows {
    @Implements(className = "android.os.incremental.IncrementalManager", isInAndroidSdk = false)
    public static class Incremental {
        @Implementation
        protected static boolean isIncrementalFileFd(FileDescriptor fd) {
            return false;
        }
    }

    @Implements(className = "android.util.apk.MemoryMappedFileDataSource", isInAndroidSdk = false)
    public static class MappedFile {
        @RealObject
        Object real;

        @Implementation
        protected void feedIntoDataDigester(@ClassName("android.util.apk.DataDigester") Object digester, long offset, int size)
                throws IOException {
            FileDescriptor fd = ReflectionHelpers.getField(real, "mFd");
            long position = ReflectionHelpers.<Long>getField(real, "mFilePosition") + offset;
            FileChannel file = new FileInputStream(fd).getChannel();
            ByteBuffer chunk = ByteBuffer.allocate(size);
            while (chunk.hasRemaining() && file.read(chunk, position + chunk.position()) >= 0) {
            }
            chunk.flip();
            ReflectionHelpers.callInstanceMethod(digester, "consume", ClassParameter.from(ByteBuffer.class, chunk));
        }
    }

    @Implements(value = SigningInfo.class, minSdk = 28)
    public static class Signers extends ShadowSigningInfo {
        @RealObject
        SigningInfo real;

        @Implementation
        @Override
        protected Signature[] getApkContentsSigners() {
            Object details = ReflectionHelpers.getField(real, "mSigningDetails");
            Signature[] set = super.getApkContentsSigners();
            return set != null || details == null ? set : ReflectionHelpers.callInstanceMethod(details, "getSignatures");
        }
    }
}
