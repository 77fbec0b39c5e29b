/*
 * Outcome of one protocol probe: reachability and latency, defaulting to unreachable and 0.
 */
package com.draladex.MailCloud.SpeedTestAPP;

public class ProtocolResult {
    boolean isAlive;
    long latency;

    public ProtocolResult() {
        isAlive = false;
        latency = 0;
    }
}
