/*
 * Times an IMAP login over a reader and writer that are already open. RunScript sends one tagged
 * login command, drops the first reply and checks the second for the tag followed by OK. Only on
 * success are runTime and isConnectable set, so the getters report 0 and false after any failed
 * run.
 */
package com.draladex.MailCloud.SpeedTestAPP;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.PrintWriter;

public class DetectionScriptIMAP {
	private static final String TAG = "DetectionScriptIMAP";
	private boolean isConnectable = false;
	private long runTime = 0;
	private static final int CHAR_NUM = 512;
	private static final String ACCOUNT = "speedtest@mail.example";
	private static final String USER = "connwizardLogin";
	private static final String PWD = "<password>";
	private static final String LOGIN = USER + " login " + ACCOUNT + " " + PWD;
	private static final String LOGINOK = USER + " OK";
	private static final String ERR_MSG = "-1";
	
	public void RunScript(BufferedReader textin, PrintWriter textout) {
		long startTime = System.currentTimeMillis();
		
		textout.println(LOGIN);
		receive(textin); // first response is discarded
		String loginMsg = receive(textin);
		// A "-1" from receive does not contain the OK text, so a closed stream or IO error also
		// fails here.
		if (!loginMsg.contains(LOGINOK)) {
			Log.v(TAG, "Failed : user login account passwd");
			return;
		}
		
		this.runTime = System.currentTimeMillis() - startTime;
		this.isConnectable = true;
	}
	
	public long getRunTime() {
		return this.runTime;
	}
	
	public boolean getIsConnectable() {
		return this.isConnectable;
	}
	
	public String receive(BufferedReader textin) {
		String msg = "";
		char[] recvChar = new char[CHAR_NUM];
		
		try {
			// One read returns at most 512 chars of whatever is buffered, so a reply split across
			// reads may arrive only in part.
			int byteNum = textin.read(recvChar, 0, recvChar.length);
			if (byteNum < 0) { // end of stream
				return ERR_MSG;
			}
			msg = new String(recvChar, 0, byteNum);
		} catch (IOException e) {
			Log.i(TAG, String.format("receive- socket IO Exception : %s", e.getMessage()));
			msg = ERR_MSG;
		}
		
		return msg;
	}

}
