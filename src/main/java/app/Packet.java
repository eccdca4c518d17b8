/*
 * Holds the array by reference, so changing it after construction changes what is sent.
 */
package app;

/**
 * Bytes for the phone, written by the link as they are.
 */
public class Packet {

    public final byte[] bytes;

    public Packet(byte[] bytes) {
        this.bytes = bytes;
    }
}
