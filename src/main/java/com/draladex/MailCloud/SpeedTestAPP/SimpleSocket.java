/*
 * Probes a mail service over a plain TCP connection. connect opens the socket and discards the
 * server greeting. It then runs the detection script matching protocolType and copies its
 * connectivity flag and run time into the inherited protocolResult. The socket stays open after
 * connect returns, so callers pair it with disconnect.
 */
package com.draladex.MailCloud.SpeedTestAPP;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.Socket;

public class SimpleSocket extends AbstractSocket{

    private Socket socket;
    private final String TAG = "SimpleSocket";
    private static final int CHAR_NUM = 256;

    public SimpleSocket(String hostname, int port, String protocolType)
    {
        super(hostname, port, protocolType);
    }

    @Override
    public ProtocolResult connect() {
        try {
            InetSocketAddress sockaddr = new InetSocketAddress(hostname, port);
            socket = new Socket();
            // The connect timeout comes from the inherited socketConnectTimeoutMs; after
            // connecting, each read blocks for at most 10 seconds before throwing.
            socket.connect(sockaddr, socketConnectTimeoutMs);
            socket.setSoTimeout(10000);
            BufferedReader inputStream = null;
            PrintWriter outputStream;

            //we create a writer that we us to send a message to the server
            outputStream = new PrintWriter(socket.getOutputStream(), true);
            //an input stream to read what the server answers
            inputStream = new BufferedReader(new InputStreamReader(socket.getInputStream()));
            // The greeting is consumed here so the detection scripts begin after it, provided it
            // arrives in the one read Receive makes. The writer was created with autoflush, so
            // println calls reach the server at once.
            this.Receive(inputStream);

            //detect the connectivity of server
            if (protocolType.compareTo("SMTP") == 0) {

                // protocolType is compared exactly and case-sensitively against SMTP, POP and
                // IMAP; any other value leaves protocolResult untouched.
                DetectionScriptSMTP sc = new DetectionScriptSMTP();
                sc.runScript(inputStream, outputStream);
                protocolResult.isAlive = sc.getIsConnectable();
                protocolResult.latency = sc.getRunTime();

            } else if (protocolType.compareTo("POP") == 0) {

                //detect the connectivity of server
                DetectionScriptPOP sc = new DetectionScriptPOP();
                sc.RunScript(inputStream, outputStream);
                protocolResult.isAlive = sc.getIsConnectable();
                protocolResult.latency = sc.getRunTime();

            } else if (protocolType.compareTo("IMAP") == 0) {

                //detect connectivity of server
                DetectionScriptIMAP sc = new DetectionScriptIMAP();
                sc.RunScript(inputStream, outputStream);
                protocolResult.isAlive = sc.getIsConnectable();
                protocolResult.latency = sc.getRunTime();

            } else {
                Log.i(TAG, "connect- unknown protocol Type");
            }

        } catch (IOException ex) {
            // Connection and I/O failures are logged and swallowed, and protocolResult is returned
            // with whatever values it already held.
            Log.i(TAG, String.format("connect- socket IO Exception: %s", ex.getMessage()));
        }
        return protocolResult;
    }

    @Override
    public void disconnect() {
        try{
            // Does nothing when connect never created a socket or the socket is already closed;
            // errors from close are only logged.
            if((null != socket) && (!socket.isClosed())) {
                socket.close();
            }
        } catch (Exception ex) {
            Log.i(TAG, String.format("disconnect- exception: %s", ex.getMessage()));
        }
    }

    // reads and discards the server greeting
    private void Receive(BufferedReader inputStream) {
        // Makes one read of up to 256 characters. A longer or split greeting leaves the rest in
        // the reader for the script, and -1 at end of stream returns early.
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
