package me.fenmedor.brevent.server;

import android.system.ErrnoException;
import android.system.OsConstants;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLinux;

import java.io.Closeable;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for pipe(2) and close(2), which Robolectric leaves unimplemented: a named pipe made
 * by mkfifo, opened at both ends through java.io.
 */
@Implements(className = "libcore.io.Linux", isInAndroidSdk = false)
public class ServerLinuxShadow extends ShadowLinux {

    private static final Map<FileDescriptor, Closeable> OPEN = new ConcurrentHashMap<>();

    @Implementation
    protected FileDescriptor[] pipe2(int flags) throws ErrnoException {
        try {
            File fifo = File.createTempFile("pipe", null);
            fifo.delete();
            if (new ProcessBuilder("mkfifo", fifo.getPath()).start().waitFor() != 0) {
                throw new IOException("mkfifo");
            }
            // the read-write open does not wait for a reader; the reader then has a writer
            RandomAccessFile write = new RandomAccessFile(fifo, "rw");
            FileInputStream read = new FileInputStream(fifo);
            fifo.delete();
            OPEN.put(read.getFD(), read);
            OPEN.put(write.getFD(), write);
            return new FileDescriptor[]{read.getFD(), write.getFD()};
        } catch (IOException | InterruptedException e) {
            throw new ErrnoException("pipe2", OsConstants.EMFILE);
        }
    }

    @Implementation
    protected void close(FileDescriptor fd) throws ErrnoException {
        Closeable closeable = OPEN.remove(fd);
        try {
            if (closeable != null) {
                closeable.close();
            }
        } catch (IOException e) {
            throw new ErrnoException("close", OsConstants.EIO);
        }
    }

}
