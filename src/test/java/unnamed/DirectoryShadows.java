/*
 * Opens directories as real descriptors and lets them be duplicated and closed, while other files
 * keep Robolectric's handling. Linux.open opens a directory through a FileChannel and records it
 * by descriptor number in DIRECTORIES; Os.close and ParcelFileDescriptor.close close that channel
 * and remove it. dup reopens the directory through /proc/self/fd and records the copy on the new
 * ParcelFileDescriptor's shadow, which getFd and close then use. Unsafe reads the private fd
 * fields that link a channel, its FileDescriptor and the int number.
 */
package unnamed;

import android.os.ParcelFileDescriptor;
import android.system.ErrnoException;
import android.system.OsConstants;
import java.io.File;
import java.io.FileDescriptor;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.channels.FileChannel;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowParcelFileDescriptor;
import sun.misc.Unsafe;

/**
 * Robolectric opens and duplicates descriptors through RandomAccessFile and temporary copies, so
 * Os.open and ParcelFileDescriptor.dup can't hold a directory, as Android's do when
 * NativeNvtRuntime hands the state directory to native code. These shadows (robolectric.properties)
 * open directories for real (closed again by Os.close), and pass the same directory on; other
 * files keep Robolectric's way.
 */
public final class DirectoryShadows {
    /**
     * Maps a descriptor number to the channel that owns it; the channel is kept here so the
     * descriptor stays open until a close removes it.
     */
    private static final Map<Integer, FileChannel> DIRECTORIES = new ConcurrentHashMap<>();
    private static final Unsafe UNSAFE;
    private static final long FD;
    private static final long CHANNEL_FD;

    static {
        try {
            // Gets Unsafe through its private field and computes the offsets of FileDescriptor.fd
            // and FileChannelImpl.fd; any reflective failure makes the class unusable.
            Field unsafe = Unsafe.class.getDeclaredField("theUnsafe");
            unsafe.setAccessible(true);
            UNSAFE = (Unsafe) unsafe.get(null);
            FD = UNSAFE.objectFieldOffset(FileDescriptor.class.getDeclaredField("fd"));
            CHANNEL_FD = UNSAFE.objectFieldOffset(
                    Class.forName("sun.nio.ch.FileChannelImpl").getDeclaredField("fd"));
        } catch (ReflectiveOperationException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    private DirectoryShadows() {
    }

    private static FileDescriptor open(Path path, LinkOption... options) throws IOException {
        // With no open options, the channel opens for reading. The channel's own FileDescriptor
        // object is returned, so the caller's descriptor and the channel share one number.
        FileChannel channel = FileChannel.open(path, options);
        FileDescriptor descriptor = (FileDescriptor) UNSAFE.getObject(channel, CHANNEL_FD);
        DIRECTORIES.put(number(descriptor), channel);
        return descriptor;
    }

    private static int number(FileDescriptor descriptor) {
        return UNSAFE.getInt(descriptor, FD);
    }

    private static boolean close(FileDescriptor descriptor) throws IOException {
        // A null or unrecorded descriptor gives false, and callers use that to fall back; a
        // recorded one is removed before its channel closes the descriptor.
        FileChannel channel = descriptor == null ? null : DIRECTORIES.remove(number(descriptor));
        if (channel != null) {
            channel.close();
        }
        return channel != null;
    }

    /** Builds on NetworkShadows.Linux: Robolectric takes one shadow per class. */
    @Implements(className = "libcore.io.Linux", isInAndroidSdk = false)
    public static class Linux extends NetworkShadows.Linux {
        @Override
        @Implementation
        protected FileDescriptor open(String path, int flags, int mode) throws ErrnoException {
            // Paths that are not directories go to NetworkShadows.Linux unchanged.
            if (!new File(path).isDirectory()) {
                return super.open(path, flags, mode);
            }
            try {
                // O_NOFOLLOW maps to NOFOLLOW_LINKS. Any IOException from opening is reported as
                // ELOOP, whatever its cause.
                return (flags & OsConstants.O_NOFOLLOW) == 0
                        ? DirectoryShadows.open(Path.of(path))
                        : DirectoryShadows.open(Path.of(path), LinkOption.NOFOLLOW_LINKS);
            } catch (IOException e) {
                throw new ErrnoException("open", OsConstants.ELOOP);
            }
        }

        @Implementation
        protected void close(FileDescriptor descriptor) throws IOException {
            DirectoryShadows.close(descriptor);
        }
    }

    @Implements(ParcelFileDescriptor.class)
    public static class Descriptor extends ShadowParcelFileDescriptor {
        /**
         * Set only on duplicates made by dup; null for every other ParcelFileDescriptor.
         */
        private FileDescriptor directory;

        @Implementation
        protected static ParcelFileDescriptor dup(FileDescriptor original) throws IOException {
            // Null or non-directory descriptors get Robolectric's dup.
            if (original == null || !DIRECTORIES.containsKey(number(original))) {
                return ShadowParcelFileDescriptor.dup(original);
            }
            // Opening /proc/self/fd/N gives a new descriptor for the same directory, recorded
            // under its own number.
            FileDescriptor copy = DirectoryShadows.open(Path.of("/proc/self/fd/" + number(original)));
            ParcelFileDescriptor duplicate = new ParcelFileDescriptor(copy);
            ((Descriptor) Shadow.extract(duplicate)).directory = copy;
            return duplicate;
        }

        @Override
        @Implementation
        protected int getFd() {
            return directory != null ? number(directory) : super.getFd();
        }

        @Override
        @Implementation
        protected void close() throws IOException {
            // A directory copy is closed through its channel; otherwise Robolectric's close runs.
            if (!DirectoryShadows.close(directory)) {
                super.close();
            }
        }
    }
}
