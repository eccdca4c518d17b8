/*
 * Supplies the Bluetooth half of Connection: listen() registers an RFCOMM service record and keeps
 * its server socket, and each accept() blocks for one phone and exposes that phone's streams to
 * the shared read and write code.
 */
package app.connection;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;

import java.io.Closeable;
import java.io.IOException;
import java.util.UUID;

/**
 * RFCOMM server under the serial-port service UUID.
 */
public class BluetoothConnection extends Connection {

    private static final UUID SERIAL_PORT = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    /**
     * LinkTest reads this field by name through reflection, so renaming it breaks that test.
     */
    private BluetoothServerSocket server;

    @Override
    protected void listen() throws IOException {
        server = BluetoothAdapter.getDefaultAdapter().listenUsingRfcommWithServiceRecord("visualchart", SERIAL_PORT);
    }

    @Override
    protected Closeable accept() throws IOException {
        BluetoothSocket socket = server.accept();
        input = socket.getInputStream();
        output = socket.getOutputStream();
        return socket;
    }

    @Override
    protected void closeServer() throws IOException {
        if (server != null) server.close();
    }
}
