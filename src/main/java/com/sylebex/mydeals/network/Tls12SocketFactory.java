/*
 * Wraps another SSLSocketFactory so that each SSL socket it creates is limited to TLS 1.2. Each
 * createSocket overload passes its arguments unchanged to the delegate and runs the result through
 * applyProtocols. Cipher suite queries go straight to the delegate. NetworkHelper installs this
 * factory on older Android versions, using the factory of a TLSv1.2 SSLContext as the delegate.
 */
package com.sylebex.mydeals.network;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * Enables TLS v1.2 to work with some old devices
 */

class Tls12SocketFactory extends SSLSocketFactory {

    /**
     * setEnabledProtocols replaces the whole list, so only TLSv1.2 stays enabled, even where the
     * platform would also allow older versions.
     */
    private static final String[] ENABLED_PROTOCOLS = new String[]{"TLSv1.2"};

    private SSLSocketFactory delegate;

    Tls12SocketFactory(SSLSocketFactory delegate) {
        this.delegate = delegate;
    }

    @Override
    public String[] getDefaultCipherSuites() {
        return delegate.getDefaultCipherSuites();
    }

    @Override
    public String[] getSupportedCipherSuites() {
        return delegate.getSupportedCipherSuites();
    }

    @Override
    public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
        return applyProtocols(delegate.createSocket(socket, host, port, autoClose));
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException, UnknownHostException {
        return applyProtocols(delegate.createSocket(host, port));
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
        return applyProtocols(delegate.createSocket(host, port, localHost, localPort));
    }

    @Override
    public Socket createSocket(InetAddress address, int port) throws IOException {
        return applyProtocols(delegate.createSocket(address, port));
    }

    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
        return applyProtocols(delegate.createSocket(address, port, localAddress, localPort));
    }

    private Socket applyProtocols(Socket socket) {
        // Non-SSL sockets pass through unchanged. The protocol list has to be set before the
        // handshake starts, which is why it happens at creation.
        if (socket instanceof SSLSocket) {
            ((SSLSocket) socket).setEnabledProtocols(ENABLED_PROTOCOLS);
        }
        return socket;
    }
}
