/*
 * Times a POP3 session over a reader and writer that are already open. RunScript sends user and
 * then pass, checking each reply from a single read for a leading "+". Next it sends UIDL, whose
 * multi-line listing must end with its terminator. Last it sends RETR 1, whose reply is read to
 * the end but not checked. runTime, counted from the first command to the end of the RETR reply,
 * and isConnectable are set only when every step passes.
 */
package com.draladex.MailCloud.SpeedTestAPP;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.PrintWriter;

public class DetectionScriptPOP {
	private static final String TAG = "DetectionScriptPOP";
	private boolean isConnectable = false;
	private long runTime = 0;

	private static final String USER = "speedtest@mail.example";
	private static final String PWD = "<password>";

	private static final String LOGIN = "user " + USER;
	private static final String PASS = "pass " + PWD;
	private static final String UIDL = "UIDL";
	private static final String RETR = "RETR 1";

	private static final String END_CHAR = "\r\n";
	private static final String END_DOT = ".";

	private static final String ERR_MSG = "-1";
	private static final int CHAR_NUM = 256;

	public void RunScript(BufferedReader textin, PrintWriter textout) {
		long startTime = System.currentTimeMillis();
		textout.println(LOGIN);
		String userRespone = receive(textin);
		if (!userRespone.startsWith("+")) {
			Log.i(TAG, "Failed : user USER");
			return;
		}
		textout.println(PASS);
		String passRespone = receive(textin);
		if (!passRespone.startsWith("+")) {
			Log.i(TAG, "Failed : pass PASS");
			return;
		}
		
		textout.println(UIDL);
		String uidlResponse = retriveRestContent(textin);
		
		// An empty listing is just ".\r\n" at the start; otherwise the terminator follows a CRLF.
		// A "-1" or "-ERR" result passes neither test.
		if (!(uidlResponse.startsWith(END_DOT + END_CHAR)) && !(uidlResponse.contains(END_CHAR + END_DOT + END_CHAR))) {
			Log.i(TAG, "Failed : UIDL");
			return;
		}
		
		textout.println(RETR);
		retriveRestContent(textin);
		this.runTime = System.currentTimeMillis() - startTime;
		this.isConnectable = true;
	}

	public long getRunTime() {
		return this.runTime;
	}

	public boolean getIsConnectable() {
		return this.isConnectable;
	}
	
	// reads until the multi-line terminator ".\r\n", a one-line "-ERR" reply or an error
	private String retriveRestContent(BufferedReader textin) {
		String response = "";
		
		while (true) {
			String buff = receive(textin);
			if (!buff.equals(ERR_MSG)) {
				response += buff;
			} else {
				response = buff;
			}
			// A "-1" replaces the text gathered so far, so callers see only the error marker.
			// Example: reads "+OK\r\n1 a\r\n" and then ".\r\n" join into a string ending in
			// "\r\n.\r\n", which stops the loop.
			if (response.startsWith(END_DOT + END_CHAR) || response.endsWith(END_CHAR + END_DOT + END_CHAR) || response.equals(ERR_MSG) || response.startsWith("-ERR")) {
				break;
			}
		}
		
		return response;
	}

	public String receive(BufferedReader textin) {
		String msg = "";
		char[] recvChar = new char[CHAR_NUM];

		try {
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
