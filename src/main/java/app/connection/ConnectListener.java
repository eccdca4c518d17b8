/*
 * Connection posts these in order: listening once, then connected and disconnected for each phone.
 */
package app.connection;

/**
 * The link's state, reported on the main thread.
 */
public interface ConnectListener {

    void onConnected();

    void onDisconnected();

    void onListening();
}
