package app.connection;

/**
 * Receives what the phone sends, on the link's reading thread.
 */
public interface ReadListener {

    /** One chunk as it arrived from the phone. */
    void onRead(byte[] bytes);

    /** The phone has gone. */
    void onClose();
}
