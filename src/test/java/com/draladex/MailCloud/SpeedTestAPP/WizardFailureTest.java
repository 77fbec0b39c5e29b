/*
 * Tests the connect wizard's fallbacks and failure paths, reusing ConnectWizardTest's helpers and
 * the PostingWebView shadow. Without a reachable ApiServer the wizard falls back to the cached
 * server list, or to a built-in default list that it then caches. An empty list, dead servers and
 * servers that never answer must still end in a posted result. SslSocket and SimpleSocket are
 * probed directly, and errors reported to the result page's WebViewClient must raise the network
 * or SSL warning. pressOkOnAlert dismisses such a warning and checks the intro screen, so it must
 * be called only after an alert is showing.
 */
package com.draladex.MailCloud.SpeedTestAPP;

import static com.draladex.MailCloud.SpeedTestAPP.ConnectWizardTest.ACCOUNT;
import static com.draladex.MailCloud.SpeedTestAPP.ConnectWizardTest.PASSWORD;
import static com.draladex.MailCloud.SpeedTestAPP.ConnectWizardTest.assertIntroScreen;
import static com.draladex.MailCloud.SpeedTestAPP.ConnectWizardTest.connectUntilPosted;
import static com.draladex.MailCloud.SpeedTestAPP.ConnectWizardTest.idleUntil;
import static com.draladex.MailCloud.SpeedTestAPP.ConnectWizardTest.posted;
import static com.draladex.MailCloud.SpeedTestAPP.ConnectWizardTest.postedResults;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.os.Looper;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSslErrorHandler;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;

import speedtest.ApiServer;
import speedtest.MailServer;

