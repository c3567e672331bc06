/*
 * Opens a new IoSource on each create call, so callers can connect without knowing the transport
 * behind it.
 */
package com.lanverex.tachoapp.io.source;

public interface IoSourceFactory {
    IoSource create() throws Exception;
}
