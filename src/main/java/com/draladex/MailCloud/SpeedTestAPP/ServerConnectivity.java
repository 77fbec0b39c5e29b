/*
 * Collects connectivity results for one mail server and serializes them to JSON. The results are
 * per-protocol probe outcomes for SMTP, POP and IMAP, plus ping statistics. Callers fill the
 * Result through the setters, call setTotalResult once the three protocol results are in, then
 * read GetResultJson.
 */
package com.draladex.MailCloud.SpeedTestAPP;

import android.util.Log;

import org.json.JSONObject;

public class ServerConnectivity {
    private String    serverName;
    private boolean   isSsl;
    private Result result = new Result();

    private static final String TAG = "ServerConnectivity";

    /**
     * Inner container whose fields the enclosing class reads and writes directly; the icmp strings
     * stay null until their setters are called.
     */
    public class Result{
        ProtocolResult smtp  = new ProtocolResult();
        ProtocolResult pop   = new ProtocolResult();
        ProtocolResult imap  = new ProtocolResult();
        ProtocolResult total = new ProtocolResult();
        String icmpAvg, icmpMax, icmpMin, icmpLost;
    }

    ServerConnectivity(String serverName, boolean isSsl)
    {
        this.serverName = serverName;
        this.isSsl = isSsl;
    }

    /**
     * Booleans and latencies are written as strings. org.json drops a key whose value is null, so
     * icmp fields that were never set are absent from the output rather than null.
     */
    public final JSONObject GetResultJson() {
        JSONObject resultJsonObject = new JSONObject();
        try {
            resultJsonObject.put("name", serverName);
            resultJsonObject.put("isSsl", String.valueOf(isSsl));
            resultJsonObject.put("smtpAlive", String.valueOf(result.smtp.isAlive));
            resultJsonObject.put("smtpLatency", String.valueOf(result.smtp.latency));
            resultJsonObject.put("popAlive", String.valueOf(result.pop.isAlive));
            resultJsonObject.put("popLatency", String.valueOf(result.pop.latency));
            resultJsonObject.put("imapAlive", String.valueOf(result.imap.isAlive));
            resultJsonObject.put("imapLatency", String.valueOf(result.imap.latency));
            resultJsonObject.put("totalAlive", String.valueOf(result.total.isAlive));
            resultJsonObject.put("totalLatency", String.valueOf(result.total.latency));
            resultJsonObject.put("icmpLost", result.icmpLost);
            resultJsonObject.put("icmpMax", result.icmpMax);
            resultJsonObject.put("icmpMin", result.icmpMin);
            resultJsonObject.put("icmpAvg", result.icmpAvg);
        } catch(Exception ex){
            Log.v(TAG, String.format("get result json - error : %s", ex.getMessage()));
        }
        return resultJsonObject;
    }


    public final Result getResult() { return result; }
    public final String GetServerName() { return serverName; }
    public final boolean IsSsl() { return isSsl; }

    /**
     * Stores the given object by reference, replacing the default; later changes to that object
     * show up here.
     */
    public void setSmtpResult(ProtocolResult pResult){
        result.smtp = pResult;
    }

    public void setPopResult(ProtocolResult pResult){
        result.pop = pResult;
    }

    public void setImapResult(ProtocolResult pResult){
        result.imap = pResult;
    }

    /**
     * Must run after the three protocol setters, since it reads their current values. The total is
     * alive only if all three protocols are alive, and its latency then sums SMTP and POP only:
     * smtp 120, pop 80 and imap 200 give 200. Any failure gives -1.
     */
    public void setTotalResult(){
        result.total.isAlive = result.smtp.isAlive & result.pop.isAlive & result.imap.isAlive;

        if (result.total.isAlive)
            result.total.latency = result.smtp.latency + result.pop.latency;
        else
            result.total.latency = -1;
    }

    public void setIcmpLostResult(String lost){ result.icmpLost = lost; }
    public void setIcmpMaxResult(String max){ result.icmpMax = max; }
    public void setIcmpMinResult(String min){ result.icmpMin = min; }
    public void setIcmpAvgResult(String avg){ result.icmpAvg = avg; }
}
