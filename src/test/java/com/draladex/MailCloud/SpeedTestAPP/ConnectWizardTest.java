/*
 * Runs MainActivity's connect wizard end to end under Robolectric. A local ApiServer serves the
 * server list, a MailServer answers the probes, and the PostingWebView shadow records the final
 * POST instead of loading anything. The test clicks connect and idles the main looper until the
 * web view has been posted to. It then checks the cached list, the posted JSON and the mails the
 * probes sent, and calls the app's WebViewClient by hand to check the result page, the back
 * button, the back key and outside links. StartTest and WizardFailureTest also use the static
 * helpers here, so changing them changes those tests too.
 */
package com.draladex.MailCloud.SpeedTestAPP;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;

import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Callable;

import speedtest.ApiServer;
import speedtest.MailServer;

/** The connect wizard from the tap to the result page and back, against the stand-ins. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PostingWebView.class)
public class ConnectWizardTest {
    /**
     * The MailServer accepts only this pair, so the mailbox check below passes only if the app's
     * SMTP probes log in with the same account and password.
     */
    static final String ACCOUNT = "speedtest@mail.example", PASSWORD = "<password>";

    /** Idles the main looper until {@code done} holds, for at most a minute. */
    static void idleUntil(Callable<Boolean> done) throws Exception {
        // Each round runs the tasks queued on the paused main looper, which is how results from
        // background work reach the activity, then sleeps 50 ms so those threads can progress;
        // 1200 rounds of 50 ms make the one-minute limit.
        for (int i = 0; i < 1200 && !done.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertTrue("waited a minute in vain", done.call());
    }

    /** Clicks connect and waits until the result is posted to the web view. */
    static PostingWebView connectUntilPosted(MainActivity main) throws Exception {
        main.findViewById(R.id.connectButton).performClick();
        return posted(main);
    }

    static PostingWebView posted(MainActivity main) throws Exception {
        PostingWebView web = Shadow.extract(main.findViewById(R.id.connWizardWebView));
        // A non-null URL is the sign that the wizard has finished probing and posted its results.
        idleUntil(() -> web.postedUrl != null);
        return web;
    }

    static JSONArray postedResults(PostingWebView web) throws Exception {
        String form = new String(web.postedData, StandardCharsets.UTF_8);
        assertTrue(form.startsWith("json="));
        // Skipping the five characters of "json=" leaves the JSON object, which must hold a
        // timestamp and a result array.
        JSONObject posted = new JSONObject(form.substring(5));
        // The timestamp must read as yyyy-MM-dd HH:mm:ss, a four-digit year and two digits for
        // each other field.
        assertTrue(posted.getString("timestamp").matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
        return posted.getJSONArray("result");
    }

    static void assertIntroScreen(MainActivity main) {
        assertEquals(View.VISIBLE, main.findViewById(R.id.connWizardIntro).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.connectButton).getVisibility());
        for (int id : new int[] {R.id.connWizardWebView, R.id.backButton, R.id.progressBar, R.id.progressInfo}) {
            assertEquals(View.INVISIBLE, main.findViewById(id).getVisibility());
        }
    }

    @Test
    public void connectProbesPingsAndShowsTheResultPage() throws Exception {
        try (ApiServer api = new ApiServer("localhost", "ssl", "127.0.0.1", "simple");
             MailServer mail = new MailServer(ACCOUNT, PASSWORD)) {
            MainActivity main = Robolectric.setupActivity(MainActivity.class);
            PostingWebView web = connectUntilPosted(main);

            // The app caches the fetched list as one "name,type" line per entry, in the order
            // served.
            try (FileInputStream cached = main.openFileInput("serverlist.txt")) {
                assertEquals("localhost,ssl\n127.0.0.1,simple\n", new String(cached.readAllBytes(), StandardCharsets.UTF_8));
            }
            // Only the URL is recorded; the shadow's postUrl loads nothing, so no result page is
            // requested here.
            assertEquals("https://speedtest-api.example/api/showResult/v1", web.postedUrl);
            JSONArray results = postedResults(web);
            assertEquals(2, results.length());
            for (int i = 0; i < 2; i++) {
                JSONObject r = results.getJSONObject(i);
                assertEquals(i == 0 ? "localhost" : "127.0.0.1", r.getString("name"));
                assertEquals(String.valueOf(i == 0), r.getString("isSsl"));
                for (String service : new String[] {"smtp", "pop", "imap", "total"}) {
                    assertEquals(service, "true", r.getString(service + "Alive"));
                }
                // The total latency is the SMTP latency plus the POP latency; IMAP's latency is
                // not part of it.
                assertEquals(Long.parseLong(r.getString("smtpLatency")) + Long.parseLong(r.getString("popLatency")),
                        Long.parseLong(r.getString("totalLatency")));
                assertEquals("0.0", r.getString("icmpLost"));
                for (String time : new String[] {"icmpMin", "icmpAvg", "icmpMax"}) {
                    assertTrue(time, Float.parseFloat(r.getString(time)) >= 0);
                }
            }
            // Two mails, one for each probed entry, each taken by the MailServer's SMTP DATA
            // command.
            assertEquals(2, mail.mailbox().size());

            WebView webView = main.findViewById(R.id.connWizardWebView);
            WebViewClient client = shadowOf(webView).getWebViewClient();
            // Calling the app's own client by hand plays the page load, which makes the web view
            // and back button visible.
            client.onPageFinished(webView, web.postedUrl);
            assertEquals(View.VISIBLE, webView.getVisibility());
            assertEquals(View.VISIBLE, main.findViewById(R.id.backButton).getVisibility());
            main.findViewById(R.id.backButton).performClick();
            assertIntroScreen(main);

            // The result page is shown again so the system back key can be tried; here, unlike on
            // the intro screen in StartTest, back must not finish the activity.
            client.onPageFinished(webView, web.postedUrl);
            main.onBackPressed();
            assertIntroScreen(main);
            assertFalse(main.isFinishing());

            // Returning true keeps the link out of the web view; the app instead starts an
            // ACTION_VIEW intent for the same URL.
            assertTrue(client.shouldOverrideUrlLoading(webView, "https://speedtest-api.example/help"));
            Intent link = shadowOf(main).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, link.getAction());
            assertEquals("https://speedtest-api.example/help", link.getDataString());
        }
    }
}
