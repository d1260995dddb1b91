/*
 * Hands TLS sockets to the commons HttpClient through its SecureProtocolSocketFactory interface,
 * all made by one SSLSocketFactory that a constructor builds once and every createSocket overload
 * shares. The no-argument constructor builds a TLS context around a trust manager of its own. The
 * two-argument constructor loads a key store file and uses it as both the client key source and
 * the trust source. Every overload passes its call straight to that factory except the one taking
 * HttpConnectionParams, which binds and connects by itself so that a connection timeout applies.
 */
package com.calvonex.portal;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.X509Certificate;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.apache.commons.httpclient.params.HttpConnectionParams;
import org.apache.commons.httpclient.protocol.SecureProtocolSocketFactory;

/**
 * TLS sockets for a portal on a test host.  Without a key store the
 * certificate of the test host is accepted as it is; with one, the
 * key store gives the key and the trusted certificates.
 */
public class TestPortalSocketFactory
    implements SecureProtocolSocketFactory
{
    /**
     * Set once by whichever constructor runs; every createSocket call goes through it, so the
     * choice of constructor decides trust and client keys for every connection.
     */
    private final SSLSocketFactory factory;

    public TestPortalSocketFactory() throws GeneralSecurityException {
        TrustManager acceptTestHost = new X509TrustManager() {
            public void checkClientTrusted(X509Certificate[] chain, String authType) {
            }
            public void checkServerTrusted(X509Certificate[] chain, String authType) {
            }
            public X509Certificate[] getAcceptedIssuers() {
                return new X509Certificate[0];
            }
        };
        SSLContext context = SSLContext.getInstance("TLS");
        // Null key managers and a null SecureRandom leave those choices to the defaults of the
        // installed providers.
        context.init(null, new TrustManager[] { acceptTestHost }, null);
        factory = context.getSocketFactory();
    }

    public TestPortalSocketFactory(String keyStoreFile, String password)
        throws GeneralSecurityException, IOException
    {
        // A null password stays null for KeyStore.load, which then skips the integrity check. The
        // same array also unlocks the private keys at keys.init, so the keys must share the
        // store's password.
        char[] pass = password == null ? null : password.toCharArray();
        // The default type comes from the keystore.type security property; a file in another
        // format makes load throw.
        KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
        InputStream in = new FileInputStream(keyStoreFile);
        // The finally block closes the file even when load throws, for example on a wrong
        // password.
        try {
            keyStore.load(in, pass);
        } finally {
            in.close();
        }
        KeyManagerFactory keys
            = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, pass);
        TrustManagerFactory trust
            = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // Trust comes from the same store, so its certificates are the anchors the server chain is
        // checked against.
        trust.init(keyStore);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keys.getKeyManagers(), trust.getTrustManagers(), null);
        factory = context.getSocketFactory();
    }

    public Socket createSocket(Socket socket, String host, int port, boolean autoClose)
        throws IOException
    {
        return factory.createSocket(socket, host, port, autoClose);
    }

    public Socket createSocket(String host, int port) throws IOException {
        return factory.createSocket(host, port);
    }

    public Socket createSocket(String host, int port, InetAddress localAddress, int localPort)
        throws IOException
    {
        return factory.createSocket(host, port, localAddress, localPort);
    }

    public Socket createSocket(String host, int port, InetAddress localAddress, int localPort,
                               HttpConnectionParams params)
        throws IOException
    {
        // HttpClient treats 0 as no timeout, so those calls take the plain overload, which
        // connects inside its own call.
        int timeout = params.getConnectionTimeout();
        if (timeout == 0)
            return createSocket(host, port, localAddress, localPort);
        // An unconnected socket is needed because only connect(address, timeout) can take a
        // timeout.
        Socket socket = factory.createSocket();
        // Binding first keeps the caller's local address and port as the plain overload would; a
        // null address with port 0 lets the system choose both.
        socket.bind(new InetSocketAddress(localAddress, localPort));
        // The host name is resolved when this address is built, and connect throws
        // SocketTimeoutException once timeout milliseconds pass; the TLS handshake waits for the
        // first read or write.
        socket.connect(new InetSocketAddress(host, port), timeout);
        return socket;
    }
}
