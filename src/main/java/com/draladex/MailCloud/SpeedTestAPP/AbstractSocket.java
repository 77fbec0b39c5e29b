/*
 * Base class for protocol probes: each subclass keeps a host, port, protocol label and a 3000 ms
 * connect timeout, and fills the shared ProtocolResult from connect.
 */
package com.draladex.MailCloud.SpeedTestAPP;

public abstract class AbstractSocket {
	protected String hostname;
	protected int port;
	protected String protocolType;
	protected int socketConnectTimeoutMs = 3000;
	
	public ProtocolResult protocolResult = new ProtocolResult();
	public abstract ProtocolResult connect();
	public abstract void disconnect();
	
	public AbstractSocket (String hostname, int port, String protocolType) {
		this.hostname = hostname;
		this.port = port;
		this.protocolType = protocolType;
	}
	
}
