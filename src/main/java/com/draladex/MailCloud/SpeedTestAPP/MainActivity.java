/*
 * Runs a mail server connectivity test and shows the result as a web page. A click on the connect
 * button builds a ConnectWizard. Its GetServerTask loads a host list, falling back to a cached
 * file and then a built-in list. It then starts one ConnectionTask per entry to try SMTP, POP and
 * IMAP. When the last of those reports back, one IcmpTask per distinct host pings it. When every
 * ping is done, the results are packed into JSON, and OpenWebView checks that the result server is
 * reachable before posting the JSON into the WebView. Two atomic counters, decremented in
 * UI-thread callbacks, mark the end of each stage, and isReady records whether the result page is
 * on screen.
 */
package com.draladex.MailCloud.SpeedTestAPP;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.net.http.SslError;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {

    private static final String TAG = "MainActivity";
    /**
     * Set only after the result page finishes loading with no error flagged; doBackJob clears it.
     * onBackPressed uses it to choose between leaving the result page and quitting.
     */
    private boolean isReady = false;

    @Override
    public void onBackPressed() {
        Log.d(TAG, String.format("onBackPressed Called %d", isReady ? 1 : 0));
        if (isReady){
            doBackJob();
        }
        else{
            // With no result page showing, Back ends the activity and then the whole process, so
            // any test tasks still queued or running stop with it.
            this.finish();
            // kill the app process
            try {
                android.os.Process.killProcess(android.os.Process.myPid());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
    }

    /**
     * Each click builds a fresh ConnectWizard, so its lists and counters start empty on every run.
     */
    public void clickConnect(View view) {
        // connect wizard
        ConnectWizard connectWizard = new ConnectWizard();
        connectWizard.test();
    }

    public void clickBackBtn(View view){
        doBackJob();
    }

    /**
     * Returns the screen to its starting state by hiding the WebView, back button and progress
     * views and showing the intro and connect button. Clearing isReady makes the next Back press
     * quit.
     */
    private void doBackJob(){ // reset webview
        isReady = false;
        WebView webView = findViewById(R.id.connWizardWebView);
        webView.setVisibility(View.INVISIBLE);
        Button backBtn = findViewById(R.id.backButton);
        backBtn.setVisibility(View.INVISIBLE);
        ProgressBar progressBar = findViewById(R.id.progressBar);
        progressBar.setVisibility(View.INVISIBLE);
        TextView progressInfo = findViewById(R.id.progressInfo);
        progressInfo.setVisibility(View.INVISIBLE);
        TextView connWizardIntro = findViewById(R.id.connWizardIntro);
        connWizardIntro.setVisibility(View.VISIBLE);
        Button connectButton = findViewById(R.id.connectButton);
        connectButton.setVisibility(View.VISIBLE);
    }

    /**
     * Each ServerConnectivity adds one element to the result array. The timestamp uses the
     * device's default locale and time zone. If a put fails, the error is only logged and the
     * object is still sent with whatever was added.
     */
    private void sendResultToConnWizardServer(ArrayList<ServerConnectivity> serverConnectivities) {
        // build the result json and show it on the result page
        JSONArray resultArray = new JSONArray();
        for(ServerConnectivity serverConnectivity: serverConnectivities) {
            resultArray.put(serverConnectivity.GetResultJson());
        }
        JSONObject resultObject = new JSONObject();
        try {
            resultObject.put("timestamp", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
            resultObject.put("result", resultArray);
        } catch(Exception e) {
            Log.v(TAG, String.format("get result json - error : %s", e.getMessage()));
        }
        OpenWebView sendAllResult = new OpenWebView();
        // Run on the thread pool so the reachability check stays off the UI thread.
        sendAllResult.executeOnExecutor(OpenWebView.THREAD_POOL_EXECUTOR, resultObject.toString());
    }

    /**
     * On OK it restores the intro and connect button but leaves the WebView and back button as
     * they are; the WebView error paths run doBackJob before calling this.
     */
    public void networkWarningAlert() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.network_warning).setNegativeButton(R.string.ok,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialoginterface, int i) {
                        ProgressBar progressBar = findViewById(R.id.progressBar);
                        progressBar.setVisibility(View.INVISIBLE);
                        TextView progressInfo = findViewById(R.id.progressInfo);
                        progressInfo.setVisibility(View.INVISIBLE);
                        TextView connWizardIntro = findViewById(R.id.connWizardIntro);
                        connWizardIntro.setVisibility(View.VISIBLE);
                        Button connectButton = findViewById(R.id.connectButton);
                        connectButton.setVisibility(View.VISIBLE);
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Shown when the result page hits a TLS certificate error; on OK it runs doBackJob, so isReady
     * is cleared as well as the views reset.
     */
    public void SSLAlert() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getString(R.string.message_ssl_authentication_failed)).setNegativeButton(R.string.ok,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialoginterface, int i) {
                        doBackJob();
                        ProgressBar progressBar = findViewById(R.id.progressBar);
                        progressBar.setVisibility(View.INVISIBLE);
                        TextView progressInfo = findViewById(R.id.progressInfo);
                        progressInfo.setVisibility(View.INVISIBLE);
                        TextView connWizardIntro = findViewById(R.id.connWizardIntro);
                        connWizardIntro.setVisibility(View.VISIBLE);
                        Button connectButton = findViewById(R.id.connectButton);
                        connectButton.setVisibility(View.VISIBLE);
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Holds the state of one test run, shared by its three task types: the host list, one result
     * object per entry, the distinct names to ping, and the countdown counters.
     */
    private class ConnectWizard {
        private static final String TAG = "ConnectWizard";
        /* Data */
        private ArrayList<ArrayList<String>> serverInfos;
        /**
         * One entry per host list row, in list order; ConnectionTask fills in the protocol results
         * and IcmpTask fills in the ping results.
         */
        private ArrayList<ServerConnectivity> serverConnectivities;
        /**
         * Holds distinct host names only, so a host listed for both ssl and simple is pinged once.
         */
        private ArrayList<String> icmpServers;
        /**
         * Totals fixed when the list is loaded, used as the denominators of the progress
         * percentages.
         */
        int serverCount, icmpCount;

        /* Protocol */
        String POP = "POP";
        String SMTP = "SMTP";
        String IMAP = "IMAP";
        /**
         * Only this exact value marks an entry as SSL; see isSsl.
         */
        String SSL = "ssl";

        /* Ports */
        int SMTPSIMPLE = 25;
        int POPSIMPLE = 110;
        int IMAPSIMPLE = 143;
        int SMTPSSL = 465;
        int POPSSL = 995;
        int IMAPSSL = 993;
        public ConnectWizard() {
            this.serverInfos = new ArrayList<ArrayList<String>>();
            this.serverConnectivities = new ArrayList<ServerConnectivity>();
            this.icmpServers = new ArrayList<String>();
        }

        /* Modify UI */
        ProgressBar progressBar = findViewById(R.id.progressBar);
        /**
         * These field initialisers run at construction, which happens from a click after
         * setContentView, so the lookups find the layout's views.
         */
        TextView progressInfo = findViewById(R.id.progressInfo);
        TextView connIntro = findViewById(R.id.connWizardIntro);
        Button connectButton = findViewById(R.id.connectButton);

        /**
         * serverCounter counts connection tasks not yet reported back, and icmpCounter counts ping
         * tasks not yet reported back; each stage ends when its counter reaches zero.
         */
        private AtomicInteger serverCounter = new AtomicInteger(0), icmpCounter = new AtomicInteger(0);

        /**
         * Swaps the intro for the progress views and starts the host list fetch on the thread
         * pool; every later step is driven by task callbacks.
         */
        private void test() {
            // start
            progressBar.setVisibility(View.VISIBLE);
            progressInfo.setText(R.string.conn_info);
            connectButton.setVisibility(View.INVISIBLE);
            progressInfo.setVisibility(View.VISIBLE);
            connIntro.setVisibility(View.INVISIBLE);
            GetServerTask task = new GetServerTask();
            // serverInfos is still empty here, which queryServerList relies on when it fills rows
            // by index.
            task.executeOnExecutor(GetServerTask.THREAD_POOL_EXECUTOR, serverInfos);
        }

        /**
         * Writes one line per entry to the app's private serverlist.txt, replacing any earlier
         * file: host, a comma, protocol, then byte 10 as the line end. For example, the row
         * [mail-a.example, ssl] becomes the line mail-a.example,ssl. Any failure is logged and the
         * run goes on without a cache.
         */
        private void writeServerListToFile(ArrayList<ArrayList<String>> serverInfos) {
            Log.d(TAG, "writeServerListToFile- Start");
            try {
                FileOutputStream fos = openFileOutput("serverlist.txt", Context.MODE_PRIVATE);
                for (ArrayList<String> infoList : serverInfos) {
                    String serverInfo = infoList.get(0).concat(",").concat(infoList.get(1));
                    fos.write(serverInfo.getBytes());
                    fos.write(10); // new line
                    Log.d(TAG, String.format("writeServerListToFile- %s", serverInfo));
                }
                fos.close();
            } catch (Exception ex) {
                Log.i(TAG, "writeServerListToFile- Err. Don't write serverList to File");
                ex.printStackTrace();
            }
            Log.d(TAG, "writeServerListToFile- Done");
        }

        /**
         * Refills the list from the cache file, keeping the first two comma-separated fields of
         * each line. The split also trims spaces around commas, so "mail-a.example , ssl" gives
         * [mail-a.example, ssl]. A missing file, or a line with no comma (get(1) then throws),
         * falls back to the built-in list. An empty file yields an empty list with no fallback.
         */
        private void readServerListFromFile(ArrayList<ArrayList<String>> serverInfos) {
            Log.d(TAG, "readServerListFromFile- Start");
            try {
                FileInputStream fis = openFileInput("serverlist.txt");
                InputStreamReader isr = new InputStreamReader(fis);
                BufferedReader bufferedReader = new BufferedReader(isr);
                String line;
                // Clearing drops any rows queryServerList added before it failed, so the index i
                // below lines up with the list.
                serverInfos.clear();
                int i=0;
                while ((line = bufferedReader.readLine()) != null) {
                    List<String> infoList = Arrays.asList(line.split("\\s*,\\s*"));
                    Log.d(TAG, String.format("readServerListFromFile- %s", line));
                    serverInfos.add(new ArrayList<String>());
                    serverInfos.get(i).add(infoList.get(0));
                    serverInfos.get(i).add(infoList.get(1));
                    i++;
                }
                fis.close();
            } catch (FileNotFoundException ex) {
                ex.printStackTrace();
                Log.i(TAG, "readServerListFromFile- FNF. Use default serverList.");
                getDefaultServerList(serverInfos);
            } catch (Exception ex) {
                ex.printStackTrace();
                Log.i(TAG, "readServerListFromFile- Err. Use default serverList.");
                getDefaultServerList(serverInfos);
            }
            Log.d(TAG, "readServerListFromFile- Done");
        }

        /**
         * Replaces any entries read before a failure with twelve, one ssl and one simple per host,
         * and caches them so the next offline run reads them from the file.
         */
        private void getDefaultServerList(ArrayList<ArrayList<String>> serverInfos) {
            Log.d(TAG, "getDefaultServerList- Start");
            serverInfos.clear();
            serverInfos.add(new ArrayList<String>());
            serverInfos.get(0).add("mail-a.example");
            serverInfos.get(0).add("ssl");
            serverInfos.add(new ArrayList<String>());
            serverInfos.get(1).add("mail-a.example");
            serverInfos.get(1).add("simple");
            serverInfos.add(new ArrayList<String>());
            serverInfos.get(2).add("mail-b.example");
            serverInfos.get(2).add("ssl");
            serverInfos.add(new ArrayList<String>());
            serverInfos.get(3).add("mail-b.example");
            serverInfos.get(3).add("simple");
            serverInfos.add(new ArrayList<String>());
            serverInfos.get(4).add("mail-c.example");
            serverInfos.get(4).add("ssl");
            serverInfos.add(new ArrayList<String>());
            serverInfos.get(5).add("mail-c.example");
            serverInfos.get(5).add("simple");
            serverInfos.add(new ArrayList<String>());
            serverInfos.get(6).add("mail-d.example");
            serverInfos.get(6).add("ssl");
            serverInfos.add(new ArrayList<String>());
            serverInfos.get(7).add("mail-d.example");
            serverInfos.get(7).add("simple");
            serverInfos.add(new ArrayList<String>());
            serverInfos.get(8).add("mail-e.example");
            serverInfos.get(8).add("ssl");
            serverInfos.add(new ArrayList<String>());
            serverInfos.get(9).add("mail-e.example");
            serverInfos.get(9).add("simple");
            serverInfos.add(new ArrayList<String>());
            serverInfos.get(10).add("mail-f.example");
            serverInfos.get(10).add("ssl");
            serverInfos.add(new ArrayList<String>());
            serverInfos.get(11).add("mail-f.example");
            serverInfos.get(11).add("simple");
            writeServerListToFile(serverInfos);
            Log.d(TAG, "getDefaultServerList- Done");
        }

        /**
         * Exact, case-sensitive match; "simple", "SSL" or any other text counts as non-SSL.
         */
        private boolean isSsl(String protocol){
            if (protocol.compareTo(this.SSL) == 0) {
                return true;
            } else { //non-ssl
                return false;
            }
        }

        /**
         * Called after each ping task, and once when the list is empty. Only a call that sees
         * icmpCounter at zero sends the results; all callers run on the UI thread, so exactly one
         * call does.
         */
        private void checkAllTaskDone(){
            if(icmpCounter.get() == 0) {
                Log.v(TAG, "Icmp ALL DONE!!!");
                final TextView progressInfo = findViewById(R.id.progressInfo);
                progressInfo.setText("測試全數完成，計算結果...");
                sendResultToConnWizardServer(serverConnectivities);
            } else {
                Log.v(TAG, String.format("Not yet all : %d left", icmpCounter.get()));
            }
        }

        /**
         * Loads the host list off the UI thread, then launches the per-entry connection tests back
         * on the UI thread.
         */
        public class GetServerTask extends AsyncTask<ArrayList<ArrayList<String>>, Void, String> {
            /**
             * Expects an empty list, since rows are filled by index i. The server returns a JSON
             * array of objects with serverName and isSsl; each object becomes a [name, protocol]
             * row, and the whole list is cached. Any failure, network or parsing, switches to the
             * cache file.
             */
            private void queryServerList(ArrayList<ArrayList<String>> serverInfos) {
                Log.d(TAG, "queryServerList- Start");
                try {
                    URL url = new URL("https://speedtest-api.example/api/getServerList");
                    URLConnection conn = url.openConnection();
                    conn.setConnectTimeout(5000);
                    conn.setReadTimeout(5000);
                    InputStream isr = conn.getInputStream();
                    String resultStr = "";
                    int ch;
                    ch = isr.read();
                    while (ch != -1) {
                        resultStr = resultStr + (char) ch;
                        ch = isr.read();
                    }
                    isr.close();
                    JSONArray resultJsonArray = new JSONArray(resultStr);
                    Log.d(TAG, resultJsonArray.toString());
                    for (int i = 0; i < resultJsonArray.length(); i++) {
                        JSONObject jsonObject = resultJsonArray.getJSONObject(i);
                        String serverName = jsonObject.getString("serverName");
                        // Kept as text and passed through isSsl later, so only the exact string
                        // ssl selects the SSL ports.
                        String protocol = jsonObject.getString("isSsl");
                        serverInfos.add(new ArrayList<String>());
                        serverInfos.get(i).add(serverName);
                        serverInfos.get(i).add(protocol);
                    }
                    writeServerListToFile(serverInfos);
                } catch (Throwable t) {
                    t.printStackTrace();
                    Log.i(TAG, "queryServerList- error, try to read serverlist from file");
                    readServerListFromFile(serverInfos);
                }
                // Runs on whichever list was loaded. A host listed twice, once ssl and once
                // simple, gives two ServerConnectivity entries but one icmpServers name.
                for (ArrayList<String> serverInfo : serverInfos) {
                    String serverName = serverInfo.get(0);
                    serverConnectivities.add(new ServerConnectivity(serverName, isSsl(serverInfo.get(1))));
                    if (!icmpServers.contains(serverName)) {
                        icmpServers.add(serverName);
                    }
                }

                // init progress
                serverCounter.set(serverInfos.size());
                // Counters start at the totals; the built-in list of twelve rows over six hosts
                // gives 12 connection tasks and 6 ping tasks.
                serverCount = serverInfos.size();
                icmpCounter.set(icmpServers.size());
                icmpCount = icmpServers.size();
                Log.d(TAG, "queryServerList- Done");
            }

            @Override
            protected String doInBackground(ArrayList<ArrayList<String>>... serverInfos) {
                // The single argument is the wizard's own serverInfos list; the returned string is
                // not used.
                queryServerList(serverInfos[0]);
                return "";
            }

            @Override
            protected void onPostExecute(String result) {
                // Each entry gets its own task on the thread pool plus a 30-second UI-thread
                // timer. If the task has not delivered its result by then, cancelOnTimeout closes
                // its sockets and cancels it, and onCancelled then counts it as done.
                for (final ServerConnectivity sc: serverConnectivities) {
                    final ConnectionTask connector = new ConnectionTask();
                    connector.executeOnExecutor(ConnectionTask.THREAD_POOL_EXECUTOR, sc);
                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            // An AsyncTask reports RUNNING from launch until its onPostExecute or
                            // onCancelled has run, so a task that already finished is left alone.
                            if (AsyncTask.Status.RUNNING == connector.getStatus()) {
                                connector.cancelOnTimeout();
                                Log.d(TAG, "status:"+connector.getStatus().toString());
                            }
                        }
                    }, 30000);
                }
                final TextView progressInfo = findViewById(R.id.progressInfo);
                // No task callback can run on the UI thread before this line, so serverCounter
                // still equals serverCount and the text shows 0%. With no entries the division is
                // 0/0, which gives NaN, and the int cast turns that into 0.
                int finishPercentage = (int) (((float) serverCount-serverCounter.get()) / serverCount * 100);
                progressInfo.setText(String.format("線路名單已建立\n連線速度測試中...%d%%", finishPercentage));
                // With no server, no task brings the counters to zero, so the results go out now.
                if (serverConnectivities.isEmpty()) {
                    checkAllTaskDone();
                }
            }
        }

        /**
         * Pings one host name off the UI thread and copies the loss and timing figures into every
         * ServerConnectivity with that name.
         */
        public class IcmpTask extends AsyncTask<String, Void, Map<String, Object>> {
            private IcmpPinger pinger;
            public IcmpTask(){
                this.pinger = new IcmpPinger();
            }
            @Override
            protected Map<String, Object> doInBackground(String... server) {
                Log.v(TAG, server[0]);
                Object lostResult;
                // These defaults mean total loss and no times; they stay in place when the ping
                // map has no lost value.
                float losePercentage = 1.0f;
                String maxResult = "null", minResult = "null", avgResult = "null";
                String serverName = server[0];
                // The reply is keyed by host name, and its inner map is read for lost, send,
                // maxTime, minTime and avgTime.
                Map<String, Map> icmpResult = pinger.pingByExeCommand(serverName, 10, 10, .5f);
                Map<String, Object> result = (Map<String, Object>) icmpResult.get(serverName);
                lostResult = result.get("lost");
                if (lostResult == null) {
                    //lose everything
                    Log.v(TAG, "loooooooooost");
                } else{
                    // Loss is a fraction, not a percent: lost 2 out of send 10 gives 0.2, stored
                    // as the string 0.2.
                    losePercentage = Float.parseFloat(result.get("lost").toString()) / Float.parseFloat(result.get("send").toString());
                    maxResult = result.get("maxTime").toString();
                    minResult = result.get("minTime").toString();
                    avgResult = result.get("avgTime").toString();
                }

                // The ssl and simple entries for a host both get the same ping figures. Ping tasks
                // for other hosts may run at the same time, but each one writes only entries
                // matching its own name.
                for (ServerConnectivity sc: serverConnectivities) {
                    if (serverName.equals(sc.GetServerName())) {
                        sc.setIcmpLostResult(Float.toString(losePercentage));
                        sc.setIcmpMaxResult(maxResult);
                        sc.setIcmpMinResult(minResult);
                        sc.setIcmpAvgResult(avgResult);
                    }
                }

                return result;
            }
            @Override
            protected void onPostExecute(Map<String, Object> icmpResult) {
                final TextView progressInfo = findViewById(R.id.progressInfo);
                // decrementAndGet returns the tasks still left. With 6 hosts, the second finish
                // gives 6 - 4 = 2 done, which shows as 33% after the int cast.
                int finishIcmp = icmpCount - icmpCounter.decrementAndGet();
                int finishPercentage = (int) (((float) (finishIcmp))/icmpCount*100);
                progressInfo.setText(String.format("線路名單已建立\n連線速度測試完成\n連線穩定度測試中...%d%%", finishPercentage));
                checkAllTaskDone();
            }
        }


        /**
         * Tries SMTP, POP and IMAP on one entry in turn. It uses ports 465, 995 and 993 when the
         * entry is SSL, and 25, 110 and 143 otherwise.
         */
        public class ConnectionTask extends AsyncTask<ServerConnectivity, Void, String> {
            /**
             * Kept in fields so cancelOnTimeout, run from the UI-thread timer, can disconnect
             * them; any of them is still null if the timeout comes before it is created.
             */
            AbstractSocket smtpSocket, popSocket, imapSocket;
            @Override
            protected String doInBackground(ServerConnectivity... sc) {
                try {
                    if(sc[0].IsSsl()){
                        smtpSocket = new SslSocket(sc[0].GetServerName(), SMTPSSL, SMTP);
                        popSocket = new SslSocket(sc[0].GetServerName(), POPSSL, POP);
                        imapSocket = new SslSocket(sc[0].GetServerName(), IMAPSSL, IMAP);
                    }
                    else{
                        smtpSocket = new SimpleSocket(sc[0].GetServerName(), SMTPSIMPLE, SMTP);
                        popSocket = new SimpleSocket(sc[0].GetServerName(), POPSIMPLE, POP);
                        imapSocket = new SimpleSocket(sc[0].GetServerName(), IMAPSIMPLE, IMAP);
                    }
                    // Each remaining protocol is skipped once the task is cancelled, so a timeout
                    // leaves the later results unset.
                    if(!isCancelled())
                    {
                        sc[0].setSmtpResult(smtpSocket.connect());
                    }
                    if(!isCancelled())
                    {
                        sc[0].setPopResult(popSocket.connect());
                    }
                    if(!isCancelled())
                    {
                        sc[0].setImapResult(imapSocket.connect());
                    }
                    // Runs even after a cancel, over whichever results were set.
                    sc[0].setTotalResult();
                }catch(Exception e) {
                    Log.v(TAG, String.format("doInBackground- error : %s", e.getMessage()));
                    e.printStackTrace();
                }
                return "";
            }
            @Override
            protected void onPostExecute(String result) {
                // Exactly one of onPostExecute and onCancelled runs per task, so each task
                // decrements serverCounter once. For example, 12 entries with 9 left shows (12 -
                // 9) / 12 = 25%.
                int finishNum = serverCounter.decrementAndGet();
                final TextView progressInfo = findViewById(R.id.progressInfo);
                int finishPercentage = (int) (((float) (serverCount-finishNum))/serverCount*100);
                progressInfo.setText(String.format("線路名單已建立\n連線速度測試中...%d%%", finishPercentage));
                checkMailTaskDone();
            }
            /**
             * A timed-out task lands here instead of in onPostExecute and is counted as finished
             * like any other, so one stuck server cannot hold up the ping stage.
             */
            @Override
            protected void onCancelled(String result) {
                Log.v(TAG, "onCancelled : cancel done:" + result);
                int finishNum = serverCounter.decrementAndGet();
                final TextView progressInfo = findViewById(R.id.progressInfo);
                int finishPercentage = (int) (((float) (serverCount-finishNum))/serverCount*100);
                progressInfo.setText(String.format("線路名單已建立\n連線速度測試中...%d%%", finishPercentage));
                checkMailTaskDone();
            }
            /**
             * Closes whichever sockets exist, then calls cancel(true). That interrupts the worker
             * thread and marks the task cancelled, so the isCancelled checks skip the remaining
             * protocols.
             */
            private void cancelOnTimeout() {
                Log.v(TAG, "Time out, start cancel");
                if (smtpSocket != null) {
                    Log.v(TAG, "Cancel smtp socket");
                    smtpSocket.disconnect();
                }
                if (popSocket != null) {
                    Log.v(TAG, "Cancel pop socket");
                    popSocket.disconnect();
                }
                if (imapSocket != null) {
                    Log.v(TAG, "Cancel imap socket");
                    imapSocket.disconnect();
                }
                this.cancel(true);
            }
            /**
             * Only the callback that brings serverCounter to zero starts the ping stage, with one
             * IcmpTask per distinct host.
             */
            private void checkMailTaskDone(){
                if(serverCounter.get() == 0){
                    Log.v(TAG, "ALL Mail Tesk DONE!!!");
                    final TextView progressInfo = findViewById(R.id.progressInfo);
                    for(final String server : icmpServers) {
                        Log.v(TAG, server);
                        final IcmpTask icmpTester = new IcmpTask();
                        icmpTester.executeOnExecutor(IcmpTask.THREAD_POOL_EXECUTOR, server);
                        // This timer only logs a ping task that is still running; it does not
                        // cancel it, so the final step waits for every ping to return.
                        new Handler().postDelayed(new Runnable() {
                            public void run() {
                                if (AsyncTask.Status.RUNNING == icmpTester.getStatus()) {
                                    Log.d(TAG, "status:"+icmpTester.getStatus().toString());
                                }
                            }
                        }, 15000);
                    }
                    // No ping callback can run before this UI-thread code ends, so icmpCounter
                    // still equals icmpCount and the text shows 0%.
                    int finishIcmp = icmpCount - icmpCounter.get();
                    int finishPercentage = (int) (((float) (finishIcmp))/icmpCount*100);
                    progressInfo.setText(String.format("線路名單已建立\n連線速度測試完成\n連線穩定度測試中...%d%%", finishPercentage));
                }
                else{
                    Log.v(TAG, String.format("Not yet all : %d left", serverCounter.get()));
                }
            }
        }
    }

    /**
     * Checks off the UI thread that the result server accepts a connection, then on the UI thread
     * either loads the result page or shows the network warning.
     */
    public class OpenWebView extends AsyncTask<String, Void, Boolean>{
        /**
         * Carries the result JSON from doInBackground to onPostExecute.
         */
        String json;
        @Override
        protected Boolean doInBackground(String... resultJson) {
            json = resultJson[0];
            try {
                Log.v(TAG, "check");
                // Only opens and closes a connection, without reading any response; any exception,
                // such as hitting the 5-second connect timeout, counts as unreachable.
                URL url = new URL("https://speedtest-api.example/api/showResultTest");
                URLConnection conn = url.openConnection();
                conn.setConnectTimeout(5000);
                conn.setReadTimeout(5000);
                conn.connect();
                ((HttpURLConnection) conn).disconnect();
                Log.v(TAG, "can connect");
                return true;
            } catch (Exception e){
                Log.v(TAG, "timeout : can not connect");
                return false;
            }
        }
        @Override
        protected void onPostExecute(Boolean isConnect) {
            if(isConnect){
                ProgressBar progressBar = findViewById(R.id.progressBar);
                TextView progressInfo = findViewById(R.id.progressInfo);
                final WebView serverWebView = findViewById(R.id.connWizardWebView);
                final Button backButton = findViewById(R.id.backButton);
                // The anonymous client replaces the base class's link handling and adds error
                // handling; the error flag lives in the base class and gates onPageFinished.
                serverWebView.getSettings().setJavaScriptEnabled(true);
                serverWebView.setWebViewClient(new ServerWebViewClient() {

                    // handler.cancel() stops the load instead of going on past the certificate
                    // error, and the error flag keeps onPageFinished from showing the page.
                    @Override
                    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                        Log.v(TAG, "need to handle ssl cannot connect situation, error");
                        handler.cancel();
                        setError(true);
                        SSLAlert();
                    }

                    // Older callback form with an int code. Only connect, host lookup and timeout
                    // failures are handled; other codes are ignored, and the page can still be
                    // shown.
                    @Override
                    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                        switch (errorCode) {
                            case WebViewClient.ERROR_CONNECT:
                            case WebViewClient.ERROR_HOST_LOOKUP:
                            case WebViewClient.ERROR_TIMEOUT:
                                Log.v(TAG, "need to handle cannot connect situation, error");
                                setError(true);
                                doBackJob();
                                networkWarningAlert();
                                break;
                        }
                    }

                    // Same handling for the newer callback that carries the request: set the flag,
                    // reset the screen and warn.
                    @Override
                    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                        switch (error.getErrorCode()) {
                            case WebViewClient.ERROR_CONNECT:
                            case WebViewClient.ERROR_HOST_LOOKUP:
                            case WebViewClient.ERROR_TIMEOUT:
                                Log.v(TAG, "need to handle cannot connect situation, error");
                                setError(true);
                                doBackJob();
                                networkWarningAlert();
                                break;
                        }
                    }

                    // Unlike the base class, links from the result page open in an outside app
                    // through ACTION_VIEW instead of inside this WebView.
                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, String url) {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        startActivity(intent);
                        return true;
                    }

                    // onPageFinished can also fire after a failed load, so the error flag decides
                    // whether the page is shown. Only a clean load sets isReady, which makes Back
                    // return to the intro.
                    @Override
                    public void onPageFinished(WebView view, String url) {
                        if(!getError()) {
                            isReady = true;
                            progressBar.setVisibility(View.INVISIBLE);
                            progressInfo.setVisibility(View.INVISIBLE);
                            serverWebView.setVisibility(View.VISIBLE);
                            backButton.setVisibility(View.VISIBLE);
                        }
                        super.onPageFinished(view,url);
                    }

                });

                // The JSON goes in the body of a form-style POST under the field name json.
                String result = "json=" + json;
                Log.v(TAG, result);
                serverWebView.postUrl("https://speedtest-api.example/api/showResult/v1", result.getBytes());
            }else{
                Log.v(TAG, "need to handle cannot connet situation");
                networkWarningAlert();
            }
        }
    }

    /**
     * Base client that keeps navigation inside the WebView and holds an error flag, which the
     * anonymous subclass sets when a load fails.
     */
    private class ServerWebViewClient extends WebViewClient {
        boolean isError_=false;
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            view.loadUrl(url);
            return true;
        }

        public void setError(boolean isError){
            isError_ = isError;
        }

        public boolean getError() {
            return isError_;
        }
    }
}
