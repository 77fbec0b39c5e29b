/*
 * Probes a mail service over TLS. connect opens an SSL socket from the default factory, checks the
 * certificate against the hostname and discards the greeting. It then runs the detection script
 * for protocolType and copies its result into the inherited protocolResult. As with the
 * plain-socket variant, the socket is left open for disconnect to close.
 */
package com.draladex.MailCloud.SpeedTestAPP;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetSocketAddress;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public class SslSocket extends AbstractSocket {
    SSLSocket socket;
    private final String TAG = "SslSocket";
    private static final int CHAR_NUM = 256;

    public SslSocket(String hostname, int port, String protocolType)
    {
        super(hostname, port, protocolType);
    }

    @Override
    public ProtocolResult connect() {

        try {

            InetSocketAddress sockaddr = new InetSocketAddress(hostname, port);
            // The platform default factory supplies the trust and protocol settings. The socket is
            // created unconnected so that the connect call below, which takes a timeout, can be
            // used.
            SSLSocketFactory factory = (SSLSocketFactory) SSLSocketFactory.getDefault();
            socket = (SSLSocket) factory.createSocket();
            socket.connect(sockaddr, socketConnectTimeoutMs);
            // Reads after connecting throw once 10 seconds pass without data.
            socket.setSoTimeout(10000);

            HostnameVerifier hv = HttpsURLConnection.getDefaultHostnameVerifier();
            // getSession starts the TLS handshake if it has not happened yet, so the handshake
            // time is spent on this line.
            SSLSession s = socket.getSession();

            // The default HTTPS hostname verifier checks the peer certificate against hostname. A
            // mismatch throws SSLHandshakeException, an IOException, which the catch below logs,
            // leaving protocolResult as it was.
            if (!hv.verify(hostname, s)) {
                throw new SSLHandshakeException("Expected " + "server.example" + ", found " + s.getPeerPrincipal());
            }

            // Autoflush makes the scripts' println calls reach the server at once. The greeting is
            // read next so the scripts begin after it, if it arrives in one read.
            PrintWriter out = new PrintWriter(socket.getOutputStream(), true);
            BufferedReader inputStream = new BufferedReader(new InputStreamReader(socket.getInputStream()));

            //server greeting
            this.Receive(inputStream);

            //detect the connectivity of server
            if (protocolType.compareTo("SMTP") == 0) {

                // protocolType must equal SMTP, POP or IMAP exactly, including case; otherwise
                // only a log line is written.
                DetectionScriptSMTP sc = new DetectionScriptSMTP();
                sc.runScript(inputStream, out);
                protocolResult.isAlive = sc.getIsConnectable();
                protocolResult.latency = sc.getRunTime();

            } else if (protocolType.compareTo("POP") == 0) {

                //detect the connectivity of server
                DetectionScriptPOP sc = new DetectionScriptPOP();
                sc.RunScript(inputStream, out);
                protocolResult.isAlive = sc.getIsConnectable();
                protocolResult.latency = sc.getRunTime();

            } else if (protocolType.compareTo("IMAP") == 0) {

                //detect the connectivity of server
                DetectionScriptIMAP sc = new DetectionScriptIMAP();
                sc.RunScript(inputStream, out);
                protocolResult.isAlive = sc.getIsConnectable();
                protocolResult.latency = sc.getRunTime();

            } else {
                Log.i(TAG, "connect- unknown protocol Type");
            }

        } catch (IOException ex) {
            // Any I/O or TLS failure, including handshake and verification errors, ends here, and
            // the unchanged protocolResult is returned.
            Log.i(TAG, String.format("connect- socket IO Exception: %s", ex.getMessage()));
        }
        return protocolResult;
    }

    @Override
    public void disconnect() {
        try {
            // Skips sockets that were never created or are already closed; exceptions from close
            // are only logged.
            if ((null != socket) && (!socket.isClosed())){
                socket.close();
            }
        } catch (Exception ex) {
            Log.i(TAG, String.format("disconnect- exception : %s", ex.getMessage()));
        }
    }

    // reads and discards the server greeting
    private void Receive(BufferedReader inputStream) {
        // Reads at most 256 characters once. Anything beyond stays buffered for the detection
        // script, and end of stream (-1) returns early.
        char[] buf = new char[CHAR_NUM];
        int bytesInBuffer = 0;
        try {
            bytesInBuffer = inputStream.read(buf, 0, buf.length);
            //check if everything ok (positive number of bytes)
            if (bytesInBuffer <= 0) {
                return;
            }

        } catch (IOException ex) {
            Log.i(TAG, String.format("receive- socket IO Exception : %s", ex.getMessage()));
        }
    }
}
