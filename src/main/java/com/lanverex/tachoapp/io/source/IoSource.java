/*
 * A two-way byte connection: an input stream, an output stream and a close operation.
 */
package com.lanverex.tachoapp.io.source;

import java.io.InputStream;
import java.io.OutputStream;

public interface IoSource {
    InputStream in();

    OutputStream out();

    void close() throws Exception;
}
