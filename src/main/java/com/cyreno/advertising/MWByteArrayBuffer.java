/*
 * Collects bytes one at a time into a growing array and returns a copy trimmed to the bytes
 * written, with growth steps that get larger as the array grows.
 */
package com.cyreno.advertising;

public class MWByteArrayBuffer {
    byte[] buffer;
    /**
     * Number of valid bytes; positions from here on are spare capacity.
     */
    int length;

    public MWByteArrayBuffer(int len) {
        buffer = new byte[len];
        length = 0;
    }

    /**
     * Uses the given array without copying and counts all of it as content, so the first append
     * grows it.
     */
    public MWByteArrayBuffer(byte[] in) {
        buffer = in;
        length = in.length;
    }

    public void append(byte b) {
        byte[] newbuf;
        // Grows while one free slot is left. The step depends on the current capacity and is added
        // to length; for example, capacity 100 and length 99 give a new array of 611.
        if (length + 1 >= buffer.length) {
            // grow by a larger step as the buffer gets bigger
            if (buffer.length > 80 * 1024) {
                newbuf = new byte[length + 8 * 1024];
            } else if (buffer.length >= 40 * 1024) {
                newbuf = new byte[length + 4 * 1024];
            } else if (buffer.length >= 4 * 1024) {
                newbuf = new byte[length + 1 * 1024];
            } else {
                newbuf = new byte[length + 512];
            }
            System.arraycopy(buffer, 0, newbuf, 0, length);
            buffer = newbuf;
        }
        buffer[length++] = b;
    }

    public byte[] toByteArray() {
        byte[] trimbuf = new byte[length];
        if (length > 0) {
            System.arraycopy(buffer, 0, trimbuf, 0, length);
        }
        return trimbuf;
    }
}
