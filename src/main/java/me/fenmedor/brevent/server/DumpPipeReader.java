/*
 * Creates a pipe whose write end is handed out through getWriteFd for a dump to fill, then reads
 * the read end line by line on a background thread and passes each line to a LineListener.
 * waitForRead closes this side's write end, starts the thread and waits on this object's monitor.
 * The wait ends when the read is marked done, when an IOException is stored, or when the timeout
 * expires. The descriptor slots, readDone and readError are shared by both threads and changed
 * under the same lock.
 */
package me.fenmedor.brevent.server;

import android.os.SystemClock;
import android.system.ErrnoException;
import android.system.Os;

import java.io.BufferedReader;
import java.io.FileDescriptor;
import java.io.FileReader;
import java.io.IOException;

class DumpPipeReader implements Runnable {

    private final String tag;
    /**
     * Slot 0 is the read end and slot 1 the write end, as Os.pipe returns them; a slot becomes
     * null once closed.
     */
    private final FileDescriptor[] pipeFds;
    private final LineListener listener;

    private volatile boolean readDone;
    private final Thread readerThread = new Thread(this, "DumpPipe");
    /**
     * Guarded by the lock; a non-null value ends the wait in waitForRead, which rethrows it.
     */
    private IOException readError;

    public DumpPipeReader(String tag, LineListener listener) throws IOException {
        this.tag = tag;
        try {
            pipeFds = Os.pipe();
        } catch (ErrnoException e) {
            throw new IOException(e);
        }
        this.listener = listener;
    }

    /**
     * Nulls the slot even when close fails, so repeated calls are harmless and the failure is only
     * logged.
     */
    private void closeFd(int fdSlot) {
        if (pipeFds[fdSlot] != null) {
            try {
                Os.close(pipeFds[fdSlot]);
            } catch (ErrnoException e) {
                ServerLog.logDebugException("Can't close " + fdSlot, e);
            }
            pipeFds[fdSlot] = null;
        }
    }

    private FileDescriptor getReadFd() {
        return pipeFds[0];
    }

    public FileDescriptor getWriteFd() {
        return pipeFds[1];
    }

    public void waitForRead(long timeoutMillis) {
        try {
            try {
                synchronized (this) {
                    final long endTime = SystemClock.uptimeMillis() + timeoutMillis;
                    // Closing this side's copy of the write end lets readLine return null once the
                    // dump side closes its copy; otherwise the wait would always run to the
                    // timeout. The write fd must already have been handed over.
                    closeFd(1);
                    // Started inside the lock, so run cannot fetch the read fd until this thread
                    // releases the monitor in wait; a Thread starts only once, so call this at
                    // most once per instance.
                    readerThread.start();

                    while (readError == null && !readDone) {
                        // Recomputed on each pass because wait can return early; e.g. with a 1000
                        // ms limit and 400 ms gone, it waits 600 ms more.
                        long waitTime = endTime - SystemClock.uptimeMillis();
                        if (waitTime <= 0) {
                            readerThread.interrupt();
                            throw new DumpTimeoutException();
                        }

                        try {
                            this.wait(waitTime);
                        } catch (InterruptedException e) {
                            ServerLog.logDebugException("interrupted", e);
                        }
                    }

                    if (readError != null) {
                        // This can throw
                        throw readError;
                    }
                }
            } finally {
                cleanup();
            }
        } catch (Throwable t) {
            // Lets DumpTimeoutException or a stored read error escape unchanged although no
            // checked exception is declared.
            throw sneakyThrow(t);
        }
    }

    /**
     * Wait for the dump output fully read.
     *
     * @param fastest If true, use the fastest timeout.
     */
    public void awaitReadComplete(boolean fastest) {
        // true gives a 1000 ms limit, false 5000 ms.
        waitForRead(fastest ? 1000 : 5000);
    }

    public interface LineListener {
        /**
         * Returning true releases the waiter; the remaining lines are still read but not passed
         * on.
         */
        public boolean onLine(String line);
    }

    @Override
    public void run() {
        final FileDescriptor readFd;
        synchronized (this) {
            readFd = getReadFd();
            if (readFd == null) {
                ServerLog.logDebug("Pipe has been closed");
                return;
            }
        }

        try (BufferedReader r = new BufferedReader(new FileReader(readFd))) {
            String line;
            while ((line = r.readLine()) != null) {
                if (listener != null) {
                    try {
                        if (listener.onLine(line)) {
                            // Signals the waiter without closing, so the pipe stays open while the
                            // rest is drained.
                            finishRead(false);
                            break;
                        }
                    } catch (RuntimeException e) {
                        ServerLog.logNamed("line: {}", line);
                        ServerLog.logWarningException("onLine", e);
                    }
                }
            }

            // After an early stop, reads to end of stream so the writer is not left blocked on a
            // full pipe.
            while (line != null) {
                line = r.readLine();
            }

            if (readerThread.isInterrupted()) {
                ServerLog.logDebug("interrupted");
            }
            finishRead(true);
        } catch (IOException e) {
            // Stored instead of thrown so waitForRead can rethrow it on the waiting thread.
            synchronized (this) {
                readError = e;
                this.notifyAll();
            }
        }
    }

    void finishRead(boolean close) {
        ServerLog.logDebugPair("read {} complete, close: {}", tag, close);
        synchronized (this) {
            // The guard notifies only on the first call; a later call with close true still closes
            // both ends.
            if (!readDone) {
                readDone = true;
                this.notifyAll();
            }
            if (close) {
                closeFd(0);
                closeFd(1);
            }
        }
    }

    public void cleanup() {
    }

    // Rethrows checked exceptions without declaring them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    public static class DumpTimeoutException extends IOException {
    }
}
