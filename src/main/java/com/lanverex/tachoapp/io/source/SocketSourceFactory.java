/*
 * Opens a TCP connection to a fixed host and port on each create call and wraps the socket as an
 * IoSource that exposes the socket's own streams. Connection failures thrown by the Socket
 * constructor propagate out of create. Reads on the socket block without a timeout.
 */
package com.lanverex.tachoapp.io.source;

import com.lanverex.tachoapp.ServiceLocator;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

import org.slf4j.Logger;

public class SocketSourceFactory implements IoSourceFactory {
    private static final Logger logger = ServiceLocator.logger();

    protected String host;
    protected int port;

    public SocketSourceFactory(String host, int port) {
        this.host = host;
        this.port = port;
    }

    @Override
    public IoSource create() throws Exception {
        logger.debug("Connecting to {}:{}", host, port);
        // Blocks until connected, or throws if the host cannot be resolved or the connection
        // fails.
        Socket socket = new Socket(host, port);
        // Reads block without a timeout.
        socket.setSoTimeout(0);
        logger.debug("New connection created {}", socket);

        return new SocketSource(socket);
    }

    public static class SocketSource implements IoSource {
        protected Socket socket;
        protected InputStream in;
        protected OutputStream out;

        public SocketSource(Socket socket) throws Exception {
            this.socket = socket;
            in = socket.getInputStream();
            out = socket.getOutputStream();
        }

        @Override
        public InputStream in() {
            return in;
        }

        @Override
        public OutputStream out() {
            return out;
        }

        @Override
        public void close() throws Exception {
            // Closing a Socket also closes the input and output streams obtained from it.
            socket.close();
        }

    }

}
