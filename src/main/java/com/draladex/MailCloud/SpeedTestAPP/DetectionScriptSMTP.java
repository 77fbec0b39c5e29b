/*
 * Times one SMTP delivery over a reader and writer that are already open. runScript sends EHLO,
 * then AUTH LOGIN with the account and password Base64-encoded, then MAIL FROM, RCPT TO and DATA,
 * and then a dated message built by genMailContent. After each command it reads one whole reply
 * with receive and stops at the first unexpected reply code. runTime and isConnectable are set
 * only once the message is accepted with 250, so the getters report 0 and false after any failed
 * run.
 */
package com.draladex.MailCloud.SpeedTestAPP;

import android.util.Base64;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DetectionScriptSMTP {

	private static final String TAG = "DetectionScriptSMTP";
	private boolean isConnectable = false;
	private long runTime = 0; // time start from sending EHLO to DATA result

	private static final String FROM = "speedtest@mail.example";
	private static final String TO = FROM;
	private static final String ACCOUNT = FROM;
	private static final String PASS = "<password>";
	private static final String EHLO = "EHLO localhost";
	private static final String AUTH_LOGIN = "AUTH LOGIN";
	private static final String MAIL_FROM = "MAIL FROM: ";
	private static final String RCPT_TO = "RCPT TO: ";
	private static final String DATA = "DATA";

	private static final String END_CHAR = "\r\n";
	private static final String END_SEND = "\r\n.\r\n";

	/**
	 * Its five %s slots are filled by completeMailHeader in this order: sender name, sender
	 * address, recipient, date, return path; the header ends with a blank line.
	 */
	private static final String MAIL_HEADER = "From: \"%s\" <%s>" + END_CHAR + 
			"Subject: [M2KND] SMTP TESTING!!!" + END_CHAR +
			"TO: %s" + END_CHAR +
			"Date: %s" + END_CHAR +
			"MIME-Version: 1.0" + END_CHAR +
			"Return-Path: %s" + END_CHAR +
			"Content-Type: text/plain" + END_CHAR + END_CHAR;
	
	private static final String MAIL_CONTENT = "Just a test mail, please ignore it. ";

	private static final int CHAR_NUM = 256;

	public void runScript(BufferedReader textin, PrintWriter textout) {
		// The try covers getBytes("UTF-8"), whose checked exception is an IOException; receive
		// handles its own read errors.
		try {
			long startTime = System.currentTimeMillis();
			
			textout.printf("%s%s", EHLO, END_CHAR);
			String ehloMsg = receive(textin);
			// Each step reads one whole reply and checks only its leading reply code.
			if (!ehloMsg.startsWith("250")) {
				Log.i(TAG, "Failed : EHLO");
				return;
			}
			
			textout.printf("%s%s", AUTH_LOGIN, END_CHAR);
			String authLoginMsg = receive(textin); // auth login
			if (!authLoginMsg.startsWith("334")) {
				Log.i(TAG, "Failed : AUTH LOGIN");
				return;
			}
			
			// replace "\n" to avoid to add "\n" to string
			textout.printf("%s%s", Base64.encodeToString(ACCOUNT.getBytes("UTF-8"), Base64.DEFAULT).replaceAll("\\n", ""), END_CHAR); // auth login send account
			String responeAccountMsg = receive(textin);	
			if (!responeAccountMsg.startsWith("334")) {
				Log.i(TAG, "Failed : account");
				return;
			}
			
			textout.printf("%s%s", Base64.encodeToString(PASS.getBytes("UTF-8"), Base64.DEFAULT).replaceAll("\\n", ""), END_CHAR); // auth login send password
			String responePassMsg = receive(textin);
			if (!responePassMsg.startsWith("235")) { // auth login OK msg
				Log.i(TAG, "Failed : pass");
				return;
			}
			
			textout.printf("%s%s", MAIL_FROM + FROM, END_CHAR); // MAIL FROM
			String mailFromMsg = receive(textin);
			if (!mailFromMsg.startsWith("250")) {
				Log.i(TAG, "Failed : mail from");
				return;
			}
			
			textout.printf("%s%s", RCPT_TO + TO, END_CHAR); // RCPT TO
			String rcptToMsg = receive(textin);
			if (!rcptToMsg.startsWith("250")) {
				Log.i(TAG, "Failed : rept to");
				return;
			}
			
			textout.printf("%s%s", DATA, END_CHAR);
			String dataMsg = receive(textin);
			if (!dataMsg.startsWith("354")) {
				Log.i(TAG, "Failed : data");
				return;
			}
			
			// genMailContent already ends with "\r\n.\r\n", so no further CRLF is sent; the 250
			// here is the server accepting the message.
			textout.printf("%s", genMailContent());
			String sendDataMsg = receive(textin);
			if (!sendDataMsg.startsWith("250")) {
				Log.i(TAG, "Failed : data send");
				return;
			}
			
			runTime = System.currentTimeMillis() - startTime;
			isConnectable = true;
			
		} catch (IOException e) {
			Log.i(TAG, String.format("runScript- socket IO exception: %s", e.getMessage()));
		}
	}
	
	public long getRunTime() {
		return runTime;
	}

	public boolean getIsConnectable() {
		return isConnectable;
	}
	
	private String genMailContent() {
		// Joins the header, which already ends in a blank line, one more CRLF, the fixed text and
		// "\r\n.\r\n", the lone dot line that ends DATA input.
		return String.format("%s\r\n%s%s", 
				completeMailHeader(),
				MAIL_CONTENT,
				END_SEND);
	}
	
	private String completeMailHeader() {		
		// Locale.US keeps day and month names in English whatever the device locale; Z writes a
		// numeric zone offset.
		return String.format(MAIL_HEADER,
								ACCOUNT,
								FROM,
								TO,
								new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US).format(new Date()),
								FROM
							);
	}

	/**
	 * Reads up to the last line of a reply, "NNN text"; the lines before it are "NNN-text".
	 * Returns "" on end of stream or IO error, which fails every reply-code check in runScript.
	 */
	private String receive(BufferedReader textin) {
		String msg = "";
		char[] recvChar = new char[CHAR_NUM];

		try {
			do {
				int byteNum = textin.read(recvChar, 0, recvChar.length);
				if (byteNum < 0) { // end of stream
					return "";
				}
				msg += new String(recvChar, 0, byteNum);
			} while (!msg.matches("(?s)(.*\n)?\\d{3}( [^\n]*)?\r?\n"));
		} catch (IOException e) {
			Log.i(TAG, String.format("receive- socket IO Exception : %s", e.getMessage()));
			msg = "";
		}

		return msg;
	}
}
