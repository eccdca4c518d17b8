/*
 * Runs a blocking server loop on one background thread. Chunks a phone sends go to the
 * ReadListener on that thread, while state changes are posted to the main handler. Writes go
 * through a single-thread executor that reads the shared volatile output, which accept() sets and
 * serve() clears. close() sets the closed flag before closing the sockets, so the blocked accept
 * or read throws and serve() ends quietly.
 */
package app.connection;

import android.util.Log;

import app.Packet;

import com.brateria.visualchart.APP;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The tablet's side of the link: a server that takes one phone at a time, on a thread of its own. Subclasses open the
 * server socket and accept the phone; the reading and writing are the same for every link.
 */
public abstract class Connection {

    private static final String TAG = "Connection";

    /** The accepted phone's streams, set by accept(). */
    protected InputStream input;
    /**
     * Volatile because the writer thread reads it while the serve thread sets and clears it; null
     * means no phone is connected.
     */
    protected volatile OutputStream output;

    /**
     * A single thread, so packets go out in send() order and never interleave on the stream.
     */
    private final ExecutorService writer = Executors.newSingleThreadExecutor();
    /**
     * Never reset to false, so a closed Connection cannot serve again: a later start() opens the
     * server and then closes it at once.
     */
    private volatile boolean closed;
    private Thread thread;
    private volatile Closeable client;

    /** Opens the server socket. */
    protected abstract void listen() throws IOException;

    /** Waits for a phone, sets input and output to its streams and returns its socket. */
    protected abstract Closeable accept() throws IOException;

    /**
     * close() can call this before listen() has opened anything, so it must cope with no server
     * socket.
     */
    protected abstract void closeServer() throws IOException;

    /**
     * Listens until close(): onListening once listening, onConnected when a phone connects, onRead for each chunk it
     * sends, onDisconnected and onClose when it goes; then the next phone is awaited.
     */
    public void start(ReadListener readListener, ConnectListener connectListener) {
        // A second start() while the thread runs is ignored, and the listeners passed first stay
        // in use.
        if (thread != null && thread.isAlive()) return;
        thread = new Thread(() -> serve(readListener, connectListener), getClass().getSimpleName());
        thread.start();
    }

    private void serve(ReadListener readListener, ConnectListener connectListener) {
        try {
            listen();
            if (closed) {
                // close() came while the server socket was being opened.
                closeServer();
                return;
            }
            APP.mainHandler.post(connectListener::onListening);
            while (!closed) {
                client = accept();
                APP.mainHandler.post(connectListener::onConnected);
                byte[] buffer = new byte[1024];
                try {
                    // read returns -1 when the phone closes its end, which ends the loop normally;
                    // a reset or close() ends it through the IOException instead.
                    for (int count; (count = input.read(buffer)) > 0; ) {
                        // Copied because the next read overwrites the buffer; a chunk can hold
                        // several packets or part of one.
                        readListener.onRead(Arrays.copyOf(buffer, count));
                    }
                } catch (IOException e) {
                    Log.w(TAG, "read ended: " + e);
                }
                // Cleared before closing, so send() stops writing to a stream that is going away.
                output = null;
                client.close();
                if (closed) break;
                APP.mainHandler.post(connectListener::onDisconnected);
                // onClose runs on this thread right after the post, so it can run before
                // onDisconnected reaches the main thread.
                readListener.onClose();
            }
        } catch (IOException e) {
            // Exceptions caused by close() are expected and not logged; any other failure, such as
            // listen() failing, ends the thread with no further callbacks.
            if (!closed) Log.e(TAG, "link stopped", e);
        }
    }

    /** Writes the packet to the phone off the calling thread; with no phone connected it is dropped. */
    public void send(Packet packet) {
        if (closed) return;
        writer.execute(() -> {
            // Read once, so a concurrent clear by serve() cannot swap the stream between the null
            // check and the write.
            OutputStream out = output;
            if (out == null) return;
            try {
                out.write(packet.bytes);
                out.flush();
            } catch (IOException e) {
                Log.w(TAG, "send failed: " + e);
            }
        });
    }

    /** Stops listening and frees the socket. */
    public void close() {
        // Set before the sockets are closed, so serve() treats the resulting exceptions as a
        // shutdown.
        closed = true;
        writer.shutdown();
        try {
            closeServer();
            // Closing the phone's socket unblocks the read in serve().
            if (client != null) client.close();
        } catch (IOException e) {
            Log.w(TAG, "close: " + e);
        }
        if (thread != null) thread.interrupt();
    }
}
