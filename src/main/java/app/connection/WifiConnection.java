/*
 * Supplies the TCP half of Connection with a plain ServerSocket bound to the wildcard address.
 */
package app.connection;

import java.io.Closeable;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * TCP server on PORT, on all of the tablet's addresses.
 */
public class WifiConnection extends Connection {

    public static final int PORT = 8888;

    private ServerSocket server;

    @Override
    protected void listen() throws IOException {
        // If the port is already bound this throws, serve() logs the error, and no onListening is
        // reported.
        server = new ServerSocket(PORT);
    }

    @Override
    protected Closeable accept() throws IOException {
        Socket socket = server.accept();
        input = socket.getInputStream();
        output = socket.getOutputStream();
        return socket;
    }

    @Override
    protected void closeServer() throws IOException {
        if (server != null) server.close();
    }
}
