/*
 * Gives code under Robolectric a working pipe by implementing pipe2 of libcore.io.Linux with a
 * FIFO on the host. The FIFO is created, opened at both ends and then unlinked, so only the two
 * descriptors keep it alive. Tests enable it through @Config, and the app's shadow extends it.
 */
package me.fenmedor.brevent.server;

import android.system.ErrnoException;
import android.system.OsConstants;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLinux;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Stand-in for pipe(2), which Robolectric leaves unimplemented (null): a named pipe made by
 * mkfifo, opened at both ends through java.io. The write end is closed by the writer.
 */
@Implements(className = "libcore.io.Linux", isInAndroidSdk = false)
public class ServerLinuxShadow extends ShadowLinux {

    @Implementation
    protected FileDescriptor[] pipe2(int flags) throws ErrnoException {
        try {
            // createTempFile only reserves a unique name. The file is deleted so that mkfifo can
            // create the FIFO at that path.
            File fifo = File.createTempFile("pipe", null);
            fifo.delete();
            // A nonzero exit from mkfifo is turned into an IOException. Like any other IOException
            // or an interrupt here, it is reported as EMFILE.
            if (new ProcessBuilder("mkfifo", fifo.getPath()).start().waitFor() != 0) {
                throw new IOException("mkfifo");
            }
            // the read-write open does not wait for a reader; the reader then has a writer
            RandomAccessFile write = new RandomAccessFile(fifo, "rw");
            // Opened after the read-write end, so this open finds a writer and returns instead of
            // blocking.
            FileInputStream read = new FileInputStream(fifo);
            // The path is unlinked once both ends are open; the open descriptors keep the FIFO
            // usable.
            fifo.delete();
            // The read end comes first and the write end second, the order pipe2 returns them in.
            return new FileDescriptor[]{read.getFD(), write.getFD()};
        } catch (IOException | InterruptedException e) {
            throw new ErrnoException("pipe2", OsConstants.EMFILE);
        }
    }

}
