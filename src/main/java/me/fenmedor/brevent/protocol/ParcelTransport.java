/*
 * Sends one BaseParcel request to the server's loopback port 59787 and reads one answer on a fresh
 * connection per call, closing the socket afterwards; connection, write and read failures surface
 * as IOException.
 */
package me.fenmedor.brevent.protocol;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

import me.fenmedor.parcel.BaseParcel;
import me.fenmedor.parcel.BaseResult;

/**
 * The app's side of the server's loopback socket: one request and one answer a connection.
 */
public final class ParcelTransport {

    public static final int PORT = 59787;

    private static final int TIMEOUT = 30000;

    private ParcelTransport() {

    }

    public static BaseParcel send(BaseParcel request) throws IOException {
        // A new connection for every request, and closing it ends the exchange, so no state
        // survives between calls.
        try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), PORT)) {
            // Each read of the answer may wait up to 30 seconds before throwing
            // SocketTimeoutException.
            socket.setSoTimeout(TIMEOUT);
            BaseResult.writeTo(request, new DataOutputStream(socket.getOutputStream()));
            return BaseParcel.readFrom(new DataInputStream(socket.getInputStream()));
        }
    }

}
