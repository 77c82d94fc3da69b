/*
 * Serves one request per connection from a server socket in an endless accept loop, using the same
 * reply framing as the binder path. Each accepted socket is read with BaseParcel, dispatched
 * through the owner, answered and closed. Oversized requests are counted, and more than three in
 * total exit the process; closing the server socket ends the loop through the IOException branch.
 * A connection whose request and response are both the exit result also ends the process after
 * replying.
 */
package me.fenmedor.brevent.server;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

import me.fenmedor.parcel.BaseParcel;
import me.fenmedor.parcel.BaseResult;
import me.fenmedor.common.parcel.ExitResult;
import me.fenmedor.parcel.PropertyMap;

class ConnectionHandler implements Runnable {

    private final EventHandlerBridge owner;
    private final ServerSocket serverSocket;
    /**
     * Counts oversized requests over the handler's whole life; a good request never resets it.
     */
    private int failures;
    /**
     * Set when run starts and never cleared, so isRunning stays true even after the loop ends.
     */
    private volatile boolean running;

    ConnectionHandler(EventHandlerBridge owner, final ServerSocket serverSocket) {
        this.owner = owner;
        this.serverSocket = serverSocket;
    }

    private static void logError(String message, Throwable e) {
        ServerLog.logSeparator();
        ServerLog.logWarningException(message, e);
    }

    private void handleConnection(Socket s) throws IOException {
        ServerLog.logSeparator();
        DataInputStream dis = new DataInputStream(s.getInputStream());
        DataOutputStream dos = new DataOutputStream(s.getOutputStream());
        BaseResult request = BaseParcel.read(dis);
        ServerLog.logValue("request: {}", request);
        BaseResult response = owner.dispatch(request);
        if (response == null) {
            dos.writeShort(0);
        } else if (response == PropertyMap.EMPTY) {
            dos.writeShort(1);
        } else {
            BaseResult.writeTo(response, dos);
        }
        // Streams are closed before the exit check so the reply is flushed to the peer ahead of
        // the process exit.
        dis.close();
        dos.close();
        // Exits only when both sides are the exit singleton; any other response keeps the loop
        // serving.
        if (request == ExitResult.INSTANCE && response == ExitResult.INSTANCE) {
            s.close();
            EventSupport.exit();
        }
    }

    public boolean isRunning() {
        return running;
    }

    @Override
    public void run() {
        running = true;
        while (true) {
            Socket socket = null;
            try {
                socket = serverSocket.accept();
                handleConnection(socket);
            } catch (BaseResult.TooLargeException e) {
                logError("too large: " + e.getSize() + ", count: " + failures, e);
                // Pre-increment: the fourth oversized request (failures becomes 4) exits, the
                // first three are only logged, and the log shows the count before this one.
                if (++failures > 3) {
                    if (socket != null) {
                        try {
                            socket.close();
                        } catch (IOException e1) {
                            logError("cannot close", e1);
                        }
                    }
                    EventSupport.exit();
                    break;
                }
            } catch (IOException e) {
                // A closed server socket makes accept throw; that is the only IOException that
                // ends the loop, others are logged and accepting continues.
                if (serverSocket.isClosed()) {
                    break;
                }
                if (socket == null) {
                    logError("cannot accept: " + e.getMessage(), e);
                } else {
                    logError("cannot handle: " + e.getMessage(), e);
                }
            } finally {
                // Runs on every path, including after the oversize branch has already closed the
                // socket.
                if (socket != null) {
                    try {
                        socket.close();
                    } catch (IOException e) {
                        logError("cannot close", e);
                    }
                }
            }
        }
    }

}