/** The wizard's fallbacks, failing servers and warnings. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PostingWebView.class)
public class WizardFailureTest {

    /** Checks the latest alert's message, presses its OK and checks the intro screen. */
    static void pressOkOnAlert(MainActivity main, int message) {
        // ShadowDialog keeps the most recent dialog shown; the cast requires the app to build its
        // warnings as AppCompat AlertDialogs.
        AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(alert.isShowing());
        assertEquals(main.getString(message), ((TextView) alert.findViewById(android.R.id.message)).getText().toString());
        // The OK button of these warnings is their negative button, so that is the one pressed.
        alert.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Idling runs the click's follow-up work on the main looper before the screen is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertIntroScreen(main);
    }

    @Test
    public void withoutTheApiTheCachedListIsProbedAndTheNetworkWarningShows() throws Exception {
        // No ApiServer runs here, so fetching the server list fails while the MailServer still
        // answers the probes.
        try (MailServer mail = new MailServer(ACCOUNT, PASSWORD)) {
            MainActivity main = Robolectric.setupActivity(MainActivity.class);
            try (FileOutputStream cache = main.openFileOutput("serverlist.txt", Context.MODE_PRIVATE)) {
                cache.write("127.0.0.1,simple\n".getBytes());
            }
            main.findViewById(R.id.connectButton).performClick();
            // On this path the wizard ends with a warning dialog, so the wait is for the dialog
            // rather than for a post.
            idleUntil(() -> ShadowDialog.getLatestDialog() != null);
            assertEquals("the cached entry was probed once", 1, mail.mailbox().size());
            pressOkOnAlert(main, R.string.network_warning);
        }
    }

    @Test
    public void withoutTheApiAndAUsableCacheTheDefaultListIsUsedAndCached() throws Exception {
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        // The server list is got on this thread, and the main looper is not idled after it, so
        // the default names are never probed or pinged.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Two rounds: first with no cache file, then with a cache whose second line has no comma;
        // in both the default list replaces the file, so one bad line discards the valid first
        // line as well.
        for (String cache : new String[] {null, "127.0.0.1,simple\nline without a comma\n"}) {
            if (cache != null) {
                try (FileOutputStream out = main.openFileOutput("serverlist.txt", Context.MODE_PRIVATE)) {
                    out.write(cache.getBytes());
                }
            }
            main.findViewById(R.id.connectButton).performClick();
            // The file is read straight after the click, with no idling, which works only because
            // the background task already ran on this thread.
            List<String> lines = Files.readAllLines(new File(main.getFilesDir(), "serverlist.txt").toPath());
            // The same 12 lines are expected in both rounds, whatever the cache held before.
            assertEquals(12, lines.size());
            assertEquals("mail-a.example,ssl", lines.get(0));
            assertEquals("mail-a.example,simple", lines.get(1));
            assertEquals("mail-f.example,simple", lines.get(11));
        }
    }

    @Test
    public void anEmptyServerListStillEndsOnTheResultPage() throws Exception {
        // With no arguments the ApiServer serves an empty JSON array, and the wizard must still
        // post, with an empty result array.
        try (ApiServer api = new ApiServer()) {
            MainActivity main = Robolectric.setupActivity(MainActivity.class);
            assertEquals(0, postedResults(connectUntilPosted(main)).length());
        }
    }

    @Test
    public void deadAndSilentServersAreNotAliveAndTheWizardStillFinishes() throws Exception {
        try (ApiServer api = new ApiServer("127.0.0.3", "simple", "127.0.0.2", "simple");
             ServerSocket silent = new ServerSocket(25, 5, InetAddress.getByName("127.0.0.2"))) {
            MainActivity main = Robolectric.setupActivity(MainActivity.class);
            main.findViewById(R.id.connectButton).performClick();
            // A one-element array lets the lambda below keep the accepted socket.
            Socket[] accepted = new Socket[1];
            // The 50 ms accept timeout keeps each check in idleUntil short; a
            // SocketTimeoutException only means no connection has come yet.
            silent.setSoTimeout(50);
            idleUntil(() -> {
                try {
                    accepted[0] = silent.accept();
                } catch (SocketTimeoutException notYet) {
                    // keep idling
                }
                return accepted[0] != null;
            });
            // idleFor moves the paused looper's clock on by 31 seconds and runs the main-thread
            // tasks due in that time, so delayed timeouts fire without real waiting.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
            accepted[0].setSoTimeout(5000);
            // Reading -1 shows the app closed its connection to the silent server; the 5 s read
            // timeout keeps the test from hanging if it did not.
            assertEquals("the timed-out probe's socket is closed", -1, accepted[0].getInputStream().read());
            accepted[0].close();

            // The post is awaited only after the timeouts have been run.
            JSONArray results = postedResults(posted(main));
            assertEquals(2, results.length());
            for (int i = 0; i < 2; i++) {
                JSONObject r = results.getJSONObject(i);
                for (String service : new String[] {"smtp", "pop", "imap", "total"}) {
                    assertEquals(service, "false", r.getString(service + "Alive"));
                }
                // A server that is not alive reports a total latency of "-1".
                assertEquals("-1", r.getString("totalLatency"));
            }
        }
    }

    @Test
    public void sslProbeFailsForANameTheCertificateDoesNotHold() throws Exception {
        try (MailServer mail = new MailServer(ACCOUNT, PASSWORD)) {
            // The host name is one the certificate does not hold, so the probe must report the
            // server not alive.
            SslSocket socket = new SslSocket("not-in-certificate.example", 465, "SMTP");
            assertFalse(socket.connect().isAlive);
            socket.disconnect();
        }
    }

    @Test
    public void popProbeOfAnEmptyMailboxEndsWithoutWaitingForTheReadTimeout() throws Exception {
        try (MailServer mail = new MailServer(ACCOUNT, PASSWORD)) {
            // Nothing has been sent in this test, so the mailbox is empty and UIDL answers +OK
            // followed only by the closing dot.
            SimpleSocket socket = new SimpleSocket("127.0.0.1", 110, "POP");
            ProtocolResult result = socket.connect();
            socket.disconnect();
            assertTrue(result.isAlive);
            assertTrue("latency " + result.latency, result.latency < 5000);
        }
    }

    @Test
    public void networkErrorsOnTheResultPageShowTheNetworkWarning() throws Exception {
        // A single entry with nothing listening is enough to get the wizard to post.
        try (ApiServer api = new ApiServer("127.0.0.3", "simple")) {
            MainActivity main = Robolectric.setupActivity(MainActivity.class);
            PostingWebView web = connectUntilPosted(main);
            WebView view = main.findViewById(R.id.connWizardWebView);
            WebViewClient client = shadowOf(view).getWebViewClient();

            // The older onReceivedError overload with ERROR_BAD_URL shows no dialog: only some
            // error codes raise the network warning.
            client.onReceivedError(view, WebViewClient.ERROR_BAD_URL, "other error", web.postedUrl);
            assertNull(ShadowDialog.getLatestDialog());
            // ERROR_CONNECT does raise it.
            client.onReceivedError(view, WebViewClient.ERROR_CONNECT, "refused", web.postedUrl);
            pressOkOnAlert(main, R.string.network_warning);
            for (int code : new int[] {WebViewClient.ERROR_HOST_LOOKUP, WebViewClient.ERROR_TIMEOUT}) {
                // The newer overload, given a null request and a WebResourceError with each code,
                // must raise the same warning for host lookup failures and timeouts.
                client.onReceivedError(view, null, new WebResourceError() {
                    public int getErrorCode() { return code; }
                    public CharSequence getDescription() { return "failed"; }
                });
                pressOkOnAlert(main, R.string.network_warning);
            }
            // After such an error, a late onPageFinished must not reveal the result page; the web
            // view stays invisible.
            client.onPageFinished(view, web.postedUrl);
            assertEquals(View.INVISIBLE, view.getVisibility());
        }
    }

    @Test
    public void sslErrorOnTheResultPageShowsTheSslWarning() throws Exception {
        try (ApiServer api = new ApiServer("127.0.0.3", "simple")) {
            MainActivity main = Robolectric.setupActivity(MainActivity.class);
            PostingWebView web = connectUntilPosted(main);
            WebView view = main.findViewById(R.id.connWizardWebView);
            WebViewClient client = shadowOf(view).getWebViewClient();

            // Shadow.newInstanceOf creates the handler without its constructor; the Robolectric
            // shadow records whether cancel was called.
            SslErrorHandler handler = Shadow.newInstanceOf(SslErrorHandler.class);
            client.onReceivedSslError(view, handler, new SslError(SslError.SSL_UNTRUSTED, (SslCertificate) null, web.postedUrl));
            // The app must cancel the load on an SSL error rather than proceed.
            assertTrue(((ShadowSslErrorHandler) Shadow.extract(handler)).wasCancelCalled());
            pressOkOnAlert(main, R.string.message_ssl_authentication_failed);
            // A later onPageFinished must leave the intro screen in place.
            client.onPageFinished(view, web.postedUrl);
            assertIntroScreen(main);
        }
    }
}
