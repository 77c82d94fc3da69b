package me.fenmedor.brevent.server;

import android.os.Binder;
import android.os.Parcel;
import android.os.RemoteException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Objects;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import me.fenmedor.parcel.BaseParcel;
import me.fenmedor.parcel.BaseResult;
import me.fenmedor.common.parcel.BinderInterface;
import me.fenmedor.common.parcel.ExitResult;
import me.fenmedor.parcel.PropertyMap;

/**
 * Binder endpoint that serves requests from one client uid and pushes messages back to it on a
 * single background thread. send submits a delivery task through the service, dropping the message
 * while one is still running unless forced, in which case the running one is cancelled; waitFor
 * blocks on the latest task. handleRequest decodes a request, lets the service dispatch it and
 * encodes the reply, and onTransact wraps it to schedule a process exit after an exit reply. The
 * executor is shared, so that exit queues behind any pending send.
 */
public class BinderSender extends BinderInterface.Stub {

    final EventHandlerBridge service;
    private final int uid;
    /**
     * Set by handleRequest while a transaction runs and read by onTransact once the reply is
     * built; it is never reset.
     */
    private boolean exitAfterReply = false;
    /**
     * Latest delivery task; volatile so threads calling send and waitFor see the most recent
     * assignment.
     */
    private volatile Future<Boolean> pendingSend;
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    public BinderSender(EventHandlerBridge service, int uid) {
        this.service = service;
        this.uid = uid;
        ServerLog.logInfo("uid: " + uid);
    }

    public void send(final int targetUid, final String message, boolean force) {
        if (pendingSend != null && !pendingSend.isDone()) {
            if (!force) {
                ServerLog.logInfo("binder is sending, message: " + message);
                return;
            } else {
                // Cancelling with interruption lets the running task see the interrupt and log it;
                // the new task then queues behind it on the single thread.
                pendingSend.cancel(true);
            }
        }
        pendingSend = executor.submit(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                if (service.sendBinder(BinderSender.this, message, targetUid)) {
                    ServerLog.logInfo("sent binder, message: " + message);
                    return true;
                } else {
                    if (Thread.currentThread().isInterrupted()) {
                        ServerLog.logInfo("binder sending is interrupted, message: " + message);
                    }
                    return false;
                }
            }
        });
    }

    public void post(String message) {
        ServerLog.logSeparator();
        // Always forced, so it replaces any send still in progress.
        send(64, message, true);
    }

    public boolean waitFor(long milliSeconds) {
        if (pendingSend != null) {
            // A cancelled future means a forced send replaced it; after a short pause the method
            // rereads pendingSend, which may then hold the replacement. Each retry restarts the
            // full timeout, so the total wait can exceed milliSeconds.
            if (pendingSend.isCancelled()) {
                // should retry
                try {
                    Thread.sleep(80);
                } catch (InterruptedException e) {
                    // ignore
                }
                return waitFor(milliSeconds);
            } else {
                try {
                    Boolean result = pendingSend.get(milliSeconds, TimeUnit.MILLISECONDS);
                    // A null or false result counts as a failed delivery.
                    return Boolean.TRUE.equals(result);
                } catch (CancellationException e) {
                    // happen when post, before finish
                    return waitFor(milliSeconds);
                } catch (ExecutionException | TimeoutException | InterruptedException | RuntimeException e) {
                    ServerLog.logWarningException("cannot wait for future", e);
                    return false;
                }
            }
        }
        return false;
    }

    @Override
    public byte[] handleRequest(byte[] data) {
        ServerLog.logSeparator();
        final DataInputStream bis = new DataInputStream(new ByteArrayInputStream(data));
        BaseResult request = null;
        try {
            request = BaseParcel.read(bis);
        } catch (IOException e) {
            ServerLog.logWarningException("cannot parse request", e);
        }
        if (Binder.getCallingUid() != uid) {
            ServerLog.logWarning("invalid calling uid: " + Binder.getCallingUid() + ", should be " + uid);
        } else if (request != null && !Objects.equals(request.token, service.token)) {
            request.token = service.token;
        }
        BaseResult response;
        // Compared by identity, so only the shared EMPTY instance selects the system-property
        // reply.
        if (request == PropertyMap.EMPTY) {
            response = new PropertyMap(SystemPropertiesDumper.properties);
        } else {
            response = service.dispatch(request);
        }
        final ByteArrayOutputStream bos = new ByteArrayOutputStream();
        final DataOutputStream dos = new DataOutputStream(bos);
        try {
            // Reply framing: short 0 for no response, short 1 for EMPTY, otherwise the serialized
            // result; ConnectionHandler writes the same framing.
            if (response == null) {
                dos.writeShort(0);
            } else if (response == PropertyMap.EMPTY){
                dos.writeShort(1);
            } else {
                if (response == ExitResult.INSTANCE) {
                    exitAfterReply = true;
                }
                BaseResult.writeTo(response, dos);
            }
            return bos.toByteArray();
        } catch (IOException e) {
            ServerLog.logWarningException("cannot send response", e);
            return null;
        }
    }

    @Override
    public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        // The reply is produced by super.onTransact first, and the exit is only queued afterwards
        // on the executor, so this transaction can finish before the process stops.
        final boolean result = super.onTransact(code, data, reply, flags);
        if (exitAfterReply) {
            executor.submit(new Runnable() {
                @Override
                public void run() {
                    EventSupport.exit();
                }
            });
        }
        return result;
    }

}
